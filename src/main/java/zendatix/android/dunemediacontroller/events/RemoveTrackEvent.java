package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.MediaLocation;

/**
 * Immutable event carrying one MediaLocation track, stored as given and returned unchanged by
 * getTrack.
 */
public class RemoveTrackEvent {
    private final MediaLocation track;

    public RemoveTrackEvent(MediaLocation track) {
        this.track = track;
    }

    public MediaLocation getTrack() {
        return track;
    }
}
