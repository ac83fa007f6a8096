/*
 * Field-free marker event whose meaning lies entirely in its class.
 */
package zendatix.android.dunemediacontroller.events;

public class DisconnectEvent {
    public DisconnectEvent() { }
}
