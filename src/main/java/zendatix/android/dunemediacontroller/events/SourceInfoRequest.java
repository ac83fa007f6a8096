package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.files.NetworkFile;
import jcifs.smb.NtlmPasswordAuthentication;

public class SourceInfoRequest {

    private final NetworkFile source;
    private final NtlmPasswordAuthentication info;

    /**
     * The NtlmPasswordAuthentication value is built here from domain, username and password, so getInfo never returns null.
     */
    public SourceInfoRequest(NetworkFile source, String domain, String username, String password) {
        this.source = source;
        this.info = new NtlmPasswordAuthentication(domain, username, password);
    }

    public NetworkFile getSource() {
        return source;
    }

    public NtlmPasswordAuthentication getInfo() {
        return info;
    }
}
