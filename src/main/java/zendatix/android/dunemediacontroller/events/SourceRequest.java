package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.files.NetworkFile;
import b.d.s;

public class SourceRequest {
    private final NetworkFile source;
    private final s options;

    /**
     * Options default to null here, so getOptions can return null for requests built this way.
     */
    public SourceRequest(NetworkFile source) {
        this(source, null);
    }

    public SourceRequest(NetworkFile source, s options) {
        this.source = source;
        this.options = options;
    }

    public NetworkFile getSource() {
        return source;
    }

    public s getOptions() {
        return options;
    }
}
