package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.DuneFolder;

public class TrackStateEvent {
    private final DuneFolder folder;
    private final boolean failed;
    private final String message;

    /**
     * Holds a DuneFolder, a failed flag and a message; the references are unchecked and may be
     * null.
     */
    public TrackStateEvent(DuneFolder folder, boolean failed, String message) {
        this.folder = folder;
        this.failed = failed;
        this.message = message;
    }

    public DuneFolder getFolder() {
        return folder;
    }

    public boolean hasFailed() {
        return failed;
    }

    public String getMessage() {
        return message;
    }
}
