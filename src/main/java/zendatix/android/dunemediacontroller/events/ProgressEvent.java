/*
 * Extends BaseEvent with an integer progress value; the id and extras go to the superclass and the
 * progress is held here.
 */
package zendatix.android.dunemediacontroller.events;

import android.os.Bundle;

public class ProgressEvent extends BaseEvent {
    private final int progress;

    public ProgressEvent(int id, int progress, Bundle extras) {
        super(id, extras);
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
