/*
 * Checks PlayerActivity, the player editor, together with the main screen and a DunePlayerStandIn
 * server: saving on pause, the answers of the test menu, delete with undo, and the scan of
 * installed apps and Wi-Fi subnet hosts. Every activity is built through start(), which records
 * its controller so tearDown can destroy those still alive. next() and back() move between
 * activities in the lifecycle order the platform uses. The app works on its own threads, so
 * await() alternates sleeping and idling the main looper until a condition holds.
 */
package zendatix.android.dunemediacontroller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import de.greenrobot.event.EventBus;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.connection.MediaLocation;
import zendatix.android.dunemediacontroller.connection.MediaLocation.SourceType;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.ConnectEvent;
import zendatix.android.dunemediacontroller.events.DisconnectEvent;
import zendatix.android.dunemediacontroller.stub.DunePlayerStandIn;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlayerActivityTest {
    /**
     * Every controller built by start(), in order; tearDown destroys those a test left alive.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private Context app;
    /**
     * Set only by the tests that need a server; tearDown stops it when set.
     */
    private DunePlayerStandIn device;

    @Before
    public void setUp() {
        // The app's singletons outlive Robolectric's application of the previous test: the app starts afresh here.
        ReflectionHelpers.setStaticField(Repository.class, "instance", null);
        // A fresh bus: the old one's main-thread poster may wait for a message that the looper reset dropped.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Runs only after the activities are gone: waits for the sticky ConnectEvent before the
        // repository is closed.
        await(() -> EventBus.getDefault().getStickyEvent(ConnectEvent.class) != null);
        Repository.getInstance().close();
        if (device != null) {
            device.stop();
        }
    }

    @Test
    public void addedAndEditedPlayerIsSavedOnPauseAndListedOnMainScreen() throws Exception {
        ActivityController<DuneMediaControllerActivity> main = mainScreen();
        View pager = main.get().findViewById(R.id.pager);
        // mainScreen has selected the players tab, so the action button opens a blank
        // PlayerActivity.
        main.get().findViewById(R.id.action_button).performClick();
        ActivityController<PlayerActivity> c = next(main, PlayerActivity.class);
        edit(c.get(), "Living room", SourceType.LOCAL, "org.example.player");
        // back() pauses the editor, and the player is saved then.
        back(c, main);
        await(() -> texts(pager).contains("Living room"));
        // Exactly one player is stored, with the type chosen in the form.
        long[] ids = Repository.getInstance().getPlayerIds(false);
        assertEquals(1, ids.length);
        assertEquals(SourceType.LOCAL, Repository.getInstance().getPlayer(ids[0]).getType());

        // Editing the same player from its settings icon replaces its name and type rather than
        // adding one: one id remains.
        settings(pager, "Living room");
        c = next(main, PlayerActivity.class);
        edit(c.get(), "Kitchen", SourceType.DUNE, "127.0.0.1");
        back(c, main);
        await(() -> texts(pager).contains("Kitchen") && !texts(pager).contains("Living room"));
        assertEquals(1, Repository.getInstance().getPlayerIds(true).length);
    }

    @Test
    public void testReportsTheStateOfThePlayer() throws Exception {
        device = new DunePlayerStandIn(0);
        device.start();
        int closed;
        // Opens a server socket and closes it at once, leaving a local port with nothing
        // listening, used for the unreachable case.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Wi-Fi on, so the test menu checks the device instead of asking for Wi-Fi.
        setWifi(true);
        PlayerActivity a = open(new MediaLocation(1, "Dune", SourceType.DUNE, "127.0.0.1:" + device.getPort())).get();
        // Each change to the server's versions or to the form gives its own answer. A status
        // version of 2 gives missing capabilities. A plugin version of 3 gives missing playlist
        // capability. The closed port gives unreachable, and an unknown package gives local player
        // missing.
        assertEquals(a.getString(R.string.dialog_message_no_problems_found), test(a));
        device.setProtocolVersions(2, DunePlayerStandIn.PLUGIN_VERSION);
        assertEquals(a.getString(R.string.player_message_missing_capabilities, "Dune"), test(a));
        device.setProtocolVersions(DunePlayerStandIn.STATUS_VERSION, 3);
        assertEquals(a.getString(R.string.player_message_missing_playlist_capability, "Dune"), test(a));
        edit(a, "Dune", SourceType.DUNE, "127.0.0.1:" + closed);
        assertEquals(a.getString(R.string.error_device_unreachable, "Dune"), test(a));
        edit(a, "Dune", SourceType.LOCAL, "org.example.missing");
        assertEquals(a.getString(R.string.error_device_local_player_missing), test(a));

        // With Wi-Fi off the answer is a dialog instead, whose positive button opens the Wi-Fi
        // settings.
        setWifi(false);
        edit(a, "Dune", SourceType.DUNE, "127.0.0.1:" + device.getPort());
        shadowOf(a).clickMenuItem(R.id.menu_test);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.dialog_message_wifi_disabled), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void deletedPlayerComesBackWithUndoOnMainScreen() throws Exception {
        // Saved before the main screen starts, so the list shows it once loaded.
        Repository.getInstance().savePlayer(new MediaLocation("Bedroom", SourceType.DUNE, "127.0.0.1"));
        ActivityController<DuneMediaControllerActivity> main = mainScreen();
        View pager = main.get().findViewById(R.id.pager);
        View decor = main.get().getWindow().getDecorView();
        await(() -> texts(pager).contains("Bedroom"));
        settings(pager, "Bedroom");
        ActivityController<PlayerActivity> c = next(main, PlayerActivity.class);
        shadowOf(c.get()).clickMenuItem(R.id.menu_delete);
        // Delete finishes the editor at once; the snackbar shows only after going back.
        assertTrue(c.get().isFinishing());
        back(c, main);
        await(() -> texts(decor).contains(main.get().getString(R.string.snackbar_player_deleted, "Bedroom")) && !texts(pager).contains("Bedroom"));
        // The snackbar's Undo brings the player's row back.
        find(decor, main.get().getString(R.string.snackbar_undo)).performClick();
        await(() -> texts(pager).contains("Bedroom"));
    }

    @Test
    public void scanListsInstalledAppsAndDunePlayersOfTheWifiSubnet() throws Exception {
        device = new DunePlayerStandIn(80);
        device.start();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.Play");
        // An installed activity with a VIEW filter for http video, which the scan lists under its
        // package name.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Synchronized because probes can run on several threads; the TreeSet's string order fixes
        // the text compared later.
        Set<String> probed = Collections.synchronizedSet(new TreeSet<>());
        ProxySelector proxies = ProxySelector.getDefault();
        // Connections ask the default selector for a proxy, so each host the scan contacts is
        // recorded here, then reached directly.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                try {
                    probed.add(InetAddress.getByName(uri.getHost()).getHostAddress());
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // A new Dune player with no address; opening it starts PlayerScanActivity, taken from
            // the shadow.
            ActivityController<PlayerActivity> c = open(new MediaLocation("New", SourceType.DUNE, ""));
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            // Only paused, so the editor can resume after the scan picks a player.
            c.pause();
            PlayerScanActivity scan = start(PlayerScanActivity.class, next).get();
            ListView list = scan.findViewById(android.R.id.list);
            // Two rows, the app and the Dune player; the sticky DisconnectEvent marks the end of
            // the scan.
            await(() -> list.getChildCount() == 2 && EventBus.getDefault().getStickyEvent(DisconnectEvent.class) != null);
            assertTrue(texts(list).contains("org.example.viewer"));
            // Removed so that the wait after the rescan sees a new event.
            EventBus.getDefault().removeStickyEvent(DisconnectEvent.class);
            shadowOf(scan).clickMenuItem(R.id.menu_scan);
            await(() -> EventBus.getDefault().getStickyEvent(DisconnectEvent.class) != null);
            // Two scans, so two status requests reach the server.
            assertEquals(2, Collections.frequency(device.getReceived(), "cmd=status"));
            assertEquals("[127.0.0.0, 127.0.0.1, 127.0.0.2]", probed.toString());

            // Row order is not fixed: takes the position that does not show the app.
            int dune = texts(list.getChildAt(0)).contains("org.example.viewer") ? 1 : 0;
            List<String> row = texts(list.getChildAt(dune));
            // Choosing the player finishes the scan; the resumed editor takes the row's first two
            // texts as name and host.
            list.performItemClick(list.getChildAt(dune), dune, dune);
            assertTrue(scan.isFinishing());
            c.resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(row.get(0), ((EditText) c.get().findViewById(R.id.player_configuration_name)).getText().toString());
            assertEquals(row.get(1), ((EditText) c.get().findViewById(R.id.player_configuration_host_name)).getText().toString());
        } finally {
            // The selector is global to the JVM, so it is restored even when an assertion fails.
            ProxySelector.setDefault(proxies);
        }
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Recorded before setup, so tearDown still reaches it if setup throws.
        started.add(controller);
        return controller.setup();
    }

    /** The user goes on to the activity that the given one started. */
    private <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        from.pause().stop();
        return start(type, intent);
    }

    /** The user goes back from the first activity to the second. */
    private static void back(ActivityController<?> from, ActivityController<?> to) {
        // Platform order: the leaving activity pauses, the other resumes, then the first stops and
        // is destroyed.
        from.pause();
        to.restart().resume();
        from.stop().destroy();
    }

    /** Taps the settings icon of the named player on the main screen's player tab. */
    private static void settings(View pager, String name) {
        ((View) find(pager, name).getParent().getParent()).findViewById(R.id.settings).performClick();
    }

    /** Starts PlayerActivity as the main screen does for a player. */
    private ActivityController<PlayerActivity> open(MediaLocation player) {
        // The player goes in as the parcelable extra args_configuration.
        return start(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("args_configuration", player));
    }

    private ActivityController<DuneMediaControllerActivity> mainScreen() throws InterruptedException {
        // Skips the tutorial, so no screen is started over the main screen.
        Repository.getInstance().setPreferenceBoolean("repository_welcome_shown", true);
        ActivityController<DuneMediaControllerActivity> main = start(DuneMediaControllerActivity.class, null);
        View fab = main.get().findViewById(R.id.action_button);
        // Waits until the action button shows before switching to the players tab.
        await(() -> fab.getVisibility() == View.VISIBLE);
        ((android.support.v4.view.ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void edit(PlayerActivity a, String name, SourceType type, String host) {
        ((EditText) a.findViewById(R.id.player_configuration_name)).setText(name);
        ((Spinner) a.findViewById(R.id.player_configuration_type)).setSelection(type.ordinal());
        // Idled between type and host, so work set off by the new type runs first and the host
        // text is written last.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.player_configuration_host_name)).setText(host);
    }

    /** Taps menu_test and returns the message of the snackbar or dialog that answers. */
    private static String test(PlayerActivity a) throws InterruptedException {
        // Kept so that a dialog shown before the tap is not taken as the answer.
        Dialog before = ShadowDialog.getLatestDialog();
        View content = a.findViewById(android.R.id.content);
        shadowOf(a).clickMenuItem(R.id.menu_test);
        String[] found = new String[1];
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView snack = content.findViewById(android.support.design.R.id.snackbar_text);
            // A new dialog wins over a snackbar; a dialog is dismissed once read, and a snackbar's
            // layout, two levels above its text, is removed so the next call cannot read it again.
            if (d != before && d != null && d.isShowing()) {
                found[0] = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
                d.dismiss();
            } else if (snack != null) {
                found[0] = snack.getText().toString();
                ((ViewGroup) content).removeView((View) snack.getParent().getParent());
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** Runs the main looper until the app's own threads have brought the condition about. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds, then the assert below fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth first, each TextView before its children; subclasses such as EditText count too.
     */
    private static List<TextView> views(View view) {
        List<TextView> views = new ArrayList<>();
        if (view instanceof TextView) {
            views.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    private static List<String> texts(View view) {
        return views(view).stream().map(v -> v.getText().toString()).collect(Collectors.toList());
    }

    private static View find(View view, String text) {
        // First view whose whole text equals the string; get() throws when none matches.
        return views(view).stream().filter(v -> text.contentEquals(v.getText())).findFirst().get();
    }
}
