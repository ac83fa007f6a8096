/*
 * Marker event with no payload; receivers act on its type alone.
 */
package zendatix.android.dunemediacontroller.events;

public class ResetEvent {
    public ResetEvent() { }
}
