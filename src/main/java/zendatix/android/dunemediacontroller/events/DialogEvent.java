package zendatix.android.dunemediacontroller.events;

import android.os.Bundle;

/**
 * A message dialog to show: title, message and the Bundle handed to the dialog, stored as passed.
 */
public class DialogEvent {
    private final String title;
    private final CharSequence message;
    private final Bundle extras;

    public DialogEvent(String title, CharSequence message, Bundle extras) {
        this.title = title;
        this.message = message;
        this.extras = extras;
    }

    public String getTitle() {
        return title;
    }

    public CharSequence getMessage() {
        return message;
    }

    public Bundle getExtras() {
        return extras;
    }
}
