/*
 * Immutable event wrapping one MediaLocation track, stored as given and exposed by getTrack.
 */
package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.MediaLocation;

public class TrackEvent {
    private final MediaLocation track;

    public TrackEvent(MediaLocation track) {
        this.track = track;
    }

    public MediaLocation getTrack() {
        return track;
    }
}
