/*
 * BaseEvent subclass adding nothing; it passes id and extras straight up.
 */
package zendatix.android.dunemediacontroller.events;

import android.os.Bundle;

public class StartEvent extends BaseEvent {
    public StartEvent(int id, Bundle extras) {
        super(id,extras);
    }
}
