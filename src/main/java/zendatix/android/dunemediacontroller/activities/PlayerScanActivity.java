/*
 * Shows the device scan screen with a toolbar and progress spinner, and talks to other components
 * only through EventBus. It is subscribed only while in the foreground. The scan menu item posts a
 * sticky ResetEvent. A FlagEvent shows or hides the spinner, and a TrackOptionsEvent, which
 * PlayerActivity uses to take over the chosen track, closes this screen.
 */
package zendatix.android.dunemediacontroller.activities;

import de.greenrobot.event.EventBus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.events.FlagEvent;
import zendatix.android.dunemediacontroller.events.ResetEvent;
import zendatix.android.dunemediacontroller.events.TrackOptionsEvent;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

public class PlayerScanActivity extends AppCompatActivity {

	private CircleProgressBar progressBar;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player_scan);

		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

		// This field is kept for onEventMainThread(FlagEvent), which switches its visibility.
		progressBar = (CircleProgressBar)findViewById(R.id.toolbar_progress_bar);

		setSupportActionBar(toolbar);

		final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// registerSticky replays the last sticky FlagEvent, so the spinner shows the current state
		// after a resume.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onPause() {
		// unregister(this) is called only when isRegistered(this) reports true, which pairs it with registerSticky(this) in
		// onPostResume.
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_player_scan_list, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		switch(item.getItemId()) {
			case R.id.menu_scan: {
				startScan();
				break;
			}

			case android.R.id.home: {
				finish();
				break;
			}

			default: {
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	private void startScan() {
		// The ResetEvent is posted sticky, so a subscriber that registers later still receives the
		// latest reset.
		EventBus.getDefault().postSticky(new ResetEvent());
	}

	public void onEvent(final TrackOptionsEvent event) {
		// Runs on the posting thread. Finishing returns to PlayerActivity, which copies the chosen
		// track.
		finish();
	}

	public void onEventMainThread(final FlagEvent event) {
		// This handler does not remove the sticky FlagEvent, so the same state is applied again on
		// the next resume.
		progressBar.setVisibility(event.getEnabled() ? View.VISIBLE : View.GONE);
	}
}
