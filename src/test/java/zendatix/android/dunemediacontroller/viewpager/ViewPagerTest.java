/*
 * Robolectric test that a ViewPager, in each of its two orientations, turns a page only when
 * dragged along its axis and reports that turn once to a page-change listener. It also checks that
 * the page it left ends up beyond the pager's start edge. The swipe helper sends a synthetic touch
 * sequence, then advances the main looper and the pager's scrolling by hand.
 */
package zendatix.android.dunemediacontroller.viewpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewPagerTest {

    @Test
    public void swipeAlongTheOrientationTurnsThePage() {
        // Orientation 0 is taken as horizontal and 1 as vertical; each pass builds a fresh
        // activity and pager, so no state carries over between them.
        for (int orientation = 0; orientation <= 1; orientation++) {
            final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // instantiateItem fills this array, so the test can read page 0's position after the
            // turn.
            final View[] pages = new View[3];
            ViewPager pager = new ViewPager(activity, null);
            pager.setOrientation(orientation);
            pager.setPageTransformer(false, new ZoomFadePageTransformer(orientation));
            pager.setAdapter(new ViewPagerAdapter() {
                @Override
                public int getPageCount() {
                    return pages.length;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    pages[position] = new View(activity);
                    container.addView(pages[position]);
                    return pages[position];
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            });
            final List<Integer> selected = new ArrayList<>();
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    selected.add(position);
                }
            });
            // The 400 x 800 px size bounds every swipe coordinate used below.
            activity.setContentView(pager, new ViewGroup.LayoutParams(400, 800));
            // Idling runs the pending layout, so the pages exist before the first touch.
            shadowOf(Looper.getMainLooper()).idle();

            // Across the axis nothing turns; along it, toward the next page, page 1 comes.
            boolean horizontal = orientation == 0;
            // Horizontal pager: (200,700) to (200,100), 600 px straight down the cross axis.
            // Vertical pager: (350,400) to (50,400), 300 px sideways.
            swipe(pager, horizontal ? 200 : 350, horizontal ? 700 : 400, horizontal ? 200 : 50, horizontal ? 100 : 400);
            assertEquals(0, pager.getCurrentItem());
            // Horizontal pager: 300 px toward smaller x. Vertical pager: 600 px toward smaller y.
            // Each drag moves toward the next page.
            swipe(pager, horizontal ? 350 : 200, horizontal ? 400 : 700, horizontal ? 50 : 200, horizontal ? 400 : 100);
            assertEquals(1, pager.getCurrentItem());
            // A single entry proves the cross-axis swipe selected nothing and the turn selected
            // once.
            assertEquals(List.of(1), selected);

            // Page 0 has left across the pager's start edge along the axis, in line across it.
            float x = pages[0].getX() - pager.getScrollX();
            float y = pages[0].getY();
            assertEquals(0, horizontal ? y : x, 0.5);
            assertTrue((horizontal ? x : y) < -300);
        }
    }

    /**
     * Drags from one point to another in 10 steps of 10 ms and lets the pager settle. Nothing
     * draws here, so the frames that would move the pager's scroller are stood in for.
     */
    private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        // Step 0 is ACTION_DOWN at the start point and steps 1 to 10 are moves. Step 11 is
        // ACTION_UP at the step-10 point, because both are clamped to 10. For example, step 5
        // gives part 0.5 at time down + 50 ms.
        for (int step = 0; step <= 11; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float part = Math.min(step, 10) / 10f;
            MotionEvent event = MotionEvent.obtain(down, down + 10 * Math.min(step, 10), action,
                    fromX + part * (toX - fromX), fromY + part * (toY - fromY), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // 100 frames of 16 ms give 1.6 s to settle; computeScroll is called each frame to advance
        // the scroller, since no draw pass runs.
        for (int frame = 0; frame < 100; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }
    }
}
