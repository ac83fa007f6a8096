/*
 * Repeats its click for as long as it is held after a long press, either by touch or with the
 * center and enter keys. performLongClick sets a flag and starts a runnable. The runnable clicks
 * and then schedules itself again every 200 ms while the button stays pressed. On release the
 * runnable is removed, and if the flag is set, one last click is fired and the flag is cleared.
 */
package zendatix.android.dunemediacontroller.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class RepeatingImageButton extends ImageButton {
	/**
	 * Set only by performLongClick and cleared on touch-up or on key-up of center or enter; it
	 * decides whether the release fires the extra click.
	 */
	private boolean longPressed = false;

	private final Runnable repeatRunnable = new Runnable() {

		@Override
		public void run() {
			// Each run clicks first, so a long press gives one immediate click before any repeat.
			performClick();
			// Rescheduling stops once the button is no longer pressed, and the release handlers
			// also remove pending runs.
			if (isPressed()) {
				postDelayed(this, 200);
			}
		}

	};

	public RepeatingImageButton(Context context) {
		this(context, null);
	}

	public RepeatingImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.imageButtonStyle);
	}

	public RepeatingImageButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(true);
		setLongClickable(true);
	}

	@Override
	public boolean performLongClick() {
		longPressed = true;
		// The first repeat is posted rather than run inline, so it runs after performLongClick
		// returns.
		post(repeatRunnable);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP ends the repeating, and it still reaches the superclass, which handles
		// the normal tap click.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			removeCallbacks(repeatRunnable);
			if (longPressed) {
				performClick();
				longPressed = false;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		// The superclass still runs for center and enter so the pressed state and long-press
		// tracking work, but the key is always reported as handled.
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			super.onKeyDown(keyCode, event);
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			removeCallbacks(repeatRunnable);
			if (longPressed) {
				performClick();
				longPressed = false;
			}
			break;
		default:
			break;
		}
		return super.onKeyUp(keyCode, event);
	}
}
