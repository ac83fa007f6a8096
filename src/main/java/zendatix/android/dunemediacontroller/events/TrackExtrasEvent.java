/*
 * Immutable event built from a MediaLocation track and a Bundle of extras; getTrack returns the
 * track as given and is the only getter.
 */
package zendatix.android.dunemediacontroller.events;

import android.os.Bundle;

import zendatix.android.dunemediacontroller.connection.MediaLocation;

public class TrackExtrasEvent {
    private final MediaLocation track;
    private final Bundle extras;

    public TrackExtrasEvent(MediaLocation track, Bundle extras) {
        this.track = track;
        this.extras = extras;
    }

    public MediaLocation getTrack() {
        return track;
    }
}
