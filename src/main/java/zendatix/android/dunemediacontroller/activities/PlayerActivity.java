/*
 * Shows and edits one player record read from the launching intent, and hosts
 * PlayerConfigurationFragment, which receives that record as a sticky AddTrackEvent. The activity
 * subscribes to EventBus only between onPostResume and onPause or onSaveInstanceState, and each
 * onPause saves the record through Repository and keeps the returned id. The menu opens
 * PlayerScanActivity, deletes the record or tests the player. A test posts a TrackEvent that this
 * activity handles on a background thread. The outcome comes back as SnackbarMessage or
 * DialogEvent, which are shown on the main thread. A TrackOptionsEvent overwrites the record's
 * fields but keeps its id.
 */
package zendatix.android.dunemediacontroller.activities;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import zendatix.android.dunemediacontroller.DMCApplication;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.connection.MediaLocation;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.AddTrackEvent;
import zendatix.android.dunemediacontroller.events.DialogEvent;
import zendatix.android.dunemediacontroller.events.PauseEvent;
import zendatix.android.dunemediacontroller.events.RemoveTrackEvent;
import zendatix.android.dunemediacontroller.events.SnackbarMessage;
import zendatix.android.dunemediacontroller.events.StopEvent;
import zendatix.android.dunemediacontroller.events.TrackEvent;
import zendatix.android.dunemediacontroller.events.TrackOptionsEvent;
import zendatix.android.dunemediacontroller.fragments.AppDialogFragment;
import zendatix.android.dunemediacontroller.fragments.PlayerConfigurationFragment;
import zendatix.android.dunemediacontroller.helper.ColorHelper;
import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.Utils;
import zendatix.android.dunemediacontroller.scan.PlayerStatusChecker;

public class PlayerActivity extends AppCompatActivity {

	/**
	 * The record every handler reads and changes. onPause writes back the id that savePlayer
	 * returns, so later saves and deletePlayer use that id rather than -1.
	 */
	private MediaLocation config;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		config = intent.getParcelableExtra("args_configuration");

		// The event is posted sticky so the fragment added below still gets it when it registers
		// later. On recreation it is posted again with the restored record.
		EventBus.getDefault().postSticky(new AddTrackEvent(config));

		// After recreation the FragmentManager restores the fragment itself, so adding it again
		// would stack a second copy. The scanner also opens only on first creation.
		if(savedInstanceState == null) {
			final PlayerConfigurationFragment fragment = new PlayerConfigurationFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();

			// a new player has no id yet, so start by scanning for devices
			if(config.getId() == -1) {
				openScanner();
			}
		}

