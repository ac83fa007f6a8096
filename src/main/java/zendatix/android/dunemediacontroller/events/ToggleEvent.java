/*
 * Immutable event carrying one boolean flag, read through getFlag.
 */
package zendatix.android.dunemediacontroller.events;

public class ToggleEvent {
    private final boolean flag;

    /**
     * The no-argument constructor sets the flag to false.
     */
    public ToggleEvent() {
        flag = false;
    }

    public ToggleEvent(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
