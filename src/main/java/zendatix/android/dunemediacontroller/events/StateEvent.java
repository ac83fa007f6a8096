package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.MediaSource;

/**
 * Carries one MediaSource named state; null is stored without a check.
 */
public class StateEvent {
    private final MediaSource state;

    public StateEvent(MediaSource state) {
        this.state = state;
    }

    public MediaSource getState() {
        return state;
    }
}
