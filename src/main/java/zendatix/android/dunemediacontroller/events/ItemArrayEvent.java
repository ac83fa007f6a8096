/*
 * Immutable event holding a MediaSource array; getItems returns the same array reference passed
 * in, not a copy.
 */
package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.MediaSource;

public class ItemArrayEvent {
    private final MediaSource[] items;

    public ItemArrayEvent(MediaSource[] items) {
        this.items = items;
    }

    public MediaSource[] getItems() {
        return items;
    }
}
