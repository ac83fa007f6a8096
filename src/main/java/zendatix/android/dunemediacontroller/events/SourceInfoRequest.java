package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.files.NetworkFile;
import jcifs.smb.NtlmPasswordAuthentication;

public class SourceInfoRequest {

    private final NetworkFile source;
    private final NtlmPasswordAuthentication info;

    /**
     * The NtlmPasswordAuthentication value is built here from ip, path and name, so getInfo never returns null.
     */
    public SourceInfoRequest(NetworkFile source, String ip, String path, String name) {
        this.source = source;
        this.info = new NtlmPasswordAuthentication(ip, path, name);
    }

    public NetworkFile getSource() {
        return source;
    }

    public NtlmPasswordAuthentication getInfo() {
        return info;
    }
}
