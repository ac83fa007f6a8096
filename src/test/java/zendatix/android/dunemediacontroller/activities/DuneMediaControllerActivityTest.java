/*
 * Drives the app's launcher activity under Robolectric and checks the main screen: start-up work,
 * the first-run tips, the collection and player tabs, the screens they open, routing of view
 * intents, the address and Wi-Fi dialogs, and the premium state. setUp resets the Repository and
 * EventBus singletons and marks the three tips as seen. Each test then seeds the repository and
 * starts the activity through start() or its own controller. tearDown destroys the last activity,
 * waits for a sticky ConnectEvent and closes the repository. The app works on its own threads, so
 * helpers poll with waitFor, which advances the main looper between checks.
 */
package zendatix.android.dunemediacontroller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import zendatix.android.dunemediacontroller.CrashHandler;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.cache.ImageCache;
import zendatix.android.dunemediacontroller.connection.MediaLocation;
import zendatix.android.dunemediacontroller.connection.MediaSource;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.ConnectEvent;
import zendatix.android.dunemediacontroller.fragments.CollectionListFragment;
import zendatix.android.dunemediacontroller.fragments.PlayerSelectionFragment;
import zendatix.android.dunemediacontroller.mediaserver.MediaServerService;

/** The main screen's jobs, from the launcher activity after DMCApplication.onCreate. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DuneMediaControllerActivityTest {
    /**
     * Purchase key passed to addPurchase, so the second half of the premium test starts with this
     * purchase on record.
     */
    private static final String PREMIUM = "dunemediacontroller.version.2";
    /**
     * Set anew in each setUp, since Robolectric gives each test its own application.
     */
    private Application app;
    /**
     * Fresh instance built after the static field is cleared; tests seed players, collections and
     * preferences through it before starting the activity.
     */
    private Repository repository;
    /**
     * Main-screen controller started last; start() overwrites it, so a test that starts twice
     * destroys the first activity itself, and tearDown handles only this one.
     */
    private ActivityController<DuneMediaControllerActivity> controller;

    @Before
    public void setUp() {
        // The app's singletons outlive the application of an earlier test: clear them, then let the app start.
        ReflectionHelpers.setStaticField(Repository.class, "instance", null);
        // A fresh bus: the old one's main-thread poster may wait for a message that the looper reset dropped.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        app = RuntimeEnvironment.getApplication();
        repository = Repository.getInstance();
        // Builds keys such as "repository_welcome_shown" and sets them true, so most tests reach
        // the plain main screen; the first-run test sets the same three keys back to false.
        for (String tip : new String[] {"welcome", "main_navigation_drawer", "main_set_default_player"})
            repository.setPreferenceBoolean("repository_" + tip + "_shown", true);
    }

    @After
    public void tearDown() {
        // The destroyed check skips activities a test has already destroyed.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        // Waits until a ConnectEvent is held as sticky, so the repository is not closed before
        // that posting has happened.
        waitFor(() -> EventBus.getDefault().getStickyEvent(ConnectEvent.class) != null);
        repository.close();
        // The purchases set is static and outlives the test; clearing it keeps the purchase added
        // in the premium test out of later tests.
        ReflectionHelpers.<Set<?>>getStaticField(org.a.a.f.class, "purchases").clear();
    }

    /**
     * Polls done for up to 20 seconds. Each round advances the main looper's clock by 50 ms,
     * running posted and delayed messages, then sleeps 5 ms so background threads can post more. A
     * condition that is already true returns without idling; otherwise the assert fails with
     * "timed out" once the deadline passes.
     */
    private void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * The intent the home screen would send; tests also compare its component with what tapping a
     * local player starts.
     */
    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * setup() runs create, start, postCreate, resume and visible; keeping the controller is what
     * lets list(), shows() and tearDown find the activity.
     */
    private DuneMediaControllerActivity start(Intent intent) {
        controller = Robolectric.buildActivity(DuneMediaControllerActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Makes the connectivity shadow report Wi-Fi as connected or disconnected; with it off,
     * tapping a Dune player shows the Wi-Fi dialog instead of opening the controller.
     */
    private void wifi(boolean on) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    /**
     * Returns the stored id, which the lists report as item id and which row() and tap() match on.
     */
    private long player(String name, MediaLocation.SourceType type, String path) {
        return repository.savePlayer(new MediaLocation(name, type, path));
    }

    private ListView list(int tab) {
        // The tag is built from the pager id and the position, for example ":0" for the first
        // page.
        Object f = controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        // Tab 0 holds collections; any other number is cast to the players' fragment type.
        return tab == 0 ? ((CollectionListFragment) f).getListView() : ((PlayerSelectionFragment) f).getListView();
    }

    private int rows(ListView list) {
        // Footers are not data rows, so a list holding only a footer counts 0.
        return list.getCount() - list.getFooterViewsCount();
    }

    /**
     * Asks the adapter for a fresh view at the first matching position instead of reading a
     * laid-out child, so it also works for rows that are not on screen; an unknown id fails the
     * test.
     */
    private View row(ListView list, long id) {
        for (int p = 0; p < rows(list); p++)
            if (list.getItemIdAtPosition(p) == id) return list.getAdapter().getView(p, null, list);
        throw new AssertionError("no row " + id);
    }

    /**
     * Clicks at every position with this id, so the list's OnItemClickListener gets the click a
     * user tap would give.
     */
    private void tap(ListView list, long id) {
        View row = row(list, id);
        for (int p = 0; p < rows(list); p++)
            if (list.getItemIdAtPosition(p) == id) list.performItemClick(row, p, id);
    }

    /**
     * Depth first; a TextView yields only its own text, and a view that is neither a TextView nor
     * a ViewGroup yields an empty list.
     */
    private static List<String> texts(View view) {
        if (view instanceof TextView) return Collections.singletonList(((TextView) view).getText().toString());
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private boolean shows(String text) {
        // Exact match on a whole text anywhere in the window, for example a snackbar message.
        return texts(controller.get().getWindow().getDecorView()).contains(text);
    }

    /** The activity started last; the record of earlier ones is dropped. */
    private Intent next() {
        // Waits because the activity may start the next screen from a posted message or from
        // another thread.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        shadowOf(app).clearNextStartedActivities();
        return started;
    }

    /** The screen the main screen started runs in front of it (finishing, or picking a menu item), then the main screen comes back. */
    private void visit(Intent intent, boolean forResult, int menuItem) throws Exception {
        // The main screen goes to the background first, as when another activity covers it.
        controller.pause().stop();
        // The class comes from the intent's component, so the same helper runs any screen the main
        // screen started.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // A menuItem of 0 means a plain finish; any other value is a menu id whose action must
        // finish the screen, as menu_delete does.
        if (menuItem == 0) screen.get().finish();
        else shadowOf(screen.get()).clickMenuItem(menuItem);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Only for screens started for result: hands back the screen's result code, with null
        // data, so onActivityResult can run before the main screen resumes.
        if (forResult) shadowOf(controller.get()).receiveResult(intent, shadowOf(screen.get()).getResultCode(), null);
        controller.restart().resume();
    }

    @Test
    public void start() {
        // The application's onCreate has already run when setUp fetched the app, so its crash
        // handler, SMB timeout and media server start are checked before any activity exists.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertEquals("7000", jcifs.Config.getProperty("jcifs.smb.client.soTimeout"));
        assertEquals(MediaServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Built step by step instead of with setup(), so the action button can be checked between
        // create and start.
        controller = Robolectric.buildActivity(DuneMediaControllerActivity.class, launcher()).create();
        DuneMediaControllerActivity activity = controller.get();
        View fab = activity.findViewById(R.id.action_button);
        assertEquals(View.INVISIBLE, fab.getVisibility());
        controller.start().postCreate(null).resume().visible();
        // The button turns visible only after start and resume, and possibly later on the looper,
        // hence the wait.
        waitFor(() -> fab.getVisibility() == View.VISIBLE);
        assertTrue(ImageCache.getInstance().isDiskCacheOpen());
        // Exactly two pages, matching the two tab titles checked next.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(texts(activity.findViewById(R.id.sliding_tabs)).containsAll(List.of("Collections", "Players")));
        assertEquals(app.getString(R.string.app_name), activity.getSupportActionBar().getTitle().toString());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void firstRunShowsTutorialThenDrawerThenDefaultPlayerTip() throws Exception {
        // All three tips unset, so the full first-run sequence runs: tutorial, then drawer, then
        // the default-player tooltip.
        for (String tip : new String[] {"welcome", "main_navigation_drawer", "main_set_default_player"})
            repository.setPreferenceBoolean("repository_" + tip + "_shown", false);
        player("Dune", MediaLocation.SourceType.DUNE, "127.0.0.1");
        DuneMediaControllerActivity activity = start(launcher());
        // The tutorial is started for result with request code 2, and no tooltip shows while it is
        // open.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult tutorial = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, tutorial.requestCode);
        assertNull(shadowOf(app).getLatestPopupWindow());

        controller.pause().stop();
        ActivityController<TutorialsActivity> tc = Robolectric.buildActivity(TutorialsActivity.class, tutorial.intent).setup();
        ViewPager pages = tc.get().findViewById(R.id.pager);
        // Four pages, and the title follows the page: index 3 reads "Tutorial 4/4".
        assertEquals(4, pages.getAdapter().getCount());
        assertEquals("Tutorial 1/4", tc.get().getTitle().toString());
        pages.setCurrentItem(3);
        assertEquals("Tutorial 4/4", tc.get().getTitle().toString());
        // One back press for each of the four pages, after which the tutorial is finishing.
        for (int i = 0; i < 4; i++) tc.get().onBackPressed();
        assertTrue(tc.get().isFinishing());
        tc.pause().stop().destroy();
        // Delivering the tutorial's result is what lets the main screen record the welcome as
        // shown and move on to the drawer.
        shadowOf(activity).receiveResult(tutorial.intent, shadowOf(tc.get()).getResultCode(), null);
        controller.restart().resume();

        assertTrue(repository.getPreferenceBoolean("repository_welcome_shown", false));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer slides in and out frame by frame (computeScroll, as drawing does).
        waitFor(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); });
        // Back closes the open drawer; once it has closed, the drawer tip is recorded and the
        // default-player tooltip follows.
        activity.onBackPressed();
        waitFor(() -> { drawer.computeScroll(); return repository.getPreferenceBoolean("repository_main_navigation_drawer_shown", false); });
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        assertEquals(List.of(app.getString(R.string.tooltip_set_default_player)), texts(tip.getContentView()).subList(0, 1));
        // The tooltip appears with the pager switched to the players tab, index 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // Dismissing the popup is what records the third tip as shown.
        tip.dismiss();
        assertTrue(repository.getPreferenceBoolean("repository_main_set_default_player_shown", false));
    }

    @Test
    public void tabsListAndOpenCollectionsAndPlayers() {
        long films = repository.saveCollection(new MediaSource("Films", MediaSource.SourceType.NETWORK));
        long dune = player("Dune", MediaLocation.SourceType.DUNE, "127.0.0.1");
        // A local player whose path is this app's own package, so tapping it starts this app.
        long local = player("Self", MediaLocation.SourceType.LOCAL, app.getPackageName());
        // Wi-Fi must be on, or tapping the Dune player would show the Wi-Fi dialog instead of the
        // controller.
        wifi(true);
        start(launcher());
        // The lists fill asynchronously: one collection row and two player rows.
        waitFor(() -> rows(list(0)) == 1 && rows(list(1)) == 2);
        assertTrue(texts(list(1)).containsAll(List.of("Dune", "127.0.0.1", "Self")));

        // A collection tap opens CollectionViewerActivity, and a Dune player tap opens
        // ControllerActivity, each carrying the entry as a parcelable extra.
        tap(list(0), films);
        Intent viewer = next();
        assertEquals(CollectionViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(films, ((MediaSource) viewer.getParcelableExtra("args_configuration")).getId());
        // A collection or player in an intent holds no file descriptor, which the platform would refuse.
        assertFalse(viewer.hasFileDescriptors());
        tap(list(1), dune);
        Intent control = next();
        assertEquals(ControllerActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(dune, ((MediaLocation) control.getParcelableExtra("args_player_configuration")).getId());
        assertFalse(control.hasFileDescriptors());
        tap(list(1), local);
        // Tapping the local player starts the launcher activity of the package stored as its path,
        // here this app.
        assertEquals(launcher().getComponent(), next().getComponent());

        ListView players = list(1);
        // A long press stores this player's id under repository_default_player_id and confirms it
        // in a snackbar.
        players.getOnItemLongClickListener().onItemLongClick(players, row(players, dune), 0, dune);
        assertEquals(dune, repository.getPreferenceLong("repository_default_player_id", -1));
        waitFor(() -> shows("Dune is the default player."));
        // Each row's settings icon opens its editor with args_configuration: PlayerActivity for
        // players, CollectionActivity for collections.
        row(list(1), dune).findViewById(R.id.settings).performClick();
        Intent editPlayer = next();
        assertEquals(PlayerActivity.class.getName(), editPlayer.getComponent().getClassName());
        assertEquals(dune, ((MediaLocation) editPlayer.getParcelableExtra("args_configuration")).getId());
        row(list(0), films).findViewById(R.id.settings).performClick();
        Intent editCollection = next();
        assertEquals(CollectionActivity.class.getName(), editCollection.getComponent().getClassName());
        assertEquals(films, ((MediaSource) editCollection.getParcelableExtra("args_configuration")).getId());
    }

    @Test
    public void newEntriesRefreshTheListsAndDeletesCanBeUndone() throws Exception {
        DuneMediaControllerActivity activity = start(launcher());
        View fab = activity.findViewById(R.id.action_button);
        waitFor(() -> fab.getVisibility() == View.VISIBLE);
        // Tab 0 adds a collection and tab 1 a player, each through the action button while that
        // tab is current.
        for (int tab = 0; tab < 2; tab++) {
            ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
            fab.performClick();
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals((tab == 0 ? CollectionActivity.class : PlayerActivity.class).getName(), started.intent.getComponent().getClassName());
            // The request codes differ by tab: 4 for a new collection, 5 for a new player.
            assertEquals(4 + tab, started.requestCode);
            // The editor finishes as it is and returns its result; the list then gains one row
            // named "New".
            visit(started.intent, true, 0);
            // Effectively final copy of tab for the lambdas below.
            final int t = tab;
            waitFor(() -> rows(list(t)) == 1 && texts(list(t)).contains("New"));

            // a rotation keeps the activity and its tabs (the manifest declares the change)
            RuntimeEnvironment.setQualifiers(tab == 0 ? "+land" : "+port");
            // The activity object stays the same across the change, since the variable activity is
            // reused afterwards, and list(tab) finds the fragments again.
            controller.configurationChange();
            row(list(tab), list(tab).getItemIdAtPosition(0)).findViewById(R.id.settings).performClick();
            // Delete in the editor's menu finishes it; back on the main screen the row is gone and
            // a "New deleted" snackbar shows.
            visit(next(), false, R.id.menu_delete);
            waitFor(() -> rows(list(t)) == 0 && shows("New deleted"));
            // The snackbar's action undoes the delete, bringing the count back to one.
            activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
            waitFor(() -> rows(list(t)) == 1);
        }
    }

    @Test
    public void drawerItemsOpenSettingsInfoAndPremium() {
        DuneMediaControllerActivity activity = start(launcher());
        NavigationView navigation = activity.findViewById(R.id.left_drawer);
        navigation.getMenu().performIdentifierAction(R.id.navigation_item_settings, 0);
        // Settings is started for result with request code 1; next() then reads the same start
        // from the application's record.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());

        navigation.getMenu().performIdentifierAction(R.id.navigation_item_info, 0);
        // Info opens a dialog whose message ends with the version text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertTrue(info.getText().toString(), info.getText().toString().endsWith("Version 1.0"));

        // The billing stand-in answers unpaid: the purchase flow fails and nothing changes.
        navigation.getMenu().performIdentifierAction(R.id.navigation_item_buy_premium, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // getPreferenceBoolean defaults to true here, so false proves the check was written as
        // unpaid.
        assertFalse(repository.getPreferenceBoolean("repository_last_premium_check", true));
        assertFalse(shows(app.getString(R.string.message_purchased)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void coldStartResumesTheLastViewerOrPlayer() {
        long films = repository.saveCollection(new MediaSource("Films", MediaSource.SourceType.NETWORK));
        long dune = player("Dune", MediaLocation.SourceType.DUNE, "127.0.0.1");
        wifi(true);
        // Type 0 with a collection id makes a launcher start reopen that collection's viewer at
        // once.
        repository.setPreferenceInt("repository_last_configuration_type", 0);
        repository.setPreferenceLong("repository_last_configuration_id", films);
        start(launcher());
        Intent viewer = next();
        assertEquals(CollectionViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(films, ((MediaSource) viewer.getParcelableExtra("args_configuration")).getId());
        // Destroyed before the second start, because start() replaces controller and tearDown
        // destroys only the last.
        controller.pause().stop().destroy();

        // Type 1 with a player id reopens the controller for that player.
        repository.setPreferenceInt("repository_last_configuration_type", 1);
        repository.setPreferenceLong("repository_last_configuration_id", dune);
        start(launcher());
        Intent control = next();
        assertEquals(ControllerActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(dune, ((MediaLocation) control.getParcelableExtra("args_player_configuration")).getId());
    }

    @Test
    public void viewIntentGoesToTheOnlyDunePlayerOrAsksWhichOne() {
        long dune = player("Dune", MediaLocation.SourceType.DUNE, "127.0.0.1");
        player("Self", MediaLocation.SourceType.LOCAL, app.getPackageName());
        wifi(true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/smb/nas/films/movie.mkv"))
                .setClass(app, DuneMediaControllerActivity.class);
        DuneMediaControllerActivity activity = start(view);
        // With a single Dune player the controller is started for result at once; the local player
        // is not offered.
        IntentForResult control = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ControllerActivity.class.getName(), control.intent.getComponent().getClassName());
        assertEquals(List.of("smb://nas/films/movie.mkv"), control.intent.getStringArrayListExtra("args_media_urls"));
        assertEquals(dune, ((MediaLocation) control.intent.getParcelableExtra("args_player_configuration")).getId());
        // An OK result from the controller finishes the main screen.
        shadowOf(activity).receiveResult(control.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // With two Dune players the screen instead shows a player list, tagged
        // FRAGMENT_DIALOG_4_ID, holding both; the chosen one receives the same URL.
        long second = player("Dune 2", MediaLocation.SourceType.DUNE, "127.0.0.2");
        activity = start(view);
        PlayerSelectionFragment choice = (PlayerSelectionFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_DIALOG_4_ID");
        waitFor(() -> rows(choice.getListView()) == 2);
        tap(choice.getListView(), second);
        control = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(second, ((MediaLocation) control.intent.getParcelableExtra("args_player_configuration")).getId());
        assertEquals(List.of("smb://nas/films/movie.mkv"), control.intent.getStringArrayListExtra("args_media_urls"));
    }

    @Test
    public void dialogsForAPlayerWithoutAddressAndForWifiOff() {
        // A Dune player with an empty address, which must be filled in before use.
        long empty = player("Empty", MediaLocation.SourceType.DUNE, "");
        wifi(false);
        // A view intent goes to the only Dune player, which asks for its address first.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/smb/nas/films/movie.mkv")).setClass(app, DuneMediaControllerActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button opens the editor for the player without an address.
        assertEquals(empty, ((MediaLocation) next().getParcelableExtra("args_configuration")).getId());
        controller.pause().stop().destroy();
        // Forgets earlier dialogs, so the waits below see only dialogs of the new activity.
        ShadowDialog.reset();

        // A second player with an address, to reach the Wi-Fi check rather than the address
        // dialog.
        long dune = player("Dune", MediaLocation.SourceType.DUNE, "127.0.0.1");
        start(launcher());
        waitFor(() -> rows(list(1)) == 2);
        tap(list(1), empty);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent edit = next();
        assertEquals(PlayerActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(empty, ((MediaLocation) edit.getParcelableExtra("args_configuration")).getId());

        tap(list(1), dune);
        // Checks both isShowing and the message, because the latest dialog may still be the
        // address dialog the click above closed.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.dialog_message_wifi_disabled)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, next().getAction());
    }

    @Test
    public void nonDebuggableBuildRunsBillingAndShowsTheAdUntilPremium() {
        // The test build is not flagged debuggable, which is the case where billing runs and an ad
        // is placed.
        assertEquals(0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        DuneMediaControllerActivity activity = start(launcher());
        // The first start finds no purchase: the check is stored false, an AdView is the last
        // child of drawer_content and the buy item stays visible.
        waitFor(() -> !repository.getPreferenceBoolean("repository_last_premium_check", true));
        ViewGroup content = activity.findViewById(R.id.drawer_content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof AdView);
        assertTrue(((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu().findItem(R.id.navigation_item_buy_premium).isVisible());
        controller.pause().stop().destroy();

        // With the purchase on record, the next start stores the check as true and announces the
        // changed state.
        org.a.a.f.addPurchase(PREMIUM);
        start(launcher());
        waitFor(() -> repository.getPreferenceBoolean("repository_last_premium_check", false));
        waitFor(() -> shows(app.getString(R.string.message_purchased_state_changed)));
        controller.pause().stop().destroy();
        // A third start, now premium, adds no AdView and hides the buy item.
        activity = start(launcher());
        content = activity.findViewById(R.id.drawer_content);
        for (int i = 0; i < content.getChildCount(); i++) assertFalse(content.getChildAt(i) instanceof AdView);
        assertFalse(((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu().findItem(R.id.navigation_item_buy_premium).isVisible());
    }
}
