/*
 * Event with no payload; posting it is the whole signal.
 */
package zendatix.android.dunemediacontroller.events;

public class ConnectEvent {
    public ConnectEvent() { }
}
