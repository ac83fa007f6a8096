/*
 * Shows a short text popup next to a button, with an arrow that points at the button. The
 * constructor inflates the layout, converts the offset to pixels, reads the screen height once and
 * sets up a PopupWindow. show decides from the anchor's screen position whether the tip goes above
 * or below the anchor and shows the matching arrow. It then measures the unattached layout and
 * places the popup using computeLeft and computeTop. Dismissing the popup, by an outside touch or
 * otherwise, posts a ClearEvent on the default EventBus.
 */
package zendatix.android.dunemediacontroller.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.events.ClearEvent;
import zendatix.android.dunemediacontroller.helper.Utils;

/**
 * ボタン用のツールチップ。
 */
public class Tooltip {

    private LinearLayout tooltipLayout;
    private View arrowBottom;
    private View arrowTop;
    /**
     * One popup is created in the constructor and reused by each call to show.
     */
    private PopupWindow popupWindow;
    private WindowManager windowManager;
    private int offsetPx;
    /**
     * Read once in the constructor, so a later rotation keeps the old height in the above-or-below
     * test.
     */
    private int screenHeight;

    /**
     * 指定されたリソースのテキストを表示するツールチップを生成します。
     * @param context  コンテキスト
     * @param textResourceId テキストリソースID
     * @param offsetDp 垂直オフセット(DP)
     */
    public Tooltip(Context context, int textResourceId, int offsetDp) {
        // メンバ設定
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        // レイアウト設定
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root gets no layout params; show adds them before
        // measuring.
        tooltipLayout = (LinearLayout) layoutInflater.inflate(
                R.layout.tooltip, null);
        ((TextView) tooltipLayout.findViewById(R.id.tooltip_text))
                .setText(textResourceId);
        arrowBottom = tooltipLayout.findViewById(R.id.tooltip_arrow_on_bottom);
        arrowTop = tooltipLayout.findViewById(R.id.tooltip_arrow_on_top);
        // Converted once here; computeTop adds or subtracts this pixel value.
        offsetPx = (int) Utils.dpToPx(offsetDp, context);

        updateScreenHeight();
        setUpPopup(context);
    }

    private void updateScreenHeight() {
        // Display.getSize is used from HONEYCOMB_MR2 on; older versions use the deprecated
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenHeight = size.y;
        } else {
            screenHeight = windowManager.getDefaultDisplay().getHeight();
        }
    }

    private void setUpPopup(Context context) {
        // Popup設定
        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // Outside touches reach the interceptor below as ACTION_OUTSIDE, and the interceptor
        // closes the popup.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        // Animation style only; it does not affect placement.
        popupWindow.setAnimationStyle(R.style.PopupAnimation);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                // All other touches are left to the popup content.
                return false;
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // ポップアップウィンドウが閉じられたらClearEventを通知する
                de.greenrobot.event.EventBus.getDefault().post(new ClearEvent());
            }
        });
    }

    /**
     * ツールチップを表示します。
     * @param view アンカービュー
     */
    public void show(View view) {
        // Any exception in measuring or showing is caught and dropped, so a failed show simply
        // shows nothing.
        try {
            int[] screenLocation = new int[2];
            view.getLocationOnScreen(screenLocation);
            Rect anchorRect = new Rect(screenLocation[0], screenLocation[1],
                    screenLocation[0] + view.getWidth(), screenLocation[1]
                    + view.getHeight());

            // ツールチップを表示する場所の上下を判定
            boolean isBottom = screenLocation[1] > (screenHeight / 2);

            if (isBottom) {
                arrowTop.setVisibility(View.GONE);
                arrowBottom.setVisibility(View.VISIBLE);
            } else {
                arrowTop.setVisibility(View.VISIBLE);
                arrowBottom.setVisibility(View.GONE);
            }

            // 描画されていないビューのサイズを取得
            if (tooltipLayout.getLayoutParams() == null) {
                tooltipLayout
                        .setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Both specs are UNSPECIFIED, so the layout reports its natural size even though it
            // has never been attached or drawn.
            tooltipLayout.measure(View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED);
            int tipHeight = tooltipLayout.getMeasuredHeight();
            int showX = computeLeft(anchorRect, tooltipLayout.getMeasuredWidth());
            int showY = computeTop(view, anchorRect, tipHeight, isBottom);

            // ツールチップを表示
            popupWindow.setContentView(tooltipLayout);
            popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, showX, showY);
        } catch (Exception e) {
            // 何もしない
        }
    }

    /**
     * The tip is centered on the anchor's horizontal center and clamped at 0 on the left; an
     * anchor centered at x 100 with a 300px tip gives -50, which becomes 0. The right edge is not
     * clamped.
     */
    private int computeLeft(Rect anchorRect, int toolTipWidth) {
        // TODO バーの左右スペースに空きがない場合の対応
        return Math.max(anchorRect.centerX() - (toolTipWidth / 2), 0);
    }

    /**
     * The arrow height is taken as half of a fixed 30dp instead of a measured value, because the
     * arrow image has not been drawn yet.
     */
    private int computeTop(View anchor, Rect anchorRect, int tooltipHeight, boolean isBottom) {
        // 描画されていない矢印画像のサイズを取得
        float arrowWidthDp = 30.0f;
        int arrowHeightPx = (int) (Utils.dpToPx(arrowWidthDp, anchor.getContext()) / 2);

        if (isBottom) {
            // Above the anchor, the tip's top is the anchor top minus its height, moved down by
            // the arrow height and the offset; with top 1000, a 200px tip, a 45px arrow and a 30px
            // offset, the result is 1000 - 200 + 45 + 30 = 875.
            return (anchorRect.top - tooltipHeight) + arrowHeightPx + offsetPx;
        } else {
            // Below the anchor, the tip starts at the anchor's bottom and is moved up by the arrow
            // height and the offset, so the arrow overlaps the anchor.
            return (anchorRect.bottom) - arrowHeightPx - offsetPx;
        }
    }
}
