package zendatix.android.dunemediacontroller.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static zendatix.android.dunemediacontroller.activities.CollectionActivityTest.find;
import static zendatix.android.dunemediacontroller.activities.CollectionActivityTest.waitFor;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Semaphore;

import de.greenrobot.event.EventBus;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.SambaServer;
import zendatix.android.dunemediacontroller.activities.CollectionScanActivity;
import zendatix.android.dunemediacontroller.connection.MediaSource;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.ConnectEvent;
import zendatix.android.dunemediacontroller.events.SourceInfoRequest;
import zendatix.android.dunemediacontroller.files.DuneFile;
import zendatix.android.dunemediacontroller.files.NetworkFile;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FolderScannerTest {
    /** Fills in the credentials dialog 8 that is showing and taps OK. */
    private static void logIn(Dialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.userinfo_username)).setText(SambaServer.USER);
        ((EditText) dialog.findViewById(R.id.userinfo_password)).setText(password);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Scans a share on a host from a pool thread, as the network scan does. */
    private static Thread scan(Object scanner, String url) throws Exception {
        NetworkFile root = new NetworkFile(url);
        Thread thread = new Thread(() -> ReflectionHelpers.callInstanceMethod(scanner, "scanFolder",
                ClassParameter.from(DuneFile.class, root), ClassParameter.from(int.class, 0)));
        thread.start();
        return thread;
    }

    /**
     * During a scan, a password-protected share's SourceRequest leads to dialog 8 until the credentials are right;
     * they serve every folder on that share, and a share of the same name on another host is asked for anew.
     */
    @Test
    public void asksForCredentialsUntilTheyAreRight() throws Exception {
        ReflectionHelpers.setStaticField(Repository.class, "instance", null);
        // A fresh bus: the old one's main-thread poster may wait for a message that the looper reset dropped.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        Context app = RuntimeEnvironment.getApplication();
        SambaServer samba = new SambaServer();
        new File(samba.secure, "films").mkdir();
        Files.write(new File(samba.secure, "films/dune_folder.txt").toPath(), "use_icon_view = yes\n".getBytes());
        // The volume scan stops at a dune_folder.txt that is a FIFO, so the scan runs until the test writes to it.
        File fifo = new File(Environment.getExternalStorageDirectory(), "slow/dune_folder.txt");
        fifo.getParentFile().mkdirs();
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<CollectionScanActivity> scan = Robolectric.buildActivity(CollectionScanActivity.class, new Intent(app, CollectionScanActivity.class)).setup();
        try {
            waitFor(() -> EventBus.getDefault().hasSubscriberForEvent(SourceInfoRequest.class));
            Object scanner = ReflectionHelpers.getField(scan.get().getSupportFragmentManager().findFragmentById(R.id.scan_list), "scanTask");
            List<MediaSource> found = ReflectionHelpers.getField(scanner, "foundFolders");
            Semaphore resultsAvailable = ReflectionHelpers.getField(scanner, "resultsAvailable");

            // Two folders of one share resolve at once: one asks, the other waits for its answer.
            Thread first = scan(scanner, "smb://127.0.0.1:" + samba.port + "/secure/");
            Thread second = scan(scanner, "smb://127.0.0.1:" + samba.port + "/secure/");
            waitFor(() -> ShadowDialog.getLatestDialog() != null && resultsAvailable.getQueueLength() == 2);
            Dialog dialog = ShadowDialog.getLatestDialog();
            logIn(dialog, "wrong");
            waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
            Dialog again = ShadowDialog.getLatestDialog();
            assertNotNull(find(again.getWindow().getDecorView(), "Incorrect user name or password."));
            logIn(again, SambaServer.PASSWORD);
            waitFor(() -> !first.isAlive() && !second.isAlive());
            // The credentials reach the share's folders, so its icon-view folder is found.
            assertEquals("smb://127.0.0.1:" + samba.port + "/secure/films/", found.get(0).getUrl());

            // The same share name on another host is asked for again.
            Thread other = scan(scanner, "smb://127.0.0.2:" + samba.port + "/secure/");
            waitFor(() -> ShadowDialog.getLatestDialog() != again);
            logIn(ShadowDialog.getLatestDialog(), SambaServer.PASSWORD);
            waitFor(() -> !other.isAlive());
        } finally {
            new RandomAccessFile(fifo, "rw").close();
            scan.pause().stop().destroy();
            samba.stop();
            waitFor(() -> EventBus.getDefault().getStickyEvent(ConnectEvent.class) != null);
            Repository.getInstance().close();
        }
    }
}
