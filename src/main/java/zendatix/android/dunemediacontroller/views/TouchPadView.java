/*
 * A touch surface that turns a single tap into onTap and finger drags into stepwise scroll
 * callbacks for a listener. onTouchEvent keeps the parent from taking the gesture, swaps the
 * pressed and default backgrounds on down and up, and passes every event to a
 * GestureDetectorCompat. Its inner GestureListener keeps a reference point from onDown. On each
 * scroll event it fires at most one direction callback once the distance from that point passes a
 * threshold, then moves the point by one threshold. A long drag therefore produces a series of
 * evenly spaced steps.
 */
package zendatix.android.dunemediacontroller.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import zendatix.android.dunemediacontroller.R;

/**
 * タッチパッド.
 */
public class TouchPadView extends View {

    private GestureDetectorCompat gestureDetector;
    private TouchPadListener touchPadListener = null;
    /**
     * It is kept alongside the detector so that setSensitivity can change the threshold after
     * construction.
     */
    private GestureListener gestureListener;

    /**
     * タッチパッドイベント
     */
    public interface TouchPadListener {
        /**
         * Each method is called once per threshold step, not once per gesture.
         */
        void onTap();

        void onScrollUp();

        void onScrollDown();

        void onScrollLeft();

        void onScrollRight();
    }

    public TouchPadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpGestures(context);
    }

    public TouchPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpGestures(context);
    }

    public TouchPadView(Context context) {
        super(context);
        setUpGestures(context);
    }

    private void setUpGestures(Context context) {
        gestureListener = new GestureListener();
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // 親へタッチイベントを送らない
        getParent().requestDisallowInterceptTouchEvent(true);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The background changes only on down and up.
            setBackgroundResource(R.drawable.touchpad_pressed);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setBackgroundResource(R.drawable.touchpad_default);
        }

        // The detector's result is returned, which is true from onDown, so the view keeps getting
        // the rest of the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    public void setOnTouchPadListener(TouchPadListener listener) {
        touchPadListener = listener;
    }

    /**
     * スクロールに必要なpx数を設定。
     *
     * @param px ドット
     */
    public void setSensitivity(int px) {
        // Until this is called the threshold stays 0, so any nonzero drag counts as a scroll step.
        gestureListener.setSensitivity(px);
    }

    private class GestureListener extends
            GestureDetector.SimpleOnGestureListener {
        // ユーザが1アクションで移動したの距離を見るために値を保持
        private float downX = 0;
        private float downY = 0;
        // スクロールを判定する閾値
        private float scrollThreshold;

        /*
         * スクロールを判定する閾値を設定
         */
        public void setSensitivity(int px) {
            // The pixel value is scaled by density and then halved; 40 at density 2 gives a
            // threshold of 40.
            scrollThreshold = px * getResources().getDisplayMetrics().density / 2f;
        }

        /*
         * タッチ開始時の座標を保持
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // The reference point starts where the finger lands; onScroll moves it later.
            downX = e.getX();
            downY = e.getY();
            return true;
        }

        /*
         * 1タップ
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean result = false;
            if (touchPadListener != null) {
                touchPadListener.onTap();
                // performClick runs only when a listener is set, and only after onTap.
                performClick();
                result = true;
            }
            return result;
        }

        /*
         * スクロール
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {

            // The distance is measured from the moving reference point, not from the first down
            // event (e1 is not used), so each crossing advances the point by one threshold. With a
            // threshold of 40 and the finger reaching 100px right, successive scroll events fire
            // right at 100 and at 60, leaving 20, which fires nothing.
            boolean result = true;

            // 移動距離を出す
            float diffX = e2.getX() - downX;
            float diffY = e2.getY() - downY;

            if (touchPadListener != null) {
                // Horizontal movement is checked first, so a diagonal drag past the threshold on
                // both axes fires only the left or right callback for that event.
                if (Math.abs(diffX) > scrollThreshold) {
                    // X軸方向に設定した閾値以上スクロールしたら、右か左スクロールとする
                    if (diffX > 0) {
                        downX += scrollThreshold;
                        touchPadListener.onScrollRight();
                    } else {
                        downX -= scrollThreshold;
                        touchPadListener.onScrollLeft();
                    }
                } else if (Math.abs(diffY) > scrollThreshold) {
                    // Y軸方向に設定した閾値以上スクロールしたら、上か下スクロールとする
                    if (diffY > 0) {
                        downY += scrollThreshold;
                        touchPadListener.onScrollDown();
                    } else {
                        downY -= scrollThreshold;
                        touchPadListener.onScrollUp();
                    }
                } else {
                    // false tells the detector that this scroll event produced no step.
                    result = false;
                }
            } else {
                result = false;
            }
            return result;
        }
    }
}
