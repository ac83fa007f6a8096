package zendatix.android.dunemediacontroller.mediaserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Runs the FileServer on loopback while the app runs, for the player apps on this device.
 */
public class MediaServerService extends Service {
    private final FileServer server = new FileServer("127.0.0.1");

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            server.start();
        } catch (IOException e) {
            Log.e("MediaServerService", "The file server did not start", e);
        }
    }

    @Override
    public void onDestroy() {
        server.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
