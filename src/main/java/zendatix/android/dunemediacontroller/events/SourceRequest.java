package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.files.NetworkFile;
import jcifs.smb.NtlmPasswordAuthentication;

public class SourceRequest {
    private final NetworkFile source;
    private final NtlmPasswordAuthentication credentials;

    /**
     * Credentials default to null here, so getCredentials can return null for requests built this way.
     */
    public SourceRequest(NetworkFile source) {
        this(source, null);
    }

    public SourceRequest(NetworkFile source, NtlmPasswordAuthentication credentials) {
        this.source = source;
        this.credentials = credentials;
    }

    public NetworkFile getSource() {
        return source;
    }

    public NtlmPasswordAuthentication getCredentials() {
        return credentials;
    }
}
