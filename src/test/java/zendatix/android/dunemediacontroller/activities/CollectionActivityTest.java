/*
 * Robolectric tests of the collection editor and scan screens, driven through activity
 * controllers. Each test resets the Repository singleton and the EventBus and then starts the lazy
 * application. Activities are opened through open, so tearDown can destroy any still alive before
 * it waits for a sticky ConnectEvent and closes the repository. waitFor polls while idling the
 * main looper, find locates a view by its exact text, and started takes the intent an activity
 * launched for the next screen. The tests cover saving the form on pause, the menu_test check
 * against a local folder and a live samba share, delete with undo from the main screen, and the
 * folder scan across a permission refusal and a rotation.
 */
package zendatix.android.dunemediacontroller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.SambaServer;
import zendatix.android.dunemediacontroller.connection.MediaSource;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.ConnectEvent;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CollectionActivityTest {
    /**
     * Written as dune_folder.txt into folders the tests expect to be recognized; getBytes uses the
     * platform charset, which for this ASCII text gives the same bytes.
     */
    private static final byte[] ICON_VIEW = "use_icon_view = yes\n".getBytes();
    /**
     * Every controller open creates, in order, so tearDown can close those a test left alive.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The app starts afresh: its singletons outlive the application of an earlier test. */
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(Repository.class, "instance", null);
        // A fresh bus: the old one's main-thread poster may wait for a message that the looper reset dropped.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // With LazyApplication ON, this call creates the application only now, after both statics
        // are cleared, so its startup finds no old singletons.
        RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Activities already destroyed during the test are skipped; only live ones are taken
        // through pause, stop and destroy.
        for (ActivityController<?> controller : opened)
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        // The repository is closed only once a sticky ConnectEvent is on the bus; waitFor fails
        // the test if none appears within 20 seconds.
        waitFor(() -> EventBus.getDefault().getStickyEvent(ConnectEvent.class) != null);
        Repository.getInstance().close();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible, so the returned
        // controller holds a resumed activity.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Waits, idling the main looper, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked first, so one that already holds returns without idling.
        // Otherwise the 20 second deadline is asserted, the looper idled, and 50 ms slept before
        // the next check. An exception thrown by the condition propagates.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first view at or below root that shows the text, or null. */
    public static TextView find(View root, String text) {
        // Depth-first and pre-order, with children in index order, so the first match in that
        // order wins; the match is exact, including case.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The next activity of that class that the activity started. */
    private static Intent started(Activity from, Class<?> type) {
        Intent intent;
        while (!type.getName().equals((intent = shadowOf(from).getNextStartedActivity()).getComponent().getClassName()));
        return intent;
    }

    /** The id of the one saved collection of that name. */
    private static long idOf(String name) {
        // -1 means no row matched. The assert on each match fails the test if two rows share the
        // title.
        long id = -1;
        try (Cursor rows = Repository.getInstance().getCollectionSummaries()) {
            while (rows.moveToNext())
                if (name.equals(rows.getString(rows.getColumnIndex("title")))) {
                    assertEquals(-1, id);
                    id = rows.getLong(rows.getColumnIndex("_id"));
                }
        }
        return id;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
    }

    @Test
    public void configureNewCollection() throws Exception {
        ActivityController<DuneMediaControllerActivity> main = open(DuneMediaControllerActivity.class, null);
        // The click's intent is taken by started and opened as the editor.
        main.get().findViewById(R.id.action_button).performClick();
        ActivityController<CollectionActivity> edit = open(CollectionActivity.class, started(main.get(), CollectionActivity.class));
        // a new collection opens the scan screen at once
        started(edit.get(), CollectionScanActivity.class);

        Activity a = edit.get();
        type(a, R.id.collection_configuration_name, "Films 12");
        type(a, R.id.collection_configuration_server, "nas");
        type(a, R.id.collection_configuration_share, "media");
        type(a, R.id.collection_configuration_directory, "films");
        ((CheckBox) a.findViewById(R.id.collection_configuration_anonymous)).setChecked(false);
        type(a, R.id.collection_configuration_domain, "WG");
        type(a, R.id.collection_configuration_username, "dmc");
        type(a, R.id.collection_configuration_password, "pw");
        select(a, R.id.collection_configuration_orientation, 1);
        select(a, R.id.collection_configuration_icon_layout, 0);
        select(a, R.id.collection_configuration_background_layout, 2);
        select(a, R.id.collection_configuration_slide_direction, 1);
        EditText magnification = a.findViewById(R.id.collection_configuration_magnification);
        EditText zoom = a.findViewById(R.id.collection_configuration_zoom);
        magnification.setText("3.01");
        zoom.setText("101");
        // The errors appear as soon as the text changes, before any save, and clear once valid
        // values are typed.
        assertEquals(a.getString(R.string.error_magnification), magnification.getError().toString());
        assertEquals(a.getString(R.string.error_zoom), zoom.getError().toString());
        magnification.setText("2.5");
        zoom.setText("40");
        assertNull(magnification.getError());
        assertNull(zoom.getError());
        // Posted work is run first; the editor's values are then stored on pause, which the reads
        // below confirm.
        shadowOf(Looper.getMainLooper()).idle();
        edit.pause();

        MediaSource saved = Repository.getInstance().getCollection(idOf("Films 12"));
        assertEquals("smb://WG;dmc:pw@nas/media/films/", saved.getUrl());
        // Spinner positions map to the saved enums: orientation 1 gives PORTRAIT, icon layout 0
        // gives BEST_FIT, background 2 gives NONE and slide direction 1 gives VERTICAL.
        assertEquals(MediaSource.ScreenOrientation.PORTRAIT, saved.getOrientation());
        assertEquals(MediaSource.SizingMode.BEST_FIT, saved.getSizing());
        assertEquals(MediaSource.ScaleMode.NONE, saved.getScaleMode());
        assertEquals(MediaSource.ViewDirection.VERTICAL, saved.getDirection());
        assertEquals(2.5f, saved.getScale(), 0);
        assertEquals(40, saved.getZoom());

        // a local folder, saved into the same row on the next pause
        edit.resume();
        // Type position 1 is a local folder; the saved URL becomes the folder with a slash
        // appended.
        select(a, R.id.collection_configuration_type, 1);
        type(a, R.id.collection_configuration_folder, "/sdcard/films");
        // renamed after its folder
        type(a, R.id.collection_configuration_name, "films");
        shadowOf(Looper.getMainLooper()).idle();
        edit.pause();
        // idOf finds the renamed row and asserts there is only one "films", so the second pause
        // updated the first row rather than adding one.
        assertEquals("/sdcard/films/", Repository.getInstance().getCollection(idOf("films")).getUrl());
        // Pausing and resuming the main screen makes it show the renamed collection in its pager.
        main.pause().resume();
        waitFor(() -> find(main.get().findViewById(R.id.pager), "films") != null);
    }

    /** Opens the collection as the main screen does, taps menu_test and returns the snackbar text or the dialog message it ends in. */
    private String check(MediaSource source) throws Exception {
        // The collection travels in the args_configuration extra, as the main screen passes it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionActivity.class).putExtra("args_configuration", source);
        CollectionActivity activity = open(CollectionActivity.class, intent).get();
        // Remembered so that a dialog shown by this check can be told from an earlier one by
        // identity.
        Dialog before = ShadowDialog.getLatestDialog();
        String ok = activity.getString(R.string.dialog_message_no_problems_found);
        shadowOf(activity).clickMenuItem(R.id.menu_test);
        waitFor(() -> find(activity.getWindow().getDecorView(), ok) != null || ShadowDialog.getLatestDialog() != before);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If no new dialog appeared, the wait ended on the success text, so that text is returned.
        return dialog == before ? ok : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void testLocalFolder() throws Exception {
        File folder = Files.createTempDirectory("films").toFile();
        // The collection URL is the folder with a slash added, while the expected message names
        // the folder without it.
        MediaSource source = new MediaSource(folder.getPath() + "/");
        assertEquals("No dune_folder.txt in " + folder.getPath() + ".", check(source));
        Files.write(new File(folder, "dune_folder.txt").toPath(), ICON_VIEW);
        assertEquals("No problems found.", check(source));
    }

    @Test
    public void testSambaShare() throws Exception {
        // Robolectric's connectivity shadow is set to report connected wifi before any smb check
        // runs.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SambaServer samba = new SambaServer();
        try {
            new File(samba.share, "films").mkdir();
            Files.write(new File(samba.share, "films/dune_folder.txt").toPath(), ICON_VIEW);
            // The port must be in the URL because smbd listens on a non-standard one.
            String server = "smb://127.0.0.1:" + samba.port + "/";
            assertEquals("No problems found.", check(new MediaSource(server + "share/films/")));
            // The share exists under a different case; the check reports that case mismatch.
            assertEquals("The share SHARE does not exist (check upper and lower case).", check(new MediaSource(server + "SHARE/films/")));
            // jcifs reports a missing share as an error, shown after the share's name
            assertEquals("nothing\n\nThe network name cannot be found.", check(new MediaSource(server + "nothing/films/")));
            // the case check lists the parent with the collection's own credentials
            new File(samba.secure, "private").mkdir();
            // USER and PASSWORD are the account SambaServer registers, and secure admits only that
            // user.
            String secure = "smb://" + SambaServer.USER + ":" + SambaServer.PASSWORD + "@127.0.0.1:" + samba.port + "/secure/";
            assertEquals("The directory PRIVATE does not exist (check upper and lower case).", check(new MediaSource(secure + "PRIVATE/")));
        } finally {
            samba.stop();
        }
    }

    @Test
    public void deleteAndUndo() throws Exception {
        // Saved before the main screen opens, so it is among the listed collections.
        Repository.getInstance().saveCollection(new MediaSource("Cartoons 12", MediaSource.SourceType.LOCAL));
        ActivityController<DuneMediaControllerActivity> main = open(DuneMediaControllerActivity.class, null);
        View tab = main.get().findViewById(R.id.pager);
        waitFor(() -> find(tab, "Cartoons 12") != null);
        ((View) find(tab, "Cartoons 12").getParent().getParent()).findViewById(R.id.settings).performClick();
        // Paused as it would be while the editor is in front.
        main.pause();
        CollectionActivity edit = open(CollectionActivity.class, started(main.get(), CollectionActivity.class)).get();
        // Deleting finishes the editor; the main screen, once resumed, drops the row and shows an
        // Undo snackbar whose tap brings the row back.
        shadowOf(edit).clickMenuItem(R.id.menu_delete);
        assertTrue(edit.isFinishing());

        main.resume();
        waitFor(() -> find(tab, "Cartoons 12") == null && find(main.get().getWindow().getDecorView(), "Undo") != null);
        find(main.get().getWindow().getDecorView(), "Undo").performClick();
        waitFor(() -> find(tab, "Cartoons 12") != null);
    }

    @Test
    public void scanForCollections() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Cartoons");
        folder.mkdirs();
        Files.write(new File(folder, "dune_folder.txt").toPath(), ICON_VIEW);
        // A network collection; the editor opens the scan screen at once, which started confirms.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionActivity.class).putExtra("args_configuration", new MediaSource("New", MediaSource.SourceType.NETWORK));
        ActivityController<CollectionActivity> edit = open(CollectionActivity.class, intent);
        ActivityController<CollectionScanActivity> scan = open(CollectionScanActivity.class, started(edit.get(), CollectionScanActivity.class));
        edit.pause();

        // refused: only the SD card scan is skipped
        assertEquals(6, shadowOf(scan.get()).getLastRequestedPermission().requestCode);
        // The result is delivered by hand with request code 6, the code the scan screen asked
        // with, because Robolectric shows no permission dialog.
        scan.get().onRequestPermissionsResult(6, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> find(scan.get().getWindow().getDecorView(), "Skipping the SD card scan.") != null);

        // granted: a new scan lists the folder, and a tap copies it into the collection being edited
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With the permission now granted, menu_scan starts a fresh scan.
        shadowOf(scan.get()).clickMenuItem(R.id.menu_scan);
        waitFor(() -> find(scan.get().findViewById(android.R.id.list), "Cartoons") != null);

        // a rescan goes on across a rotation: it waits to open Slow's dune_folder.txt (a FIFO), then finds Slow/Later
        File fifo = new File(folder.getParentFile(), "Slow/dune_folder.txt");
        // Later is a subfolder of Slow with its own dune_folder.txt.
        new File(fifo.getParentFile(), "Later").mkdirs();
        Files.write(new File(fifo.getParentFile(), "Later/dune_folder.txt").toPath(), ICON_VIEW);
        // mkfifo makes Slow's dune_folder.txt a named pipe, so opening it for reading blocks until
        // a writer opens it, which holds the scan.
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        shadowOf(scan.get()).clickMenuItem(R.id.menu_scan);
        // Waits until some thread's stack shows FileInputStream.open, meaning a reader is blocked
        // on the pipe.
        waitFor(() -> Thread.getAllStackTraces().values().stream().anyMatch(t -> Arrays.toString(t).contains("FileInputStream.open")));
        try {
            scan.recreate();
        } catch (EventBusException again) {
            // Robolectric's recreate runs onPostResume once more after resume has run it
        }
        // The recreated activity is made visible so its list is laid out and its rows can be
        // tapped.
        scan.visible();
        // Opening the pipe for writing and closing it releases the blocked reader, which then sees
        // end of file.
        new FileOutputStream(fifo).close();
        ListView list = scan.get().findViewById(android.R.id.list);
        waitFor(() -> find(list, "Later") != null);
        // The asserts below show that position 0 is the Cartoons row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(scan.get().isFinishing());
        edit.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(folder.getPath(), ((EditText) edit.get().findViewById(R.id.collection_configuration_folder)).getText().toString());
        assertEquals("Cartoons", ((EditText) edit.get().findViewById(R.id.collection_configuration_name)).getText().toString());
        // Type position 1, the local folder, replaces the network type the collection started
        // with.
        assertEquals(1, ((Spinner) edit.get().findViewById(R.id.collection_configuration_type)).getSelectedItemPosition());
    }
}
