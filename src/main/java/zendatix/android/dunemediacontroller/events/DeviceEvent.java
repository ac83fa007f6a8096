/*
 * Immutable event carrying one Repository.RepositoryState value, stored as given by the
 * constructor and returned by getState.
 */
package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.Repository.RepositoryState;

public class DeviceEvent {
    private final RepositoryState state;

    public DeviceEvent(RepositoryState state) {
        this.state = state;
    }

    public RepositoryState getState() {
        return state;
    }
}
