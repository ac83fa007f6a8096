/*
 * Immutable pairing of an integer id with a Bundle of extras; it has the same fields as BaseEvent
 * but does not extend it.
 */
package zendatix.android.dunemediacontroller.events;

import android.os.Bundle;

public class IdBundleEvent {
    private final int id;
    private final Bundle extras;

    public IdBundleEvent(int id, Bundle extras) {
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
