package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.player.PlaybackState;

/**
 * Wraps one PlaybackState value; null is accepted and returned as is.
 */
public class PlaybackModeEvent {
    private final PlaybackState mode;

    public PlaybackModeEvent(PlaybackState mode) {
        this.mode = mode;
    }

    public PlaybackState getMode() {
        return mode;
    }
}
