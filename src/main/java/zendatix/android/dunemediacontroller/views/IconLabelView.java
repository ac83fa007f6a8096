/*
 * Shows an image that fills the whole view, with a bold text label placed over its bottom edge.
 * The constructor builds both children: the icon in code and the label by inflating a
 * ScrollingTextView layout. The public setters pass text, size, color, padding and scrolling
 * straight through to that label. getLabelHeight gives callers an estimate of the label's height,
 * which they can use to leave room for it, and it does so without a completed layout pass.
 */
package zendatix.android.dunemediacontroller.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import zendatix.android.dunemediacontroller.R;

/**
 * アイコンの上にラベルを表示するビューです。
 */
public class IconLabelView extends RelativeLayout {
    /**
     * Both children are created in the constructor, so every setter can use them without a null
     * check.
     */
    private ImageView iconView = null;
    private ScrollingTextView labelView = null;

    public IconLabelView(Context context) {
        super(context);
        setPadding(0, 0, 0, 0);

        // アイコン
        iconView = new ImageView(context);
        // FIT_CENTER scales the image to fit inside the full-size icon area without cropping and
        // keeps its aspect ratio.
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // ラベル
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed so that the layout file's attributes are resolved against this
        // view, but attachToRoot is false because the label is added below with its own
        // RelativeLayout rules.
        labelView = (ScrollingTextView) inflater.inflate(
                R.layout.view_icon_label, this, false);
        labelView.setTypeface(null, Typeface.BOLD);

        // 各ビューをレイアウトに追加
        RelativeLayout.LayoutParams iconLayoutParams = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The icon is added first and the label second, so the label is drawn over the lower part
        // of the icon.
        addView(iconView, iconLayoutParams);

        RelativeLayout.LayoutParams labelLayoutParams = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(labelView, labelLayoutParams);
    }

    /**
     * アイコンのビューを取得します。
     *
     * @return アイコンのビュー
     */
    public ImageView getIcon() {
        return iconView;
    }

    /**
     * ラベルを指定します。
     *
     * @param text ラベルのテキスト
     */
    public void setLabel(String text) {
        labelView.setText(text);
    }

    /**
     * ラベルのテキストサイズを設定します。
     *
     * @param pxSize テキストサイズ(ピクセル)
     */
    public void setTextSize(int pxSize) {
        // The size is in raw pixels, so no density scaling is applied to the value.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pxSize);
    }

    /**
     * ラベルのテキストカラーを設定します。
     *
     * @param color カラー
     */
    public void setTextColor(int color) {
        labelView.setTextColor(color);
    }

    /**
     * ラベルのパディングを設定します。
     *
     * @param left   左(ピクセル)
     * @param top    上(ピクセル)
     * @param right  右(ピクセル)
     * @param bottom 下(ピクセル)
     */
    public void setLabelPadding(int left, int top, int right, int bottom) {
        labelView.setPadding(left, top, right, bottom);
    }

    /**
     * ラベルの高さを取得します。
     *
     * <br />空文字のとき、高さは0になります。
     *
     * @return ピクセルで高さ
     */
    public int getLabelHeight() {
        // The estimate is the vertical padding plus 1.5 times the text size; with 4px top and
        // bottom padding and a 20px text size it returns 8 + 30 = 38. Empty or null text gives 0,
        // whatever the padding.
        int padding = labelView.getPaddingTop() + labelView.getPaddingBottom();
        return TextUtils.isEmpty(labelView.getText()) ? 0
                : (int) (padding + labelView.getTextSize() * 1.5);
    }

    /**
     * スクロールを設定する
     *
     * @param isScroll true: スクロールあり, false: スクロールなし
     */
    public void setTextScroll(boolean isScroll) {
        labelView.setTextScroll(isScroll);
    }
}
