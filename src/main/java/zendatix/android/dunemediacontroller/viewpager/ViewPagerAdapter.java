package zendatix.android.dunemediacontroller.viewpager;

import android.support.v4.view.PagerAdapter;

/**
 * Page adapter of {@link ViewPager}: a support PagerAdapter whose page count is getCount2.
 */
public abstract class ViewPagerAdapter extends PagerAdapter {

    /** Number of pages. */
    public abstract int getCount2();

    @Override
    public int getCount() {
        return getCount2();
    }
}
