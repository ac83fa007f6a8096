/*
 * Adds no state to BaseEvent; the constructor only forwards id and extras.
 */
package zendatix.android.dunemediacontroller.events;

import android.os.Bundle;

public class StopEvent extends BaseEvent {
    public StopEvent(int id, Bundle extras) {
        super(id,extras);
    }
}
