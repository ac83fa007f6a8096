package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.files.NetworkFile;

/**
 * Immutable event carrying one NetworkFile source, stored as given and returned by getSource.
 */
public class SourceEvent {
    private final NetworkFile source;

    public SourceEvent(NetworkFile source) {
        this.source = source;
    }

    public NetworkFile getSource() {
        return source;
    }
}
