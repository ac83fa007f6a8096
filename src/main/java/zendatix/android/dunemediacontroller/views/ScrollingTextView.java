/*
 * A TextView that always reports itself as focused, so that a MARQUEE ellipsize keeps scrolling
 * even when the view does not actually hold focus. Focus changes are forwarded only when focus is
 * gained, never when it is lost. Manual scrolling is switched off in both directions.
 * setTextScroll chooses between scrolling with the marquee and plain truncation.
 */
package zendatix.android.dunemediacontroller.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * テキストをセットすると自動的にスクロールされるビューです。
 */
public class ScrollingTextView extends AppCompatTextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    /*
     * 自身がフォーカスを失ってもフォーカス状態のようにふるまう
     */

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        // A loss of focus is never passed on, so the TextView does not stop the marquee it would
        // otherwise stop on losing focus.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus is filtered in the same way, so switching windows does not halt the
        // scrolling.
        if (focused)
            super.onWindowFocusChanged(focused);
    }

    @Override
    public boolean isFocused() {
        // The marquee animates only for a focused or selected TextView, so always returning true
        // keeps it running.
        return true;
    }

    /* 手動操作でスクロールさせない */

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Returning false in both directions keeps the text from reacting to user scroll gestures;
        // only the marquee moves it.
        return false;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return false;
    }

    /**
     * スクロールを設定する
     *
     * @param isScroll true: スクロールあり, false: スクロールなし
     */
    public void setTextScroll(boolean isScroll) {
        if (isScroll) {
            setEllipsize(TextUtils.TruncateAt.MARQUEE);
        } else {
            // Without scrolling, long text is cut at the start with an ellipsis, so its end stays
            // visible.
            setEllipsize(TextUtils.TruncateAt.START);
        }
    }
}
