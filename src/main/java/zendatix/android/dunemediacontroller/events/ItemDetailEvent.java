/*
 * Immutable event carrying one MediaSource as its detail, stored unchecked by the constructor and
 * returned by getDetail.
 */
package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.MediaSource;

public class ItemDetailEvent {
    private final MediaSource detail;

    public ItemDetailEvent(MediaSource detail) {
        this.detail = detail;
    }

    public MediaSource getDetail() {
        return detail;
    }
}
