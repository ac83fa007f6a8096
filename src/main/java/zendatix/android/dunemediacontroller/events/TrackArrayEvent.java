/*
 * Immutable event holding a MediaLocation array; getTracks returns the same array reference, so
 * any change to it is shared.
 */
package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.MediaLocation;

public class TrackArrayEvent {
    private final MediaLocation[] tracks;

    public TrackArrayEvent(MediaLocation[] tracks) {
        this.tracks = tracks;
    }

    public MediaLocation[] getTracks() {
        return tracks;
    }
}
