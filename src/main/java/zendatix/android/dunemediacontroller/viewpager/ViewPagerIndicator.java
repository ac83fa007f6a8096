package zendatix.android.dunemediacontroller.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Shows the current page as "page/pages" while the pager moves and for a set time after it has
 * come to rest. Switched off, it stays hidden.
 */
public class ViewPagerIndicator extends AppCompatTextView implements ViewPager.OnPageChangeListener {

    private boolean visible = true;
    private int duration = 0;
    private int pages = 0;
    private boolean moving = false;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            removeCallbacks(hide);
            setVisibility(GONE);
        }
    }

    /**
     * @param duration milliseconds the indicator stays after the pager has come to rest
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    private void show(int page) {
        if (visible) {
            setText((page + 1) + "/" + pages);
            setVisibility(VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        moving = state != ViewPager.SCROLL_STATE_IDLE;
        removeCallbacks(hide);
        if (!moving) {
            postDelayed(hide, duration);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Shows the page that covers most of the pager.
        if (moving) {
            show(position + Math.round(positionOffset));
        }
    }

    @Override
    public void onPageSelected(int position) {
        show(position);
        removeCallbacks(hide);
        postDelayed(hide, duration);
    }
}
