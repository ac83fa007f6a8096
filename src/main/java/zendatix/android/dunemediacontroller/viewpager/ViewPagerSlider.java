/*
 * Keeps a seek bar's progress on the pager's current page. setPages sets the bar's range, and
 * onPageSelected moves the thumb each time a page is selected.
 */
package zendatix.android.dunemediacontroller.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

/**
 * A seek bar over the pages: its progress is the page shown.
 */
public class ViewPagerSlider extends AppCompatSeekBar implements ViewPager.OnPageChangeListener {

    public ViewPagerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Progress holds a page index, so for 10 pages the max is 9 and the bar runs over indices 0 to
     * 9.
     */
    public void setPages(int pages) {
        setMax(pages - 1);
    }

    public void setPage(int page) {
        setProgress(page);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Scroll events are ignored, so the thumb jumps only once a page is selected, never mid-swipe.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setPage(position);
    }
}