		final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(config.getName());
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// registerSticky also delivers the latest sticky event of each handled type, such as a
		// PauseEvent left over while another activity was in front.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onPause() {
		// The isRegistered check is needed because onSaveInstanceState may already have
		// unregistered.
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		// The record is saved every time the activity leaves the foreground, including after the
		// changes made in onEvent(TrackOptionsEvent).
		config.setId(Repository.getInstance().savePlayer(config));

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Unregistering here stops handlers from showing snackbars or dialogs after the state has
		// been saved.
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_player, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		switch(item.getItemId()) {
			case R.id.menu_scan: {
				openScanner();
				break;
			}

			case R.id.menu_delete: {
				deletePlayer();
				break;
			}

			case R.id.menu_test: {
				testPlayer();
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

	private void openScanner() {
		final Intent intent = new Intent(this, PlayerScanActivity.class);
		startActivity(intent);
	}

	private void deletePlayer() {

		// RemoveTrackEvent is posted only when the repository reports success, but the activity
		// finishes either way.
		final boolean result = Repository.getInstance().deletePlayer(config.getId());

		if(result) {
			EventBus.getDefault().postSticky(new RemoveTrackEvent(config));
		}

		finish();
	}

	private void testPlayer() {
		// For a DUNE player without Wi-Fi, dialog 2 is shown instead of a test. Its id matches
		// case 2 in onEvent(StopEvent), which opens the Wi-Fi settings.
		if(config.getType() == MediaLocation.SourceType.DUNE && !DMCApplication.isWifiConnected()) {
			AppDialogFragment.showDialog(getSupportFragmentManager(), 2, null);
		} else {
			// The TrackEvent is not sticky. It reaches onEventAsync below while the activity is
			// registered, which keeps the status check off the main thread.
			EventBus.getDefault().post(new TrackEvent(config));
		}
	}

	public void onEventMainThread(final PauseEvent event) {
		// Removing the sticky PauseEvent stops the next registerSticky from delivering it again.
		// The title then shows the name copied in by onEvent(TrackOptionsEvent).
		EventBus.getDefault().removeStickyEvent(event);
		getSupportActionBar().setTitle(config.getName());
	}

	public void onEventMainThread(final SnackbarMessage event) {
		// SHORT maps to LENGTH_SHORT and any other duration to LENGTH_LONG.
		final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
				event.getText(), event.getDuration() == SnackbarMessage.Duration.SHORT ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG);

		snackbar.setAction(event.getActionText(), event.getListener());
		snackbar.show();
	}

	public void onEventMainThread(final DialogEvent event) {
		AppDialogFragment.showMessageDialog(getSupportFragmentManager(), event.getTitle(), event.getMessage(), event.getExtras());
	}

	/**
	 * Runs on the posting thread. Removing the event stops it being delivered again on the next
	 * registerSticky.
	 */
	public void onEvent(final TrackOptionsEvent event) {

		EventBus.getDefault().removeStickyEvent(event);
		final long id = config.getId();

		// copyFrom replaces the id too, so it is saved first and restored afterwards. For example,
		// record id 5 plus a scanned track with id -1 still gives id 5, and the next save targets
		// the same record.
		config.copyFrom(event.getTrack());
		config.setId(id);

		// UI work is left to the main-thread PauseEvent handler. AddTrackEvent gives the fragment
		// the updated record.
		EventBus.getDefault().postSticky(new PauseEvent());
		EventBus.getDefault().postSticky(new AddTrackEvent(config));
	}

	public void onEvent(final StopEvent event) {
		switch(event.getId()) {
			case 2:
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				break;
		}
	}

	/**
	 * Runs on an EventBus background thread because checkStatus is called synchronously. Results
	 * are posted as events so that the UI is touched only in main-thread handlers.
	 */
	public void onEventAsync(final TrackEvent event) {

		final MediaLocation location = event.getTrack();
		final int color = ColorHelper.getColor(getResources(), R.color.highlighted_text);
		final String name = location.getName();

		final PlayerStatusChecker checker = new PlayerStatusChecker(location);
		final PlayerStatusChecker.Status status = checker.checkStatus();

		if(status == PlayerStatusChecker.Status.NONE) {

			if(Logger.isLoggable()) {
				Log.i("PlayerCfgAct", String.format("Testing player %1$s no errors found", name));
			}

			EventBus.getDefault().post(new SnackbarMessage(R.string.dialog_message_no_problems_found));

		} else {
			// Stays empty for any status not listed below.
			CharSequence message = "";

			switch(status) {
				case MISSING_PLAYLIST_CAPABILITY: {
					message = Utils.formatWithColors(getString(R.string.player_message_missing_playlist_capability), color, name);
					break;
				}
				case MISSING_CAPABILITIES: {
					message = Utils.formatWithColors(getString(R.string.player_message_missing_capabilities), color, name);
					break;
				}
				case UNREACHABLE: {
					message = Utils.formatWithColors(getString(R.string.error_device_unreachable), color, name);
					break;
				}
				case UNEXPECTED_DEVICE_TYPE: {
					message = Utils.formatWithColors(getString(R.string.error_device_unexpected_type), color, name);
					break;
				}
				case MISSING_LOCAL_PLAYER: {
					// This is the only message that is not formatted with the player name.
					message = getString(R.string.error_device_local_player_missing);
					break;
				}
			}

			if(Logger.isDebugEnabled()) {
				Log.e("PlayerCfgAct", String.format("Testing player %1$s found errors: %2$s", name, message));
			}

			// The result is passed to onEventMainThread(DialogEvent) above, with no extras.
			EventBus.getDefault().post(new DialogEvent(getString(R.string.dialog_title_error), message, null));
		}
	}
}
