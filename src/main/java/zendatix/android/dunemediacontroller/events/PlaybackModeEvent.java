/*
 * Immutable event carrying one PlaybackState value, assigned in the constructor and returned
 * unchanged by getState.
 */
package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.player.PlaybackState;

public class PlaybackModeEvent {
    private final PlaybackState state;

    public PlaybackModeEvent(PlaybackState state) {
        this.state = state;
    }

    public PlaybackState getState() {
        return state;
    }
}
