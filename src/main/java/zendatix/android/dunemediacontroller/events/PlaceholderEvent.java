/*
 * Empty event class with no fields, distinguished only by its type.
 */
package zendatix.android.dunemediacontroller.events;

public class PlaceholderEvent {
    public PlaceholderEvent() { }
}
