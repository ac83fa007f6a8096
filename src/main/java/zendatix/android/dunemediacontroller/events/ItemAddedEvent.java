/*
 * Immutable event carrying one MediaSource item, stored as given and returned by getItem.
 */
package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.MediaSource;

public class ItemAddedEvent {
    private final MediaSource item;

    public ItemAddedEvent(MediaSource item) {
        this.item = item;
    }

    public MediaSource getItem() {
        return item;
    }
}
