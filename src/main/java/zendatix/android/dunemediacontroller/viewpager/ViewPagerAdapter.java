package zendatix.android.dunemediacontroller.viewpager;

import android.support.v4.view.PagerAdapter;

/**
 * Page adapter of {@link ViewPager}: a support PagerAdapter whose page count is getPageCount.
 */
public abstract class ViewPagerAdapter extends PagerAdapter {

    /** Number of pages. */
    public abstract int getPageCount();

    @Override
    public int getCount() {
        return getPageCount();
    }
}
