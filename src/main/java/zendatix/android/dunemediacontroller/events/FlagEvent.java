/*
 * Immutable event wrapping a single boolean, fixed at construction and read through getEnabled.
 */
package zendatix.android.dunemediacontroller.events;

public class FlagEvent {
    private final boolean enabled;

    public FlagEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
