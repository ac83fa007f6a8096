package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.files.NetworkFile;
import b.d.s;

public class SourceInfoRequest {

    private final NetworkFile source;
    private final s info;

    /**
     * The s value is built here from ip, path and name, so getInfo never returns null.
     */
    public SourceInfoRequest(NetworkFile source, String ip, String path, String name) {
        this.source = source;
        this.info = new s(ip, path, name);
    }

    public NetworkFile getSource() {
        return source;
    }

    public s getInfo() {
        return info;
    }
}
