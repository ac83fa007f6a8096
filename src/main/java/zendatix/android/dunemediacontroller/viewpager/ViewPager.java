package zendatix.android.dunemediacontroller.viewpager;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The support ViewPager, paging horizontally (orientation 0) or vertically (1). Vertically the
 * support pager still scrolls its row of pages: it gets the touches with x and y swapped, and
 * every page is moved from its place in the row to the same place in a column.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    private boolean vertical = false;
    private boolean reverseDrawingOrder = false;
    private PageTransformer transformer = null;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param orientation 0 pages horizontally, 1 vertically
     */
    public void setOrientation(int orientation) {
        vertical = orientation == 1;
        if (vertical) {
            // The support pager draws its edge glow on the left and right only.
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
        setPageTransformer(reverseDrawingOrder, transformer);
    }

    /**
     * Vertically the given transformer works on the page first, then the page is moved into the
     * column. A null transformer pages vertically without effects.
     */
    @Override
    public void setPageTransformer(boolean reverseDrawingOrder, final PageTransformer transformer) {
        this.reverseDrawingOrder = reverseDrawingOrder;
        this.transformer = transformer;
        super.setPageTransformer(reverseDrawingOrder, !vertical ? transformer : new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                page.setTranslationX(0);
                page.setTranslationY(0);
                if (transformer != null) {
                    transformer.transformPage(page, position);
                }
                // Position 1 is one page width right of the current page: that is undone and the
                // page goes one page height down instead.
                page.setTranslationX(page.getTranslationX() - position * page.getWidth());
                page.setTranslationY(page.getTranslationY() + position * page.getHeight());
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!vertical) {
            return super.onInterceptTouchEvent(ev);
        }
        MotionEvent swapped = swapXY(ev);
        boolean intercepted = super.onInterceptTouchEvent(swapped);
        swapped.recycle();
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!vertical) {
            return super.onTouchEvent(ev);
        }
        MotionEvent swapped = swapXY(ev);
        boolean handled = super.onTouchEvent(swapped);
        swapped.recycle();
        return handled;
    }

    /** A copy of the event with x and y swapped, scaled to the other side's length. */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        Matrix swap = new Matrix();
        swap.setValues(new float[]{0, width / height, 0, height / width, 0, 0, 0, 0, 1});
        MotionEvent swapped = MotionEvent.obtain(ev);
        swapped.transform(swap);
        return swapped;
    }
}
