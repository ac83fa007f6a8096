/*
 * Immutable event carrying a single String, returned unchanged by getText.
 */
package zendatix.android.dunemediacontroller.events;

public class TextEvent {
    private final String text;

    public TextEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
