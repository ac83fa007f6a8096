/*
 * Runs the app's main screen: a two-page pager with collections on page 0 and players on page 1, a
 * toolbar with a navigation drawer, and a floating button that creates a new item for the visible
 * page. Most input arrives as EventBus events, which the activity receives only between
 * onPostResume, where it registers sticky, and onPause or onSaveInstanceState, where it
 * unregisters; the handlers turn these events into dialogs, snackbars or other activities.
 * onCreate picks the first action: a VIEW intent leads to a player launch or a player-choice
 * dialog; otherwise it reopens the last collection or player, stored as a type/id preference pair,
 * or posts a delayed RefreshEvent that shows one-time tips. A premium flag cached in a preference,
 * and updated by the billing callbacks, decides whether the ads and the drawer's buy item appear.
 */
package zendatix.android.dunemediacontroller.activities;

import de.greenrobot.event.EventBus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import zendatix.android.dunemediacontroller.DMCApplication;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.cache.ImageCache;
import zendatix.android.dunemediacontroller.connection.MediaLocation;
import zendatix.android.dunemediacontroller.connection.MediaSource;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.ClearEvent;
import zendatix.android.dunemediacontroller.events.ConnectEvent;
import zendatix.android.dunemediacontroller.events.DeviceEvent;
import zendatix.android.dunemediacontroller.events.IdBundleEvent;
import zendatix.android.dunemediacontroller.events.ItemAddedEvent;
import zendatix.android.dunemediacontroller.events.ItemArgsEvent;
import zendatix.android.dunemediacontroller.events.ItemEvent;
import zendatix.android.dunemediacontroller.events.RemoveTrackEvent;
import zendatix.android.dunemediacontroller.events.SelectTrackEvent;
import zendatix.android.dunemediacontroller.events.ShutdownEvent;
import zendatix.android.dunemediacontroller.events.SnackbarMessage;
import zendatix.android.dunemediacontroller.events.StopEvent;
import zendatix.android.dunemediacontroller.events.TrackExtrasEvent;
import zendatix.android.dunemediacontroller.events.TrackOptionsEvent;
import zendatix.android.dunemediacontroller.fragments.AppDialogFragment;
import zendatix.android.dunemediacontroller.fragments.CollectionListFragment;
import zendatix.android.dunemediacontroller.fragments.PlayerSelectionFragment;
import zendatix.android.dunemediacontroller.helper.ColorHelper;
import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.Utils;
import zendatix.android.dunemediacontroller.image.ImageThreadLoader;
import zendatix.android.dunemediacontroller.viewpager.SlidingTabLayout;
import zendatix.android.dunemediacontroller.viewpager.ZoomFadePageTransformer;
import zendatix.android.dunemediacontroller.views.Tooltip;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  Dune media controller main activity.
 */
public class DuneMediaControllerActivity extends AppCompatActivity
{
    /**
     * Request codes for startActivityForResult, which onActivityResult switches on. Results for
     * SETTINGS and COLLECTION_NEW are received and ignored.
     */
    private static final int ACTIVITY_RESULT_SETTINGS			= 1;
    private static final int ACTIVITY_RESULT_WELCOME			= 2;
    private static final int ACTIVITY_RESULT_COLLECTION         = 3;
    private static final int ACTIVITY_RESULT_COLLECTION_NEW     = 4;
    private static final int ACTIVITY_RESULT_PLAYER_NEW         = 5;
    /**
     * Request code given to the purchase call in launchPurchase; it is kept apart from the 1 to 5
     * codes above.
     */
    private static final int RC_REQUEST = 10001;

    /**
     * Singleton holding players, collections and the preferences this activity reads and writes.
     * It is set first in onCreate because initDrawer, initAds and the handlers use it.
     */
    private Repository repository;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ViewPager pager;
    /**
     * Owns both page fragments. The undo snackbars and the RefreshEvent tips call its refreshTab
     * and getTabListView methods directly.
     */
    private TabsAdapter pagerAdapter;
    private CoordinatorLayout snackbarContainer;
    private FloatingActionButton actionButton;
    /**
     * Links the drawer to the toolbar's navigation icon. It must be fed the drawer callbacks,
     * options-item clicks and configuration changes, plus one syncState call, and each of these is
     * done below.
     */
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    /**
     * Null when ads are disabled or the cached premium flag is set, so every lifecycle call on it
     * is null-checked.
     */
    private AdView adView;

    /**
     * Created only when Utils.areAdsEnabled() is true; otherwise it stays null, and onDestroy and
     * onActivityResult skip it.
     */
    private org.a.a.f billingClient;
    /**
     * Both flags start false and change only in the setup callback in initBilling; the drawer's
     * buy item reads them to choose what to do.
     */
    private boolean billingReady = false;
    private boolean billingSupported = false;

