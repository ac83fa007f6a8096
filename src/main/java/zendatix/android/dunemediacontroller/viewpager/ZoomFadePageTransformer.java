package zendatix.android.dunemediacontroller.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades the pages leaving the middle, along the paging axis: orientation 0 is
 * horizontal, 1 vertical.
 */
public class ZoomFadePageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    private final int orientation;

    public ZoomFadePageTransformer() {
        this(0);
    }

    public ZoomFadePageTransformer(int orientation) {
        this.orientation = orientation;
    }

    /**
     * @param position 0 for the page in the middle, -1 and 1 for the pages one page before and after
     */
    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            page.setAlpha(0f);
            return;
        }
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        // A shrunken page is pulled toward the middle by the room it freed, so that the gap
        // between two pages stays as it was.
        float freed = (1 - scale) / 2 * (orientation == 0 ? page.getWidth() : page.getHeight());
        float pull = position < 0 ? freed : -freed;
        if (orientation == 0) {
            page.setTranslationX(pull);
        } else {
            page.setTranslationY(pull);
        }
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
