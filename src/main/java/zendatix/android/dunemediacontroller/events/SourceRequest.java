package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.files.NetworkFile;
import jcifs.smb.NtlmPasswordAuthentication;

public class SourceRequest {
    private final NetworkFile source;
    private final NtlmPasswordAuthentication options;

    /**
     * Options default to null here, so getOptions can return null for requests built this way.
     */
    public SourceRequest(NetworkFile source) {
        this(source, null);
    }

    public SourceRequest(NetworkFile source, NtlmPasswordAuthentication options) {
        this.source = source;
        this.options = options;
    }

    public NetworkFile getSource() {
        return source;
    }

    public NtlmPasswordAuthentication getOptions() {
        return options;
    }
}
