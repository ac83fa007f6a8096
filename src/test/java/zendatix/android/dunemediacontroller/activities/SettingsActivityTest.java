/*
 * Follows a settings round trip. ControllerActivity opens SettingsActivity from its drawer, the
 * settings screen is edited and closed, and the controller is then brought back to check that the
 * new values took effect. The controller is paused and stopped before the settings activity runs,
 * and restarted only after that activity is destroyed, in the order a switch between the two
 * activities gives.
 */
package zendatix.android.dunemediacontroller.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jakewharton.disklrucache.DiskLruCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.cache.ImageCache;
import zendatix.android.dunemediacontroller.connection.MediaLocation;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** Settings opened from the remote control's drawer are saved on pause and read back by the remote control. */
	@Test
	public void savedSettingsReachTheRemoteControlAndTheImageCache() throws Exception {
		// The extra hands the controller a location of the TEST source type to open.
		Intent start = new Intent().putExtra("args_player_configuration", new MediaLocation("test", MediaLocation.SourceType.TEST, ""));
		ActivityController<ControllerActivity> controller = Robolectric.buildActivity(ControllerActivity.class, start).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The touchpad view is absent at first, so finding it later shows that the saved setting
		// was applied.
		assertNull(controller.get().findViewById(R.id.view_touchpad));
		((NavigationView) controller.get().findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.navigation_item_settings, 0);
		// The drawer item starts settings for a result. The recorded intent is reused below to
		// build the settings activity.
		ShadowActivity.IntentForResult opened = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), opened.intent.getComponent().getClassName());
		controller.pause().stop();

		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup();
		Activity screen = settings.get();
		EditText duration = screen.findViewById(R.id.settings_indicator_duration);
		// 3001 must be rejected and 1500 accepted. The field's error appears and then clears as
		// the text changes.
		duration.setText("3001");
		assertNotNull(duration.getError());
		duration.setText("1500");
		assertNull(duration.getError());
		((CheckBox) screen.findViewById(R.id.settings_touchpad_on)).setChecked(true);
		((EditText) screen.findViewById(R.id.settings_cache_limit)).setText("2");
		// Pausing is where the edits are stored, so the settings activity is taken through the
		// rest of its life before the controller returns.
		settings.pause().stop().destroy();

		controller.restart();
		// The result is RESULT_CANCELED, yet the new settings must still show. The controller
		// therefore has to pick them up on its way back to resumed, not from the result.
		shadowOf(controller.get()).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(controller.get().findViewById(R.id.view_touchpad));
		// diskCache is private and is read by reflection. The cache limit is in megabytes: "2"
		// becomes 2 * 1024 * 1024 = 2097152 bytes.
		Field disk = ImageCache.class.getDeclaredField("diskCache");
		disk.setAccessible(true);
		assertEquals(2L * 1024 * 1024, ((DiskLruCache) disk.get(ImageCache.getInstance())).getMaxSize());
	}
}