    /**
     * Set when the RefreshEvent handler switches the pager to page 1 for the default-player tip.
     * The scroll listener clears it and posts RefreshEvent again once the pager rests idle on page
     * 1.
     */
    private AtomicBoolean pendingPlayerTab = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        repository = Repository.getInstance();

        setContentView(R.layout.main);

        // initToolbar must run before initDrawer, because the drawer toggle is built from the
        // toolbar field. initPager builds pagerAdapter and actionButton, which later handlers use.
        initToolbar();
        initPager();
        initDrawer();

        // initAds decides from the premium preference as it stands at this point, so a later
        // change from the inventory check does not rebuild ads in this instance.
        initBilling();
        initAds();

        // A VIEW intent carries a media path to play. With exactly one id from getPlayerIds(true),
        // that player is launched at once; otherwise a sticky IdBundleEvent 5 with no extras waits
        // until registration and then opens the options dialog.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            long[] ids = repository.getPlayerIds(true);
            if (ids.length == 1)
                startPlayerLaunch(repository.getPlayer(ids[0]));
            else
                EventBus.getDefault().postSticky(new IdBundleEvent(5, null));
        }
        else {
            // startCollectionViewer writes this pair with type 0 and startPlayerLaunch with type
            // 1, and onResume resets the type to -1. So the pair survives only if this screen was
            // not resumed after the last launch made from it.
            int type = repository.getPreferenceInt("repository_last_configuration_type", -1);
            long id = repository.getPreferenceLong("repository_last_configuration_id", -1);
            // A restored instance never reopens automatically. Like a missing pair, it posts
            // RefreshEvent after 1000 ms, and the event is sticky so it is still delivered if
            // registration comes later.
            if (savedInstanceState != null || type == -1 || id == -1) {
                // Post a delayed refresh call.
                drawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().postSticky(new DuneMediaControllerActivity.RefreshEvent());
                    }
                }, 1000);
            }
            else {
                // Type 0 means a collection; any other stored type reopens a player with the
                // stored id.
                if (type == 0)
                    startCollectionViewer(repository.getCollection(id));
                else
                    startPlayerLaunch(repository.getPlayer(id));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Unregistering here as well as in onPause stops handlers from showing dialog fragments
        // after the state has been saved. The isRegistered check avoids unregistering twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        // Both the ad view and the billing object may be null, depending on the ads setting.
        if (adView != null) {
            adView.destroy();
        }

        if (billingClient != null) {
            billingClient.b();
        }

        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Image loading resumes in onStart and pauses in onStop, so background loads run only
        // while the activity is visible.
        ImageThreadLoader.getInstance().resume();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reapplies the page saved in onPause, so returning to this screen shows the same tab.
        restoreCurrentPage();
        if (adView != null) {
            adView.resume();
        }
        // Resetting the type forgets the stored last configuration as soon as the user is back
        // here. Only a later launch that is never followed by a return arms the reopen in onCreate
        // again.
        repository.setPreferenceInt("repository_last_configuration_type", -1);
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();

        // Registration is sticky and happens after resume, so events posted sticky while the
        // activity was paused (RefreshEvent, IdBundleEvent, snackbars) are delivered now. Their
        // handlers remove the sticky copy so the events do not repeat on the next resume.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause()
    {
        if (adView != null) {
            adView.pause();
        }

        // Pairs with registerSticky in onPostResume. isRegistered is checked because
        // onSaveInstanceState may already have unregistered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // The stored index is read back by restoreCurrentPage in onResume.
        saveCurrentPage();

        super.onPause();
    }

    @Override
    public void onStop()
    {
        ImageThreadLoader.getInstance().pause();

        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer; only when the drawer is closed does it leave the
        // activity.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        // The billing object sees every result first. When its a(...) returns true, the result is
        // consumed and the request-code switch below is skipped.
        if (billingClient != null) {
            if (billingClient.a(requestCode, resultCode, intent)) {
                // The billing helper handled the result
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case ACTIVITY_RESULT_SETTINGS:
                break;
            case ACTIVITY_RESULT_WELCOME:
                // Stores whether the tutorial ended with RESULT_OK, then posts a sticky
                // RefreshEvent that checks this flag again and moves on to the remaining tips.
                repository.setPreferenceBoolean("repository_welcome_shown", resultCode == RESULT_OK);
                EventBus.getDefault().postSticky(new RefreshEvent());
                break;
            case ACTIVITY_RESULT_PLAYER_NEW:
                // The refresh runs the tip logic again, and the default-player tooltip can now
                // find a row on the players page.
                EventBus.getDefault().postSticky(new RefreshEvent());
                break;
            case ACTIVITY_RESULT_COLLECTION:
                // Only startControllerWithUrl uses this code, for a VIEW intent. When that
                // controller returns, this activity finishes too, whatever the result code.
                finish();
                break;
            case ACTIVITY_RESULT_COLLECTION_NEW:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle consumes the navigation-icon click to open or close the drawer; other items
        // fall through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(newConfig);
    }

    public void onEvent(TrackOptionsEvent event)
    {
        // Plain onEvent handlers run on the posting thread. The track goes through
        // startPlayerLaunch, with its path and Wi-Fi checks.
        startPlayerLaunch(event.getTrack());
    }

    public void onEvent(ItemArgsEvent event)
    {
        // Opens the item in the collection viewer, which also records it as the last
        // configuration.
        startCollectionViewer(event.getItem());
    }

    public void onEventMainThread(ConnectEvent event)
    {
        // Drops any stored sticky ShutdownEvent, so it is not delivered later and does not post
        // dialog 6 after a successful connection.
        EventBus.getDefault().removeStickyEvent(ShutdownEvent.class);

        if (!ImageCache.getInstance().isDiskCacheOpen()) {
            EventBus.getDefault().post(new SnackbarMessage(R.string.message_disk_cache_not_accessible));
        }

        // Shows the floating add button once a connection is reported.
        actionButton.setVisibility(View.VISIBLE);
    }

    public void onEvent(ShutdownEvent event)
    {
        // Turns the shutdown into a sticky dialog request with id 6 and no extras, which the
        // IdBundleEvent handler shows.
        EventBus.getDefault().postSticky(new IdBundleEvent(6, null));
    }

    public void onEvent(DeviceEvent event)
    {
        // Any device state change also drops a stored ShutdownEvent; states other than the four
        // listed produce no message.
        EventBus.getDefault().removeStickyEvent(ShutdownEvent.class);

        switch (event.getState()) {
            case INITIALIZING:
                EventBus.getDefault().post(new SnackbarMessage(R.string.repository_status_initializing, SnackbarMessage.Duration.SHORT));
                break;
            case UPGRADING:
                EventBus.getDefault().post(new SnackbarMessage(R.string.repository_status_upgrading, SnackbarMessage.Duration.SHORT));
                break;
            case DOWNGRADING:
                EventBus.getDefault().post(new SnackbarMessage(R.string.repository_status_downgrading, SnackbarMessage.Duration.SHORT));
                break;
            case INITIALIZING_CACHE:
                EventBus.getDefault().post(new SnackbarMessage(R.string.repository_status_initializing_cache, SnackbarMessage.Duration.SHORT));
                break;
        }
    }

    public void onEventMainThread(IdBundleEvent bundleEvent)
    {
        // Removed first so the same dialog is not shown again when the activity registers sticky
        // on the next resume.
        EventBus.getDefault().removeStickyEvent(bundleEvent);

        // Id 5 goes to the options dialog with its extras, which are null in the VIEW-intent case
        // from onCreate. Every other id posted in this class (2, 3, 6 and 7) goes to the generic
        // dialog.
        if (bundleEvent.getId() == 5) {
            AppDialogFragment.showOptionsDialog(getSupportFragmentManager(), bundleEvent.getExtras());
        } else {
            AppDialogFragment.showDialog(getSupportFragmentManager(), bundleEvent.getId(), bundleEvent.getExtras());
        }
    }

    public void onEventMainThread(StopEvent event)
    {
        // The buttons of dialogs 3 and 2, as CollectionViewerActivity handles them: 3 edits the
        // player from the extras, 2 opens the Wi-Fi settings.
        if (event.getId() == 3) {
            // The extras key matches the one startPlayerLaunch sets when it posts dialog 3. The
            // player is passed on to PlayerActivity under args_configuration, the same key
            // startNewPlayer uses.
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("args_configuration", (Parcelable) event.getExtras().getParcelable("args_player_configuration"));
            startActivity(intent);
        } else if (event.getId() == 2) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    public void onEventMainThread(SnackbarMessage snackbarMessage)
    {
        // Snackbars are posted either sticky, as the undo messages are, or plain. Removing the
        // sticky copy keeps a message from reappearing after the next registerSticky.
        EventBus.getDefault().removeStickyEvent(snackbarMessage);

        // SHORT maps to LENGTH_SHORT and any other duration to LENGTH_LONG. The action text and
        // listener come from the message, as in the undo snackbars below.
        Snackbar.make(snackbarContainer,
                snackbarMessage.getText(),
                snackbarMessage.getDuration() == SnackbarMessage.Duration.SHORT ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG).
                setAction(snackbarMessage.getActionText(), snackbarMessage.getListener()).show();
    }

    public void onEventMainThread(ClearEvent clearEvent)
    {
        // A ClearEvent marks the default-player tip as done, so later RefreshEvents skip the
        // tooltip step.
        repository.setPreferenceBoolean("repository_main_set_default_player_shown", true);
    }

    public void onEvent(ItemAddedEvent itemEvent)
    {
        // Opens the added item in CollectionActivity under args_configuration. Unlike
        // startNewCollection, it asks for no result.
        Intent intent = new Intent(this, CollectionActivity.class);
        intent.putExtra("args_configuration", itemEvent.getItem());
        startActivity(intent);
    }

    /**
     * Marker type, private to this activity, that triggers the one-time tips. It is posted sticky
     * from onCreate and onActivityResult, and plain from the drawer-close and page-scroll
     * listeners.
     */
    private class RefreshEvent
    {
    }

    public void onEventMainThread(RefreshEvent refreshEvent)
    {
        // The sticky copy is removed first, so the tips run once per post and not on every resume.
        EventBus.getDefault().removeStickyEvent(refreshEvent);

        // Fire off some one-time tips

        if (!repository.getPreferenceBoolean("repository_welcome_shown", false)) {
            Intent welcomeIntent = new Intent(this, TutorialsActivity.class);
            startActivityForResult(welcomeIntent, ACTIVITY_RESULT_WELCOME);
        }
        else if (!repository.getPreferenceBoolean("repository_main_navigation_drawer_shown", false)) {
            drawerLayout.openDrawer(navigationView);
        }

        // Independent of the two tips above, the default-player tooltip keeps appearing until a
        // ClearEvent sets its flag. Nothing happens while the players list has no row view.
        if (!repository.getPreferenceBoolean("repository_main_set_default_player_shown", false)) {
            View playerList = pagerAdapter.getTabListView(1);
            if (playerList != null) {
                // If another page is showing, the pager is switched to page 1 first. The scroll
                // listener then posts RefreshEvent again once scrolling stops, so the tooltip
                // attaches to a row that is on screen.
                if (pager.getCurrentItem() != 1) {
                    pendingPlayerTab.set(true);
                    pager.setCurrentItem(1);
                } else {
                    new Tooltip(playerList.getContext(),
                            R.string.tooltip_set_default_player,
                            8).show(playerList);
                }
            }
        }
    }

    public void onEvent(SelectTrackEvent event)
    {
        // Opens the selected player in PlayerActivity, without asking for a result.
        Intent configIntent = new Intent(this, PlayerActivity.class);
        configIntent.putExtra("args_configuration", event.getTrack());
        startActivity(configIntent);
    }

    public void onEventMainThread(TrackExtrasEvent trackExtrasEvent)
    {
        // The confirmation text is built by Utils.formatWithColors from the message template, the
        // highlighted_text colour and the player's name.
        EventBus.getDefault().post(new SnackbarMessage(Utils.formatWithColors(getResources().getString(R.string.message_player_set_as_default),
                ColorHelper.getColor(getResources(), R.color.highlighted_text),
                trackExtrasEvent.getTrack().getName())));
    }

    public void onEvent(RemoveTrackEvent event)
    {
        // The delete event is removed in case it was posted sticky. The undo snackbar is posted
        // sticky, so it is still shown if the activity is not registered at this moment.
        EventBus.getDefault().removeStickyEvent(event);

        // Create a snackbar with undo-action.
        EventBus.getDefault().postSticky(new SnackbarMessage(
                Utils.formatWithColors(getResources().getString(R.string.snackbar_player_deleted),
                        ColorHelper.getColor(getResources(), R.color.highlighted_text),
                        event.getTrack().getName()),
                SnackbarMessage.Duration.LONG,
                R.string.snackbar_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Undo calls undeleteAllPlayers, then reloads page 1 so the list matches the
                // repository again.
                Repository.getInstance().undeleteAllPlayers();
                pagerAdapter.refreshTab(1);
            }
        }));
    }

    public void onEvent(ItemEvent event)
    {
        // Same pattern as the player undo above, applied to collections and page 0.
        EventBus.getDefault().removeStickyEvent(event);

        // Create a snackbar with undo-action.
        EventBus.getDefault().postSticky(new SnackbarMessage(
                Utils.formatWithColors(getResources().getString(R.string.snackbar_collection_deleted),
                        ColorHelper.getColor(getResources(), R.color.highlighted_text),
                        event.getItem().getDisplayName()),
                SnackbarMessage.Duration.LONG,
                R.string.snackbar_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Repository.getInstance().undeleteAllCollections();
                        pagerAdapter.refreshTab(0);
                    }
                }));
    }

	private void startCollectionViewer(final MediaSource collection)
	{
		// Builds the viewer intent: the collection goes under args_configuration, and the default
		// player goes under args_player_configuration when one is found.
		Intent collectionIntent = new Intent(this, CollectionViewerActivity.class);

		// Add current player to which the content is supposed to be streamed.
        long playerId = repository.getPreferenceLong("repository_default_player_id", -1);
        // Receives -1 when no default player is stored; only a non-null result is added, so
        // otherwise the extra is absent.
        MediaLocation playerConfig = repository.getPlayer(playerId);
        if (playerConfig != null) {
            collectionIntent.putExtra("args_player_configuration", playerConfig);
        }

        collectionIntent.putExtra("args_configuration", collection);
		startActivity(collectionIntent);

        // Store the last open configuration, so it can be resumed on next
        // initial start.
        repository.setPreferenceInt("repository_last_configuration_type", 0);
        // The stored id is the collection's id; the cold-start path in onCreate passes
        // it to getCollection.
        repository.setPreferenceLong("repository_last_configuration_id", collection.getId());
	}

    /**
     * Start a new collection.
     */
    private void startNewCollection()
    {
        // Hands a fresh NETWORK source named New to CollectionActivity; onActivityResult ignores
        // its ACTIVITY_RESULT_COLLECTION_NEW result.
        MediaSource collection = new MediaSource("New", MediaSource.SourceType.NETWORK);
        Intent collectionIntent = new Intent(this, CollectionActivity.class);
        collectionIntent.putExtra("args_configuration", collection);
        startActivityForResult(collectionIntent, ACTIVITY_RESULT_COLLECTION_NEW);
    }

    /**
     * Start a player-activity (for streaming media to player).
     */
    private void startPlayerLaunch(final MediaLocation launch)
    {
        // The activity's own intent sets the mode: with a VIEW intent, every launch plays the
        // intent's data path instead of opening the player's normal target.
        Intent launchIntent = getIntent();

        boolean viewAction = Intent.ACTION_VIEW.equals(launchIntent.getAction());

        // Check order matters: a Dune player without a path first asks for one (dialog 3, with the
        // player in the extras), then a Dune player without Wi-Fi gives dialog 2, and only then is the
        // launch performed.
        if (launch.getType() == MediaLocation.SourceType.DUNE && Utils.isEmpty(launch.getPath())) {
            // Request a path.
            final Bundle extras = new Bundle();
            // The player travels in the dialog extras so the StopEvent handler can open it in
            // PlayerActivity. The event is sticky, so it waits until registration.
            extras.putParcelable("args_player_configuration", launch);
            EventBus.getDefault().postSticky(new IdBundleEvent(3, extras));
        } else if (launch.getType() == MediaLocation.SourceType.DUNE && !DMCApplication.isWifiConnected()) {
            // Dune players are not available
            EventBus.getDefault().postSticky(new IdBundleEvent(2, null));
        } else if (viewAction) {
            // Open with current player. Launch a controller.
            String url = launchIntent.getData().getPath();

            // The path arrives as /smb/server/sharename; rebuild it
            // as smb://server/sharename.
            if (url.startsWith("/smb")) {
                url = "smb://" + url.substring(5);
            }
            // No last configuration is stored on this path, unlike the branch below.
            startControllerWithUrl(launch, url);
        } else {
            // A LOCAL entry keeps a package name in its path and starts that app's launch intent.
            // Nothing happens when the package has no launch intent, and ActivityNotFoundException
            // becomes a snackbar naming the player.
            if (launch.getType() == MediaLocation.SourceType.LOCAL) {
                final String pkg = launch.getPath();
                final Intent pkgIntent = getPackageManager().getLaunchIntentForPackage(pkg);
                if (pkgIntent != null) {
                    try {
                        startActivity(pkgIntent);
                    } catch (ActivityNotFoundException e) {
                        EventBus.getDefault().post(new SnackbarMessage(
                                getString(R.string.dialog_message_activity_not_found,
                                        Utils.colorize(launch.getName(),
                                            ColorHelper.getColor(getResources(), R.color.highlighted_text)))));
                    }
                }
            } else {
                // Start the controller with player
                Intent controller = new Intent(this, ControllerActivity.class);
                // Any non-LOCAL type, such as a DUNE player that passed the path and Wi-Fi checks,
                // opens ControllerActivity with the player, without asking for a result.
                controller.putExtra("args_player_configuration", launch);
                startActivity(controller);
            }

            // Store the last open configuration, so it can be resumed on next
            // initial start.
            repository.setPreferenceInt("repository_last_configuration_type", 1);
            // Written after either branch. Type 1 makes onCreate pass this id to getPlayer on a
            // cold start.
            repository.setPreferenceLong("repository_last_configuration_id", launch.getId());
        }
    }

    private void startNewPlayer()
    {
        // A new DUNE player named New with an empty path. Whatever the result code,
        // ACTIVITY_RESULT_PLAYER_NEW posts a refresh.
        MediaLocation playerConfig = new MediaLocation("New", MediaLocation.SourceType.DUNE, "");
        Intent playerIntent = new Intent(this, PlayerActivity.class);
        playerIntent.putExtra("args_configuration", playerConfig);
        startActivityForResult(playerIntent, ACTIVITY_RESULT_PLAYER_NEW);
    }

    private void startControllerWithUrl(MediaLocation player, String url)
    {
        Intent controller = new Intent(this, ControllerActivity.class);
        controller.putExtra("args_player_configuration", player);
        // A one-element list, so args_media_url_index 0 selects the only URL.
        ArrayList<String> mediaUrls = new ArrayList<String>(1);
        mediaUrls.add(url);
        controller.putExtra("args_media_urls", mediaUrls);
        controller.putExtra("args_media_url_index", 0);
        // Started for a result so that onActivityResult can finish this activity once the
        // controller returns.
        startActivityForResult(controller, ACTIVITY_RESULT_COLLECTION);
    }

    private void initToolbar()
    {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Installing the toolbar as the action bar lets the drawer toggle from initDrawer drive
        // its navigation icon.
        setSupportActionBar(toolbar);

        // The SnackbarMessage handler anchors every snackbar to this CoordinatorLayout.
        snackbarContainer = (CoordinatorLayout) findViewById(R.id.snackbar_container);
    }

    private void initPager()
    {
        RelativeLayout dashboard = (RelativeLayout)findViewById(R.id.dashboard);
        pager = (ViewPager)dashboard.findViewById(R.id.pager);
        actionButton = (FloatingActionButton)dashboard.findViewById(R.id.action_button);

        // The adapter creates both fragments at once. Page 0 holds collections and page 1 players,
        // matching the indexes used by refreshTab, getTabListView and the add button.
        pagerAdapter = new TabsAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setPageTransformer(true, new ZoomFadePageTransformer());

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout)dashboard.findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        // The colorizer returns the same indicator colour and the same divider colour for every
        // position.
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int pos)
            {
                return ColorHelper.getColor(getResources(), R.color.tabstrip_indicator);
            }

            @Override
            public int getDividerColor(int pos)
            {
                return ColorHelper.getColor(getResources(), R.color.tabstrip_text);
            }
        });
        slidingTabLayout.setViewPager(pager);
        // Only scroll-state changes matter here; this listener completes the page switch started
        // by the RefreshEvent handler.
        slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Check whether we have a change at hand?
                if (pendingPlayerTab.get() && state == ViewPager.SCROLL_STATE_IDLE) {
                    if (pager.getCurrentItem() == 1) {
                        pendingPlayerTab.set(false);
                        // Posted plain rather than sticky, since the activity is registered while
                        // the user scrolls.
                        EventBus.getDefault().post(new RefreshEvent());
                    }
                }
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                performHapticFeedback(v);

                // Start a new collection or a new player, depending on current tab
                if (pager.getCurrentItem() == 0) {
                    startNewCollection();
                } else {
                    startNewPlayer();
                }
            }
        });
    }

    private void performHapticFeedback(View v)
    {
        // Haptic feedback is opt-in through a preference. FLAG_IGNORE_GLOBAL_SETTING makes it
        // vibrate even when the system haptic setting is off.
        if (repository.getPreferenceBoolean("repository_haptic_feedback", false)) {
            v.performHapticFeedback(
                    HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    private void initDrawer()
    {
        // drawerLayout must be set before onCreate uses it to post the delayed refresh.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) drawerLayout.findViewById(R.id.left_drawer);

        // Setup toggle to display hamburger icon with nice animation
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.menu_root, R.string.menu_root);

        drawerLayout.setStatusBarBackgroundColor(ColorHelper.getColor(getResources(), R.color.primary_dark));

        // NOTE: Don't show this on disabled advertisement.
        boolean visible = Utils.areAdsEnabled() &&
                !repository.getPreferenceBoolean("repository_last_premium_check", false);
        // The buy item is shown and enabled only when ads are enabled and the cached premium flag
        // is false. It is not updated here if the inventory check changes that flag later.
        MenuItem premium = navigationView.getMenu().findItem(R.id.navigation_item_buy_premium);
        premium.setVisible(visible);
        premium.setEnabled(visible);

		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				
				// Close drawer when item is tapped.
				drawerLayout.closeDrawer(navigationView);

                // Each item id runs its own action. The listener returns false, so the tapped item
                // is not shown as selected.
                switch (menuItem.getItemId()) {
                    case R.id.navigation_item_settings: {
                        Intent settingsIntent = new Intent(DuneMediaControllerActivity.this, SettingsActivity.class);
                        startActivityForResult(settingsIntent, ACTIVITY_RESULT_SETTINGS);
                        break;
                    }
                    case R.id.navigation_item_buy_premium: {
                        // A purchase needs both flags from the setup callback; otherwise a
                        // snackbar says which check failed.
                        if (billingSupported) {
                            if (billingReady) {
                                launchPurchase();
                            }
                            else {
                                EventBus.getDefault().post(new SnackbarMessage(R.string.message_inapp_billing_setup_not_finished));
                            }
                        } else {
                            EventBus.getDefault().post(new SnackbarMessage(R.string.message_billing_not_supported));
                        }
                        break;
                    }
                    case R.id.navigation_item_info: {
                        // Id 7 takes the generic dialog path of the IdBundleEvent handler. It is
                        // posted plain, so it appears only while the activity is registered.
                        EventBus.getDefault().post(new IdBundleEvent(7, null));
                        break;
                    }
                    default:
                        break;
                }

				return false;
			}
		});

		// This listener takes the toggle's place as drawer listener, so each callback is forwarded
		// to the toggle by hand to keep the icon animation.
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int state)
			{
				drawerToggle.onDrawerStateChanged(state);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset)
			{
				drawerToggle.onDrawerSlide(drawerView, slideOffset);
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				drawerToggle.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				// Only the navigation drawer counts. The RefreshEvent posted here continues the
				// tip chain with the default-player step.
				if (drawerView == navigationView) {
			        // Mark intro as shown.
			        repository.setPreferenceBoolean("repository_main_navigation_drawer_shown", true);

                    EventBus.getDefault().post(new RefreshEvent());
				}
				drawerToggle.onDrawerClosed(drawerView);
			}
		});
    }

    private void initAds()
    {
        // Only show advertisements on non-premium users.
        if (Utils.areAdsEnabled() &&
                !repository.getPreferenceBoolean("repository_last_premium_check", false)) {
            // The banner is created inside drawer_content at the bottom.
            ViewGroup content = (ViewGroup)findViewById(R.id.drawer_content);
            adView = Utils.createAdView(content, this, AdSize.SMART_BANNER, Utils.AdPosition.Bottom);
        }
        else {
            // Set to null explicitly so the lifecycle methods skip their ad calls.
            adView = null;
        }
    }

    private void initBilling()
    {
        // Billing is set up only when ads are enabled, the same condition that gates the ad view
        // and the buy item.
        if (Utils.areAdsEnabled()) {
            // Create helper
            Map<String, String> packages = new HashMap<String, String>();
            packages.put("com.google.play", "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            org.a.a.f.c.a_2 config = new org.a.a.f.c.a_2()
                    .b(2)
                    .a(0)
                    .a(packages);
            billingClient = new org.a.a.f(this, config.a());
            // When result.b() is false, billing is marked unsupported and a snackbar is posted.
            // Otherwise both flags are set and queryInventory runs at once, so it is only ever
            // called from here.
            billingClient.a(new org.a.a.a.b.d.b_2() {
                @Override
                public void a(org.a.a.a.b.e result)
                {
                    if (!result.b()) {
                        billingSupported = false;

                        if (Logger.isDebugEnabled()) {
                            Log.e("DuneMediaControllerAct", "InAppBilling setup failed");
                        }

                        EventBus.getDefault().post(new SnackbarMessage(R.string.message_billing_not_supported));
                    }
                    else {
                        billingSupported = true;
                        billingReady = true;

                        queryInventory();
                    }
                }
            });
        }
    }

    private void queryInventory()
    {
        // Check if we have inventory right away to determine
        // whether or not to show advertisings.
        billingClient.a(new org.a.a.a.b.d.c() {
            @Override
            public void a(org.a.a.a.b.e result, org.a.a.a.b.f inventory)
            {
                // When result.c() is true, a snackbar reports the failed check and the stored
                // premium flag stays unchanged.
                if (result.c()) {
                    // Some error occurred
                    EventBus.getDefault().post(new SnackbarMessage(R.string.message_inventory_check_failed));
                }
                else {
                    // enabled is true when inventory.a returns non-null for
                    // dunemediacontroller.version.2, the same product id that launchPurchase buys
                    // and checks.
                    boolean enabled = inventory.a("dunemediacontroller.version.2") != null;

                    if (Logger.isLoggable()) {
                        Log.i("DuneMediaControllerAct",
                                "User is " + (enabled ? "PREMIUM" : "NOT PREMIUM"));
                    }

                    // Compares the cached value with the new one before overwriting it. For
                    // example, cached false with enabled true counts as a change, so the user is
                    // told and ColorHelper.refresh runs; equal values lead only to the write.
                    boolean propagate = repository.getPreferenceBoolean("repository_last_premium_check", false) != enabled;

                    // Update repository with latest state
                    repository.setPreferenceBoolean("repository_last_premium_check", enabled);

                    // Probe for change, and change values if needed
                    if (propagate) {
                        EventBus.getDefault().post(new SnackbarMessage(R.string.message_purchased_state_changed));
                        ColorHelper.refresh(DuneMediaControllerActivity.this);
                    }
                }
            }
        });
    }

    private void launchPurchase()
    {
        // Passes this activity, the product id and RC_REQUEST. The callback stores the flag only
        // when result.b() is true and purchase.b() equals that same id.
        billingClient.a(this, "dunemediacontroller.version.2", RC_REQUEST, new org.a.a.a.b.d.a_2() {
            @Override
            public void a(org.a.a.a.b.e result, org.a.a.a.b.g purchase)
            {
                if (result.b()) {
                    // Premium purchased, store the new state.
                    if (purchase.b().equals("dunemediacontroller.version.2")) {
                        // Written directly, without the comparison used in queryInventory, and
                        // followed by the same ColorHelper.refresh.
                        repository.setPreferenceBoolean("repository_last_premium_check", true);
                        EventBus.getDefault().post(new SnackbarMessage(R.string.message_purchased));
                        ColorHelper.refresh(DuneMediaControllerActivity.this);
                    }
                }
            }
        });
    }

    private void saveCurrentPage()
    {
        if (pager != null) {
            // Kept as a preference, not as instance state, so the page survives process restarts.
            repository.setPreferenceInt("repository_last_configuration_page", pager.getCurrentItem());
        }
    }

    private void restoreCurrentPage()
    {
        if (pager != null) {
            // Defaults to page 0, the collections, when nothing has been saved.
            int startPage = repository.getPreferenceInt("repository_last_configuration_page", 0);
            pager.setCurrentItem(startPage);
        }
    }

    private class TabsAdapter extends FragmentPagerAdapter
    {
        /**
         * Fixed two-element array whose index order is the page order.
         */
        private final Fragment fragments[];

        public TabsAdapter(android.support.v4.app.FragmentManager fm)
        {
            super(fm);
            // Created once per adapter; getItem hands out these same instances rather than new
            // ones.
            fragments = new Fragment[] {
                CollectionListFragment.newInstance(null),
                PlayerSelectionFragment.newInstance(false, true, null)
            };
        }

        @Override
        public Fragment getItem(int pos)
        {
            Fragment fragment = null;
            // Positions other than 0 and 1 yield null; getCount keeps the pager within range.
            switch (pos) {
                case 0:
                    fragment = fragments[pos];
                    break;
                case 1:
                    fragment = fragments[pos];
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int pos)
        {
            // Titles follow the page order; any other position gets an empty title.
            switch (pos) {
                case 0:
                    return getString(R.string.tab_collection_indicator_collection);
                case 1:
                    return getString(R.string.tab_player_indicator_player);
            }
            return "";
        }

        public void refreshTab(int pos)
        {
            // Calls the page's own reload method; the undo actions use it after restoring deleted
            // entries. Other positions do nothing.
            switch (pos) {
                case 0:
                    ((CollectionListFragment)fragments[pos]).reloadCursor();
                    break;
                case 1:
                    ((PlayerSelectionFragment)fragments[pos]).reloadPlayers();
                    break;
            }
        }

        /**
         * Returns a list_item view found inside the page's list, or null when there is no list or
         * no row. The RefreshEvent handler uses it as the tooltip anchor.
         */
        public View getTabListView(int pos)
        {
            ListView lv = null;
            switch (pos) {
                case 0:
                    lv = ((CollectionListFragment)fragments[pos]).getListView();
                    break;
                case 1:
                    lv = ((PlayerSelectionFragment)fragments[pos]).getListView();
                    break;
            }
            if (lv != null) {
                return lv.findViewById(R.id.list_item);
            }
            return null;
        }
    }
}
