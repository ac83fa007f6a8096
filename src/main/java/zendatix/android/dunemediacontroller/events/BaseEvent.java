/*
 * Immutable base event holding an integer id and a Bundle of extras; ProgressEvent, StartEvent and
 * StopEvent extend it.
 */
package zendatix.android.dunemediacontroller.events;

import android.os.Bundle;

public class BaseEvent {
    private final int id;
    private final Bundle extras;

    public BaseEvent(int id, Bundle extras) {
        this.id = id;
        this.extras = extras;
    }

    public int getId() {
        return id;
    }

    public Bundle getExtras() {
        return extras;
    }
}
