/*
 * Edits one media source passed in the launching intent, hosting a CollectionConfigurationFragment
 * and talking to it and to the scan screen over the EventBus. The config is published as a sticky
 * ItemDetailEvent on create, and again whenever an item picked on the scan screen replaces it. It
 * is saved through Repository on every pause, and the returned id is written back. Event handlers
 * run only between onPostResume and onPause or onSaveInstanceState, since registration spans that
 * window. The test menu posts a StateEvent that this activity handles on a background thread with
 * FolderChecker, reporting through a snackbar or an error dialog.
 */
package zendatix.android.dunemediacontroller.activities;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import zendatix.android.dunemediacontroller.DMCApplication;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.connection.MediaSource;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.DialogEvent;
import zendatix.android.dunemediacontroller.events.IdBundleEvent;
import zendatix.android.dunemediacontroller.events.ItemArgsEvent;
import zendatix.android.dunemediacontroller.events.ItemDetailEvent;
import zendatix.android.dunemediacontroller.events.ItemEvent;
import zendatix.android.dunemediacontroller.events.PauseEvent;
import zendatix.android.dunemediacontroller.events.SnackbarMessage;
import zendatix.android.dunemediacontroller.events.StateEvent;
import zendatix.android.dunemediacontroller.events.StopEvent;
import zendatix.android.dunemediacontroller.fragments.AppDialogFragment;
import zendatix.android.dunemediacontroller.fragments.CollectionConfigurationFragment;
import zendatix.android.dunemediacontroller.helper.ColorHelper;
import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.Utils;
import zendatix.android.dunemediacontroller.scan.FolderChecker;

public class CollectionActivity extends AppCompatActivity {
    /**
     * Read from the intent extra "args_configuration" in onCreate; every later method dereferences
     * it, so the launching intent must supply it.
     */
    private MediaSource config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config = getIntent().getParcelableExtra("args_configuration");
        Log.d("CollectionCfgAct", config.getId() + "");
        // Sticky, so a subscriber that registers after this point, such as the fragment once it is
        // attached, still receives the current config.
        EventBus.getDefault().postSticky(new ItemDetailEvent(config));

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            CollectionConfigurationFragment fragment = new CollectionConfigurationFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();

