package zendatix.android.dunemediacontroller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import de.greenrobot.event.EventBus;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.SambaServer;
import zendatix.android.dunemediacontroller.connection.MediaLocation;
import zendatix.android.dunemediacontroller.connection.MediaSource;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.ConnectEvent;
import zendatix.android.dunemediacontroller.fragments.PlayerSelectionFragment;
import zendatix.android.dunemediacontroller.mediaserver.FileServer;
import zendatix.android.dunemediacontroller.stub.DunePlayerStandIn;
import zendatix.android.dunemediacontroller.viewpager.ViewPager;
import zendatix.android.dunemediacontroller.views.ArrayAdapterSearchView;
import zendatix.android.dunemediacontroller.views.CellGridLayout;
import zendatix.android.dunemediacontroller.views.IconLabelView;

/**
 * The collection viewer as the main screen's collection tab starts it, on folders the test writes: a root of
 * 2x1 icons (Films, Music on page 0, Series on page 1) whose Series holds two media items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CollectionViewerActivityTest {
    /**
     * A fresh temporary directory per test, holding the dune_folder.txt tree.
     */
    private File root;
    /**
     * Null whenever no viewer is open, which close relies on.
     */
    private ActivityController<CollectionViewerActivity> controller;
    private CollectionViewerActivity activity;
    /**
     * Looked up again after every start, since each start builds a new activity.
     */
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        // The app's singletons outlive the application of an earlier test: cleared before the (lazy) app starts, so
        // its onCreate opens the only repository (a second one would race it to create the same database). So is the
        // bus: an event that a worker queued for the main thread as the last test ended left its main-thread poster
        // waiting for a message that Robolectric's looper reset dropped, and no worker's result reached a later test.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(Repository.class, "instance", null);
        // Passing the application both starts the lazy app and creates the repository, after the
        // statics above are cleared.
        Repository.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        setWifi(true);
        root = Files.createTempDirectory("collection").toFile();
        writeTree(root);
    }

    @After
    public void tearDown() throws Exception {
        close();
        await(() -> EventBus.getDefault().getStickyEvent(ConnectEvent.class) != null);
        // Stale sticky events are removed so none carry over into the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static void writeTree(File root) throws Exception {
        // Two columns by one row makes the three folders fill two pages, and bg.png is named as
        // the background. Each folder lists two items whose media_url is relative to that folder.
        write(root, "num_cols = 2\nnum_rows = 1\nuse_icon_view = yes\nbackground_path = bg.png\nsystem_files = *.*\n", "bg.png");
        for (String name : new String[]{"Films", "Music", "Series"}) {
            write(new File(root, name), "caption = " + name + "\nicon_path = icon.png\nuse_icon_view = yes\nsystem_files = *.*\n"
                    + "item.1.caption = One\nitem.1.media_url = one.mkv\nitem.2.caption = Two\nitem.2.media_url = two.mkv\n",
                    "icon.png", "one.mkv", "two.mkv");
        }
    }

    private static void write(File dir, String config, String... files) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, "dune_folder.txt").toPath(), config.getBytes(StandardCharsets.UTF_8));
        for (String file : files) {
            // PNGs are real 16 by 16 images so that bitmap decoding succeeds; every other file is
            // just 16 zero bytes.
            if (file.endsWith(".png")) {
                ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", new File(dir, file));
            } else {
                Files.write(new File(dir, file).toPath(), new byte[16]);
            }
        }
    }

    private static void setWifi(boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The last argument is the connected flag, so false makes wifi report disconnected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** Starts the viewer with the extras DuneMediaControllerActivity.startCollectionViewer gives it. */
    private void start(MediaSource collection, MediaLocation player) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionViewerActivity.class);
        if (player != null) {
            intent.putExtra("args_player_configuration", player);
        }
        intent.putExtra("args_configuration", collection);
        // setup brings the viewer to resumed and visible; the pager is fetched from this new
        // activity.
        controller = Robolectric.buildActivity(CollectionViewerActivity.class, intent).setup();
        activity = controller.get();
        pager = activity.findViewById(R.id.view_pager);
    }

    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked before the condition; each pass sleeps 50 ms, then idles the
        // looper. The loop does not fail by itself: the final assert evaluates the condition once
        // more, so one that turns true at the very end still passes.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the pager shows the given page with these captions. */
    private void awaitPage(int page, String... captions) throws InterruptedException {
        // Both the index and the exact ordered captions must match, e.g. awaitPage(1, "Series")
        // needs item 1 to be current and to hold exactly one cell.
        await(() -> pager.getCurrentItem() == page && Arrays.asList(captions).equals(captions(page)));
    }

    private List<String> captions(int page) {
        List<String> captions = new ArrayList<>();
        // Stops at the first missing cell; cell is looked up twice for each index.
        for (int i = 0; cell(page, i) != null; i++) {
            // The cell's second child is read as its caption.
            captions.add(((TextView) cell(page, i).getChildAt(1)).getText().toString());
        }
        return captions;
    }

    private IconLabelView cell(int page, int index) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Pages are CellGridLayouts tagged with their Integer index; a page that is not among
            // the pager's children gives null.
            if (child instanceof CellGridLayout && Integer.valueOf(page).equals(child.getTag())) {
                return (IconLabelView) ((CellGridLayout) child).getChildAt(index);
            }
        }
        return null;
    }

    private boolean iconLoaded(int page, int index) {
        IconLabelView cell = cell(page, index);
        // Any other drawable, or a BitmapDrawable without a bitmap, counts as not loaded.
        return cell != null && cell.getIcon().getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cell.getIcon().getDrawable()).getBitmap() != null;
    }

    private String indicator() {
        TextView indicator = activity.findViewById(R.id.view_pagertitle);
        // Null while the indicator is hidden; otherwise text such as "2/2", counted from one.
        return indicator.getVisibility() == View.VISIBLE ? indicator.getText().toString() : null;
    }

    private static Dialog awaitDialog() throws InterruptedException {
        // The latest dialog must also be showing, not merely created.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String media(String name) throws Exception {
        // Canonical because the expected args_media_urls are compared with these strings exactly.
        return new File(root, "Series/" + name).getCanonicalPath();
    }

    @Test
    public void opensBrowsesAndKeepsTheTrail() throws Exception {
        // The collection asks for landscape (its default) and loads nothing before it is current.
        RuntimeEnvironment.setQualifiers("port");
        start(new MediaSource(root.getPath() + "/"), null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Half a second plus an idle gives any loading time to happen; the adapter must still be
        // empty.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getAdapter().getCount());
        close();
        RuntimeEnvironment.setQualifiers("land");
        start(new MediaSource(root.getPath() + "/"), null);
        awaitPage(0, "Films", "Music");
        assertEquals(2, pager.getAdapter().getCount());
        await(() -> iconLoaded(0, 0) && iconLoaded(0, 1));
        await(() -> pager.getBackground() instanceof BitmapDrawable);
        // Measured freely, a page is as high as its grid: one row of two cells.
        View grid = (View) cell(0, 0).getParent();
        grid.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(cell(0, 0).getLayoutParams().height, grid.getMeasuredHeight());

        // Jumps to page 1 without a smooth scroll.
        pager.setCurrentItem(1, false);
        awaitPage(1, "Series");
        cell(1, 0).performClick();
        awaitPage(0, "One", "Two");
        // The first back returns to the root on page 1, where Series was; the second one, at the
        // root, finishes the viewer.
        activity.onBackPressed();
        awaitPage(1, "Series");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        close();

        // The trail is saved on pause and restored by the next start of the same collection.
        start(new MediaSource(root.getPath() + "/"), null);
        awaitPage(0, "Films", "Music");
        // Music is the second cell on page 0; its items are also One and Two.
        cell(0, 1).performClick();
        awaitPage(0, "One", "Two");
        close();
        start(new MediaSource(root.getPath() + "/"), null);
        // The reopened viewer lands in Music's items straight away.
        awaitPage(0, "One", "Two");
        // The drawer's root item.
        ((NavigationView) activity.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.navigation_item_root, 0);
        awaitPage(0, "Films", "Music");
    }

    /** Drags across the middle of the pager by dx, dy. */
    private void swipe(float dx, float dy) {
        // Ten moves, 10 ms apart, then the up at 110 ms; e.g. swipe(-W/2, 0) on a pager W pixels
        // wide goes from the centre to its left edge in steps of W/20.
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void pagesBySwipeAndSlider() throws Exception {
        MediaSource collection = new MediaSource(root.getPath() + "/");
        // Vertical direction: the horizontal swipe below leaves page 0, and the upward one
        // (negative dy) turns to page 1.
        collection.setDirection(MediaSource.ViewDirection.VERTICAL);
        start(collection, null);
        awaitPage(0, "Films", "Music");
        swipe(-pager.getWidth() / 2f, 0);
        assertEquals(0, pager.getCurrentItem());
        swipe(0, -pager.getHeight() / 2f);
        awaitPage(1, "Series");
        assertEquals("2/2", indicator());
        close();

        // Horizontal again; the trail reopens page 2.
        start(new MediaSource(root.getPath() + "/"), null);
        // Page index 1, the second page, is where the last viewer was left.
        awaitPage(1, "Series");
        swipe(pager.getWidth() / 2f, 0);
        awaitPage(0, "Films", "Music");
        assertEquals("1/2", indicator());
        ((SeekBar) activity.findViewById(R.id.view_pagerslider)).setProgress(1);
        awaitPage(1, "Series");
        assertEquals("2/2", indicator());
    }

    @Test
    public void searchTurnsToTheCaptionsPage() throws Exception {
        start(new MediaSource(root.getPath() + "/"), null);
        awaitPage(0, "Films", "Music");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Waits until the toolbar menu holds the search item before its view is used.
        await(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        ArrayAdapterSearchView search = (ArrayAdapterSearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The upper-case partial query still turns to Series' page; true submits it.
        search.setQuery("SERI", true);
        awaitPage(1, "Series");
    }

    @Test
    public void playsOnTheDunePlayerOrAsksForOne() throws Exception {
        DunePlayerStandIn device = new DunePlayerStandIn(0);
        device.start();
        try {
            start(new MediaSource(root.getPath() + "/"), null);
            awaitPage(0, "Films", "Music");
            pager.setCurrentItem(1, false);
            awaitPage(1, "Series");
            cell(1, 0).performClick();
            awaitPage(0, "One", "Two");
            cell(0, 1).performClick();
            // With no player extra, tapping a media item shows a PlayerSelectionFragment as a
            // dialog and starts no activity.
            await(() -> playerChoice() != null);
            assertNull(shadowOf(activity).getNextStartedActivity());
            close();

            Repository repository = Repository.getInstance();
            // savePlayer returns the new row's id, used to load the player and to check the extra
            // below.
            long id = repository.savePlayer(new MediaLocation("Dune", MediaLocation.SourceType.DUNE, "127.0.0.1:" + device.getPort()));
            start(new MediaSource(root.getPath() + "/"), repository.getPlayer(id));
            awaitPage(0, "One", "Two");
            cell(0, 1).performClick();
            Intent controller = shadowOf(activity).getNextStartedActivity();
            assertEquals(ControllerActivity.class.getName(), controller.getComponent().getClassName());
            // Every item of the folder is passed, in order, with the index of the tapped one: Two
            // is index 1.
            assertEquals(Arrays.asList(media("one.mkv"), media("two.mkv")), controller.getStringArrayListExtra("args_media_urls"));
            assertEquals(1, controller.getIntExtra("args_media_url_index", -1));
            assertEquals(id, controller.<MediaLocation>getParcelableExtra("args_player_configuration").getId());

            // The right drawer lists the players; a tap there plays with that one.
            ListView players = activity.findViewById(R.id.drawer_player_container).findViewById(android.R.id.list);
            // Waits until more than one row is listed before tapping.
            await(() -> players.getCount() > 1);
            players.performItemClick(null, 0, players.getItemIdAtPosition(0));
            controller = shadowOf(activity).getNextStartedActivity();
            assertEquals(ControllerActivity.class.getName(), controller.getComponent().getClassName());
            assertEquals("127.0.0.1:" + device.getPort(), controller.<MediaLocation>getParcelableExtra("args_player_configuration").getPath());
        } finally {
            device.stop();
        }
    }

    private PlayerSelectionFragment playerChoice() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only a fragment shown as a dialog counts; one placed in a layout has getShowsDialog
            // false.
            if (fragment instanceof PlayerSelectionFragment && ((PlayerSelectionFragment) fragment).getShowsDialog()) {
                return (PlayerSelectionFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void browsesASambaShareAndPlaysOnALocalApp() throws Exception {
        SambaServer server = new SambaServer();
        try {
            // The same tree as on disk, written inside the share's coll folder.
            writeTree(new File(server.share, "coll"));
            String rootUrl = "smb://127.0.0.1:" + server.port + "/share/coll/";
            // The package need not exist, since Robolectric only records the started intent.
            long id = Repository.getInstance().savePlayer(new MediaLocation("Video", MediaLocation.SourceType.LOCAL, "org.example.video"));
            start(new MediaSource(rootUrl), Repository.getInstance().getPlayer(id));
            awaitPage(0, "Films", "Music");
            await(() -> iconLoaded(0, 0));
            cell(0, 0).performClick();
            awaitPage(0, "One", "Two");
            cell(0, 1).performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("org.example.video", view.getPackage());
            assertEquals(FileServer.buildUrl(rootUrl + "Films/two.mkv", "127.0.0.1"), view.getDataString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void reportsAnUnreadableFolderAndSambaWithoutWifi() throws Exception {
        start(new MediaSource(new File(root, "gone").getPath() + "/"), null);
        // A folder that does not exist ends in a dialog whose message names its path.
        assertTrue(message(awaitDialog()).contains(new File(root, "gone").getPath()));
        close();

        setWifi(false);
        // Port 1 is never reached: with wifi off, the viewer shows the wifi-disabled dialog and
        // its nothing-to-display layout.
        start(new MediaSource("smb://127.0.0.1:1/share/coll/"), null);
        assertEquals(activity.getString(R.string.dialog_message_wifi_disabled), message(awaitDialog()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_nothing_to_display).getVisibility());
    }
}
