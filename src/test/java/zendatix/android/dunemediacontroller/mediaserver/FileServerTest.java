/*
 * Checks that MediaServerService, started by the application, lets FileServer serve a file from an
 * SMB share over HTTP. The test writes a file into a SambaServer share, turns its smb URL into an
 * HTTP URL with FileServer.buildUrl, and reads it back with HttpURLConnection. The finally block
 * stops the share and the service and closes the Repository whether or not the checks pass.
 */
package zendatix.android.dunemediacontroller.mediaserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static zendatix.android.dunemediacontroller.activities.CollectionActivityTest.waitFor;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import de.greenrobot.event.EventBus;
import zendatix.android.dunemediacontroller.SambaServer;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.events.ConnectEvent;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileServerTest {
    /** DMCApplication starts the service; the file on the loopback share comes over HTTP, a missing one is 404. */
    @Test
    public void servesSmbFilesOverHttp() throws Exception {
        // Clearing the Repository singleton makes later getInstance calls build a fresh one
        // instead of reusing state from an earlier test.
        ReflectionHelpers.setStaticField(Repository.class, "instance", null);
        // With LazyApplication ON, the application is created on this first access. The service
        // start it requests is then the next recorded service intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaServerService.class.getName(), started.getComponent().getClassName());
        // Only create() runs on the service, using the intent the application sent.
        ServiceController<MediaServerService> service = Robolectric.buildService(MediaServerService.class, started).create();
        SambaServer samba = new SambaServer();
        try {
            byte[] bytes = "movie bytes".getBytes("UTF-8");
            // The space in the file name has to survive both buildUrl and the HTTP request.
            Files.write(samba.share.toPath().resolve("a movie.mkv"), bytes);

            HttpURLConnection ok = open(FileServer.buildUrl(samba.url("share/a movie.mkv"), "127.0.0.1"));
            // getResponseCode is what sends the request.
            assertEquals(200, ok.getResponseCode());
            try (InputStream in = ok.getInputStream()) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
            assertEquals(404, open(FileServer.buildUrl(samba.url("share/missing.mkv"), "127.0.0.1")).getResponseCode());
        } finally {
            samba.stop();
            service.destroy();
            // The Repository is closed only after a ConnectEvent has been posted sticky on the
            // default bus.
            waitFor(() -> EventBus.getDefault().getStickyEvent(ConnectEvent.class) != null);
            Repository.getInstance().close();
        }
    }

    /**
     * openConnection does not contact the server. The request goes out on the first
     * getResponseCode or getInputStream.
     */
    private static HttpURLConnection open(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
