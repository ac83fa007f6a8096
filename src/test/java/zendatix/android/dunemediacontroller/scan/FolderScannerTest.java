package zendatix.android.dunemediacontroller.scan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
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

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Map;

import de.greenrobot.event.EventBus;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.SambaServer;
import zendatix.android.dunemediacontroller.activities.CollectionScanActivity;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.ConnectEvent;
import zendatix.android.dunemediacontroller.events.SourceInfoRequest;
import zendatix.android.dunemediacontroller.events.SourceRequest;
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

    /** During a scan, a password-protected share's SourceRequest leads to dialog 8 until the credentials are right. */
    @Test
    public void asksForCredentialsUntilTheyAreRight() throws Exception {
        ReflectionHelpers.setStaticField(Repository.class, "instance", null);
        // A fresh bus: the old one's main-thread poster may wait for a message that the looper reset dropped.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        Context app = RuntimeEnvironment.getApplication();
        SambaServer samba = new SambaServer();
        // The volume scan stops at a dune_folder.txt that is a FIFO, so the scan runs until the test writes to it.
        File fifo = new File(Environment.getExternalStorageDirectory(), "slow/dune_folder.txt");
        fifo.getParentFile().mkdirs();
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<CollectionScanActivity> scan = Robolectric.buildActivity(CollectionScanActivity.class, new Intent(app, CollectionScanActivity.class)).setup();
        try {
            waitFor(() -> EventBus.getDefault().hasSubscriberForEvent(SourceInfoRequest.class));
            Object scanner = ReflectionHelpers.getField(scan.get().getSupportFragmentManager().findFragmentById(R.id.scan_list), "scanTask");
            Map<String, ?> resolved = ReflectionHelpers.getField(scanner, "resolvedFiles");

            EventBus.getDefault().post(new SourceRequest(new NetworkFile("smb://127.0.0.1:" + samba.port + "/secure/")));
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog first = ShadowDialog.getLatestDialog();
            logIn(first, "wrong");
            waitFor(() -> ShadowDialog.getLatestDialog() != first);
            Dialog again = ShadowDialog.getLatestDialog();
            assertNotNull(find(again.getWindow().getDecorView(), "Incorrect user name or password."));
            assertFalse(resolved.containsKey("secure"));
            logIn(again, SambaServer.PASSWORD);
            waitFor(() -> resolved.containsKey("secure"));
        } finally {
            new RandomAccessFile(fifo, "rw").close();
            scan.pause().stop().destroy();
            samba.stop();
            waitFor(() -> EventBus.getDefault().getStickyEvent(ConnectEvent.class) != null);
            Repository.getInstance().close();
        }
    }
}
