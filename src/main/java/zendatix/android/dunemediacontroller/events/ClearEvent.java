/*
 * Marker event with no fields; receivers react only to its type.
 */
package zendatix.android.dunemediacontroller.events;

public class ClearEvent {
    public ClearEvent() { }
}
