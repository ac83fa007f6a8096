package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.MediaSource;

/**
 * Carries one MediaSource; null is stored without a check.
 */
public class StateEvent {
    private final MediaSource source;

    public StateEvent(MediaSource source) {
        this.source = source;
    }

    public MediaSource getSource() {
        return source;
    }
}
