/*
 * Immutable event carrying one MediaSource item, set by either constructor and read back through
 * getItem; the item is its only field.
 */
package zendatix.android.dunemediacontroller.events;

import android.os.Bundle;

import zendatix.android.dunemediacontroller.connection.MediaSource;

public class ItemArgsEvent {
    private final MediaSource item;

    public ItemArgsEvent(MediaSource item) {
        this.item = item;
    }

    public ItemArgsEvent(MediaSource item, Bundle extras) {
        this.item = item;
    }

    public MediaSource getItem() {
        return item;
    }
}
