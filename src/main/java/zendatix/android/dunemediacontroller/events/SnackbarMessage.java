/*
 * Immutable description of a snackbar: its text, a SHORT or LONG duration, and an optional action
 * label with its click listener. The constructors chain into the four-argument form, turning
 * string resource ids into text through the DMCApplication instance first.
 */
package zendatix.android.dunemediacontroller.events;

import android.view.View;

import zendatix.android.dunemediacontroller.DMCApplication;

public class SnackbarMessage {
    private final CharSequence text;
    private final Duration duration;
    private final CharSequence actionText;
    private final View.OnClickListener listener;

    /**
     * Resource ids become strings at construction time, so DMCApplication.getInstance must already
     * return an instance.
     */
    public SnackbarMessage(int resId) {
        this(DMCApplication.getInstance().getString(resId));
    }

    public SnackbarMessage(CharSequence text) {
        // Defaults to a LONG duration with no action.
        this(text, Duration.LONG);
    }

    public SnackbarMessage(int resId, Duration duration) {
        this(DMCApplication.getInstance().getString(resId), duration);
    }

    public SnackbarMessage(CharSequence text, Duration duration) {
        // Leaves both the action text and the listener null.
        this(text, duration, null, null);
    }

    /**
     * Only the action label is given as a resource id; the message text is passed directly.
     */
    public SnackbarMessage(CharSequence text, Duration duration, int actionRes, View.OnClickListener listener) {
        this(text, duration, DMCApplication.getInstance().getString(actionRes), listener);
    }

    public SnackbarMessage(CharSequence text, Duration duration, CharSequence actionText, View.OnClickListener listener) {
        this.text = text;
        this.duration = duration;
        this.actionText = actionText;
        this.listener = listener;
    }

    public CharSequence getText() {
        return text;
    }

    public Duration getDuration() {
        return duration;
    }

    public CharSequence getActionText() {
        return actionText;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public enum Duration { SHORT, LONG }
}
