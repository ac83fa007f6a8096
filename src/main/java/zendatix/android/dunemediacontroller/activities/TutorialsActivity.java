/*
 * Pages through four tutorial screens in a ViewPager with a zoom-and-fade transition. The title
 * shows the position as "n/count", refreshed through the activity's own page listener. The current
 * page survives recreation through "state_page". Back steps to the previous page and, from the
 * first page, closes with RESULT_OK, as the home button does. The first page can open a link from
 * string resources.
 */
package zendatix.android.dunemediacontroller.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.helper.LayoutFragment;
import zendatix.android.dunemediacontroller.viewpager.ZoomFadePageTransformer;

public class TutorialsActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

	private ViewPager pager;
	private FragmentPagerAdapter adapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The pager drives all page state. The adapter is kept for getCount in the title.
		pager = (ViewPager)findViewById(R.id.pager);
		adapter = new TutorialsPagerAdapter(getSupportFragmentManager());

		pager.setAdapter(adapter);
		pager.setPageTransformer(true, new ZoomFadePageTransformer());
		pager.addOnPageChangeListener(this);

		// On recreation this restores the saved page index, which defaults to 0 if it is missing.
		if(savedInstanceState != null) {
			pager.setCurrentItem(savedInstanceState.getInt("state_page", 0));
		}

		// Called directly because the listener is not told about the starting page, for example
		// page 0 on first launch.
		onPageSelected(pager.getCurrentItem());
	}

	@Override
	public void onBackPressed() {
		// Back on page 2 moves to page 1. Only on page 0 does it set RESULT_OK and close.
		final int current = pager.getCurrentItem();
		if(current == 0) {
			setResult(RESULT_OK);
			super.onBackPressed();
		} else {
			pager.setCurrentItem(current - 1);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// The index is stored before super so it is in the bundle read back in onCreate.
		outState.putInt("state_page", pager.getCurrentItem());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean result = true;

		switch(item.getItemId()) {
			case android.R.id.home: {
				setResult(RESULT_OK);
				finish();
				break;
			}

			default: {
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	@Override
	public void onPageSelected(int position) {
		// adapter.getCount() is the fragments array length, so on page 0 of 4 the title ends in "1/4".
		setTitle(getString(R.string.activity_label_tutorials) + " " + (position+1) + "/" + adapter.getCount());
	}

	@Override
	public void onPageScrollStateChanged(int state) { }

	/**
	 * Serves the fixed fragment array, so the page count is always 4.
	 */
	private class TutorialsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * All pages are created once with the adapter, in fixed order. getItem(position) indexes this
		 * array directly, so position must be 0 to 3.
		 */
		private final Fragment[] fragments = new Fragment[] {
			WelcomeFragment.newInstance(),
			LayoutFragment.newInstance(R.layout.fragment_tutorial_overview),
			LayoutFragment.newInstance(R.layout.fragment_tutorial_collection),
			LayoutFragment.newInstance(R.layout.fragment_tutorial_player)
		};

		public TutorialsPagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(final int position) {
			return fragments[position];
		}

		@Override
		public int getCount() {
			return fragments.length;
		}
	}

	/**
	 * First tutorial page, with a button that opens the URL in R.string.google_plus_url.
	 */
	public static class WelcomeFragment extends Fragment {

		public static WelcomeFragment newInstance() {
			return new WelcomeFragment();
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			final View view = inflater.inflate(R.layout.fragment_tutorial_welcome, container, false);

			final Button button = (Button) view.findViewById(R.id.gplus);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An ACTION_VIEW intent lets whichever app handles the URL open it.
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_plus_url)));
					startActivity(intent);
				}
			});

			return view;
		}
	}
}
