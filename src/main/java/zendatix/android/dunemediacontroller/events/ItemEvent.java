/*
 * Immutable event wrapping a single MediaSource item, stored as given and exposed through getItem.
 */
package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.MediaSource;

public class ItemEvent {
    private final MediaSource item;

    public ItemEvent(MediaSource item) {
        this.item = item;
    }

    public MediaSource getItem() {
        return item;
    }
}
