package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.DuneFolder;

public class TrackStateEvent {
    private final DuneFolder track;
    private final boolean active;
    private final String message;

    /**
     * Holds a DuneFolder, an active flag and a message; the references are unchecked and may be
     * null.
     */
    public TrackStateEvent(DuneFolder track, boolean active, String message) {
        this.track = track;
        this.active = active;
        this.message = message;
    }

    public DuneFolder getTrack() {
        return track;
    }

    public boolean getActive() {
        return active;
    }

    public String getMessage() {
        return message;
    }
}
