/*
 * Immutable event pairing a MediaLocation track with an optional Bundle of extras, each returned
 * by its own getter.
 */
package zendatix.android.dunemediacontroller.events;

import android.os.Bundle;

import zendatix.android.dunemediacontroller.connection.MediaLocation;

public class TrackOptionsEvent {
    private final MediaLocation track;
    private final Bundle extras;

    /**
     * The one-argument form leaves extras null, so callers of getExtras must handle a null Bundle.
     */
    public TrackOptionsEvent(MediaLocation track) {
        this.track = track;
        extras = null;
    }

    public TrackOptionsEvent(MediaLocation track, Bundle extras) {
        this.track = track;
        this.extras = extras;
    }

    public MediaLocation getTrack() {
        return track;
    }

    public Bundle getExtras() {
        return extras;
    }
}
