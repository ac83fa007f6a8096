package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.MediaLocation;

/**
 * Immutable event carrying one MediaLocation track, assigned once in the constructor and returned
 * by getTrack.
 */
public class SelectTrackEvent {
    private final MediaLocation track;

    public SelectTrackEvent(MediaLocation track) {
        this.track = track;
    }

    public MediaLocation getTrack() {
        return track;
    }
}
