/*
 * Immutable pairing of a String name with a Bundle of extras, both stored as given and returned by
 * their getters without checks.
 */
package zendatix.android.dunemediacontroller.events;

import android.os.Bundle;

public class NamedBundleEvent {
    private final String name;
    private final Bundle extras;

    public NamedBundleEvent(String name, Bundle extras) {
        this.name = name;
        this.extras = extras;
    }

    public String getName() {
        return name;
    }

    public Bundle getExtras() {
        return extras;
    }
}
