package zendatix.android.dunemediacontroller.events;

import zendatix.android.dunemediacontroller.connection.Repository.RepositoryState;

/**
 * Wraps a Repository.RepositoryState, stored without copying or a null check.
 */
public class DeviceEvent {
    private final RepositoryState device;

    public DeviceEvent(RepositoryState device) {
        this.device = device;
    }

    public RepositoryState getDevice() {
        return device;
    }
}
