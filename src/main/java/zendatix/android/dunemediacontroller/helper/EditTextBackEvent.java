/*
 * Text field that tells a listener when the back key is released while the input method is
 * showing, passing along the text typed so far.
 */
package zendatix.android.dunemediacontroller.helper;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class EditTextBackEvent extends AppCompatEditText {

    // Interface pour rapporter les events back.
    public interface OnImeBackListener {
        public void onImeBack(EditTextBackEvent editText, String text);
    }

    private OnImeBackListener  imeBackListener;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //Override de onKeyPreIme pour gerer l'event back.
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release (ACTION_UP) triggers the callback, so one press reports once, and
        // nothing is reported until a listener is set.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
            imeBackListener.onImeBack(EditTextBackEvent.this, getText().toString());
        }
        // The event is handed on to dispatchKeyEvent and its result returned, so reporting the
        // text does not consume the back key.
        return super.dispatchKeyEvent(event);
    }

    public void setOnImeBackListener(final OnImeBackListener listener) {
        imeBackListener = listener;
    }

}
