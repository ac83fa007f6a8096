package zendatix.android.dunemediacontroller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import zendatix.android.dunemediacontroller.activities.DuneMediaControllerActivity;
import zendatix.android.dunemediacontroller.connection.MediaLocation;
import zendatix.android.dunemediacontroller.connection.Repository;
import zendatix.android.dunemediacontroller.stub.DunePlayerStandIn;

/**
 * The README's start command (not part of the test suite):
 * mvn -B test -Dtest=StartApp -Dstart.picture=target/main-screen.png
 * Starts the app at its launcher activity under Robolectric, with the Dune player stand-in on 127.0.0.1 as
 * its player, and saves a picture of the main screen (players tab) as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        DunePlayerStandIn device = new DunePlayerStandIn(0);
        device.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Repository repository = Repository.getInstance();
            repository.savePlayer(new MediaLocation("Dune player stand-in", MediaLocation.SourceType.DUNE, "127.0.0.1:" + device.getPort()));
            // The player and this preference are both stored before the activity is built, so they
            // are already saved when it starts.
            repository.setPreferenceInt("repository_last_configuration_page", 1);
            // Using the package's launch intent starts the activity as the launcher would; setup
            // takes it through create, start, resume and visible.
            DuneMediaControllerActivity activity = Robolectric.buildActivity(DuneMediaControllerActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
            View fab = activity.findViewById(R.id.action_button);
            // Each pass idles the main looper to run posted work, then sleeps 20 ms. The loop
            // stops once the button is visible or after 20 seconds; past the deadline the picture
            // is taken anyway, without failing.
            for (long end = System.currentTimeMillis() + 20000; fab.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; Thread.sleep(20))
                shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            // The bitmap matches the decor view's laid-out size; with the w360dp-h640dp-xhdpi
            // qualifiers (density 2) that comes to about 720 by 1280 pixels.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // NATIVE graphics mode makes draw rasterize real pixels into the bitmap.
            screen.draw(new Canvas(picture));
            File file = new File(System.getProperty("start.picture", "target/main-screen.png"));
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen saved to " + file.getAbsolutePath());
            // The only check is that something was written.
            assertTrue(file.length() > 0);
        } finally {
            device.stop();
        }
    }
}
