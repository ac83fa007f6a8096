package zendatix.android.dunemediacontroller.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

/**
 * Static helpers for colours, backgrounds, the display size and the storage permission.
 */
public final class ColorHelper {

    /** Returns the colour resource as an ARGB value. */
    public static int getColor(Resources resources, int colorRes) {
        return ResourcesCompat.getColor(resources, colorRes, null);
    }

    public static void setBackground(View view, Drawable background) {
        ViewCompat.setBackground(view, background);
    }

    public static DisplayMetrics getDisplayMetrics(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * True when the storage can be read. Otherwise the permission is requested with code 6 and
     * false is returned; onRequestPermissionsResult of CollectionViewerActivity or
     * CollectionScanActivity carries on.
     */
    public static boolean hasStoragePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 6);
        return false;
    }

    /** Whether the local storage can be scanned now: the same check and request as hasStoragePermission. */
    public static boolean canScanLocalStorage(Activity activity) {
        return hasStoragePermission(activity);
    }

    /**
     * Redraws the activity's window after the premium state changed. The activity is not
     * recreated.
     */
    public static void refresh(Activity activity) {
        activity.getWindow().getDecorView().postInvalidate();
    }
}
