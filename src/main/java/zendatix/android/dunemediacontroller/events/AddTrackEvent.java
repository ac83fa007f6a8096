/*
 * Immutable event carrying one MediaLocation track, set once in the constructor and returned
 * unchanged by getTrack.
 */
package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.MediaLocation;

public class AddTrackEvent {
    private final MediaLocation track;

    public AddTrackEvent(MediaLocation track) {
        this.track = track;
    }

    public MediaLocation getTrack() {
        return track;
    }
}
