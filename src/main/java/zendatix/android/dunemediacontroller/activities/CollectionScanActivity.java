/*
 * Shows the scan screen, with a toolbar progress indicator, and relays between the system and
 * other components through the EventBus. The scan menu item posts a sticky ResetEvent. A result
 * for permission request code 6 becomes a sticky ToggleEvent, plus a snackbar on denial.
 * FlagEvents show or hide the progress bar. An ItemArgsEvent closes the screen, but this activity
 * does not remove it from the sticky store, so CollectionActivity can receive it when it
 * re-registers. Image loading runs only between onStart and onStop.
 */
package zendatix.android.dunemediacontroller.activities;

import de.greenrobot.event.EventBus;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.events.FlagEvent;
import zendatix.android.dunemediacontroller.events.IdBundleEvent;
import zendatix.android.dunemediacontroller.events.ItemArgsEvent;
import zendatix.android.dunemediacontroller.events.ResetEvent;
import zendatix.android.dunemediacontroller.events.SnackbarMessage;
import zendatix.android.dunemediacontroller.events.ToggleEvent;
import zendatix.android.dunemediacontroller.fragments.AppDialogFragment;
import zendatix.android.dunemediacontroller.image.ImageThreadLoader;

import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

public class CollectionScanActivity extends AppCompatActivity {
    /**
     * Toolbar spinner, shown or hidden only by FlagEvent.
     */
    private CircleProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_scan);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        progressBar = (CircleProgressBar)findViewById(R.id.toolbar_progress_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with pause in onStop, so images load only while this screen is visible.
        ImageThreadLoader.getInstance().resume();
    }

    @Override
    public void onPostResume()  {
        super.onPostResume();
        // registerSticky replays events posted while paused, such as the permission-result events
        // sent while the system permission dialog covered this screen.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause()  {
        // Guarded so the unregister is skipped when this activity is not registered.
        if(EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Stops background image loading while the screen is hidden; onStart resumes it.
        ImageThreadLoader.getInstance().pause();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_player_scan_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items keep true; other ids defer to the superclass.
        boolean success = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_scan:
                startScan();
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // SD card read permission
            case 6:
                // An empty grantResults, as when the request is cancelled, counts as denial.
                // Results are posted sticky because this runs before onPostResume registers the
                // activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    EventBus.getDefault().postSticky(new ToggleEvent(true));
                } else {
                    EventBus.getDefault().postSticky(new ToggleEvent(false));
                    EventBus.getDefault().postSticky(new SnackbarMessage(R.string.message_skipping_sd_card_scan));
                }
                break;
        }
    }

    private void startScan() {
        // Sticky, so a scanning subscriber that registers later still gets the reset.
        EventBus.getDefault().postSticky(new ResetEvent());
    }

    public void onEvent(ItemArgsEvent event) {
        // The event stays sticky, so the screen below can pick it up after this one finishes.
        finish();
    }

    public void onEventMainThread(SnackbarMessage event) {
        // Removed so the message shows once rather than on every registration.
        EventBus.getDefault().removeStickyEvent(event);
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), event.getText(), event.getDuration() == SnackbarMessage.Duration.SHORT ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG);
        snackbar.setAction(event.getActionText(), event.getListener()).show();
    }

    public void onEventMainThread(IdBundleEvent event) {
        // Removed so the dialog is not shown again on the next registerSticky.
        EventBus.getDefault().removeStickyEvent(event);
        AppDialogFragment.showDialog(getSupportFragmentManager(), event.getId(), event.getExtras());
    }

    public void onEventMainThread(FlagEvent event) {
        // GONE rather than INVISIBLE, so the hidden bar takes no toolbar space.
        progressBar.setVisibility(event.getEnabled() ? View.VISIBLE : View.GONE);
    }
}