            // An id of -1 opens the scan screen straight away.
            if (config.getId() == -1L)
                openScan();
        }

        ActionBar actionbar = getSupportActionBar();
        // The title is set once here and refreshed by the PauseEvent handler when the config
        // changes.
        actionbar.setTitle(config.getDisplayName());
        actionbar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPostResume()  {
        super.onPostResume();
        // registerSticky also delivers pending sticky events at once, such as the ItemArgsEvent
        // and PauseEvent that arrive while the scan screen was on top.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause()  {
        // onSaveInstanceState also unregisters, and either may run first, so the check skips the
        // second unregister.
        if(EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        // This saves on every pause and keeps the row id the repository returns as the
        // config's id.
        config.setId(Repository.getInstance().saveCollection(config));
        super.onPause();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        if(EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_collection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items keep true; unknown ids defer to the superclass result.
        boolean success = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_delete:
                deleteCollection();
                break;
            case R.id.menu_test:
                testCollection();
                break;
            case R.id.menu_scan:
                openScan();
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    private void openScan() {
        Intent intent = new Intent(this, CollectionScanActivity.class);
        startActivity(intent);
    }

    private void deleteCollection() {
        // The sticky ItemEvent is posted only when the repository reports a deletion; the screen
        // closes either way.
        if(Repository.getInstance().deleteCollection(config.getId())) {
            EventBus.getDefault().postSticky(new ItemEvent(config));
        }
        finish();
    }

    private void testCollection() {
        // Network sources are checked only with Wi-Fi up; dialog id 2 is the id that
        // onEvent(StopEvent) maps to the Wi-Fi settings screen.
        if(config.getSourceType() == MediaSource.SourceType.NETWORK && !DMCApplication.isWifiConnected()) {
            // dialog 2: Wi-Fi is not connected
            AppDialogFragment.showDialog(getSupportFragmentManager(), 2, null);
        } else {
            // Posted non-sticky, so it reaches onEventAsync below only while this activity is
            // registered.
            EventBus.getDefault().post(new StateEvent(config));
        }
    }

    public void onEventMainThread(PauseEvent event) {
        // Removed so the title refresh is not replayed on the next registerSticky.
        EventBus.getDefault().removeStickyEvent(event);
        getSupportActionBar().setTitle(config.getDisplayName());
    }

    public void onEventMainThread(IdBundleEvent event) {
        AppDialogFragment.showDialog(getSupportFragmentManager(), event.getId(), event.getExtras());
    }

    public void onEventMainThread(DialogEvent event) {
        AppDialogFragment.showMessageDialog(getSupportFragmentManager(), event.getTitle(), event.getMessage(), event.getExtras());
    }

    public void onEventMainThread(SnackbarMessage event) {
        // A SHORT duration maps to LENGTH_SHORT and any other value to LENGTH_LONG.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), event.getText(), event.getDuration() == SnackbarMessage.Duration.SHORT ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG);
        snackbar.setAction(event.getActionText(), event.getListener()).show();
    }

    /**
     * The item chosen on the scan screen replaces the config, but the old id is kept
     * because deletion is keyed on it. Posting PauseEvent refreshes the title, and the new
     * ItemDetailEvent replaces the sticky one the fragment reads.
     */
    public void onEvent(ItemArgsEvent event) {
        // Removed first, so re-registering after a pause does not apply the same item again.
        EventBus.getDefault().removeStickyEvent(event);
        long id = config.getId();
        config.copyFrom(event.getItem());
        config.setId(id);
        EventBus.getDefault().postSticky(new PauseEvent());
        EventBus.getDefault().postSticky(new ItemDetailEvent(config));
    }

    public void onEvent(StopEvent event) {
        // StopEvent ids match the dialog ids given to showDialog; ids other than 2 are ignored.
        switch(event.getId()) {
            // Wi-Fi not connected dialog: open the system Wi-Fi settings
            case 2:
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                break;
        }
    }

    /**
     * onEventAsync runs on an EventBus background thread, so the folder checks stay off the UI
     * thread; results go back as posted events that the onEventMainThread handlers show.
     */
    public void onEventAsync(StateEvent event) {
        MediaSource source = event.getSource();
        int highlightColor = ColorHelper.getColor(getResources(), R.color.highlighted_text);

        String name = source.getDisplayName();

        FolderChecker folderChecker = new FolderChecker(source);
        FolderChecker.FolderStatus status = folderChecker.checkStatus();

        // NONE means no problem was found: it logs only when Logger allows, then shows the success
        // snackbar and stops.
        if(status == FolderChecker.FolderStatus.NONE) {
            if(Logger.isLoggable())
                Log.i("CollectionCfgAct", String.format("Testing collection %1$s no errors found", name));
            EventBus.getDefault().post(new SnackbarMessage(R.string.dialog_message_no_problems_found));
            return;
        }

        CharSequence failedPath = folderChecker.getFailedPath();
        String errorMessage = folderChecker.getErrorMessage();
        // failedPath is the fallback text, kept for ERROR_STRING; unlisted statuses get empty text
        // and rely on errorMessage alone.
        CharSequence message = failedPath;

        switch(status) {
            case DIRECTORY_DOES_NOT_EXIST:
                // Each known status picks its own string resource and inserts failedPath coloured
                // with highlightColor.
                message = Utils.formatWithColors(getString(R.string.dialog_message_directory_does_not_exist), highlightColor, failedPath);
                break;
            case DIRECTORY_DOES_NOT_EXIST_WRONG_CASE:
                message = Utils.formatWithColors(getString(R.string.dialog_message_directory_does_not_exist_wrong_case), highlightColor, failedPath);
                break;
            case NO_DUNE_FOLDER_TXT:
                message = Utils.formatWithColors(getString(R.string.dialog_message_no_dune_folder_txt), highlightColor, failedPath);
                break;
            case SHARE_DOES_NOT_EXIST:
                message = Utils.formatWithColors(getString(R.string.dialog_message_share_does_not_exist), highlightColor, failedPath);
                break;
            case SHARE_DOES_NOT_EXIST_WRONG_CASE:
                message = Utils.formatWithColors(getString(R.string.dialog_message_share_does_not_exist_wrong_case), highlightColor, failedPath);
                break;
            case SERVER_DOES_NOT_EXIST:
                message = Utils.formatWithColors(getString(R.string.dialog_message_server_does_not_exist), highlightColor, failedPath);
                break;
            case SERVER_DOES_NOT_EXIST_WRONG_CASE:
                message = Utils.formatWithColors(getString(R.string.dialog_message_server_does_not_exist_wrong_case), highlightColor, failedPath);
                break;
            case FILE_NOT_READABLE:
                message = Utils.formatWithColors(getString(R.string.dialog_message_file_not_readable), highlightColor, failedPath);
                break;
            case ERROR_STRING:
                break;
            default:
                message = "";
                break;
        }

        // Extra checker detail follows a blank line, e.g. "Share not found" and "timeout" become
        // "Share not found\n\ntimeout".
        if(!Utils.isEmpty(errorMessage))
            message = message + "\n\n" + errorMessage;

        if(Logger.isDebugEnabled())
            Log.e("CollectionCfgAct", String.format("Testing collection %1$s found errors: %2$s", name, message));

        // Posted from the background thread; onEventMainThread(DialogEvent) shows it on the UI
        // thread.
        EventBus.getDefault().post(new DialogEvent(getString(R.string.dialog_title_error), message, null));
    }
}
