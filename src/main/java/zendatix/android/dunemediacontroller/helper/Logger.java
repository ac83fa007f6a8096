/*
 * Holds process-wide logging switches: the debug checks always return true, while extended logging
 * depends on a flag that can be locked on.
 */
package zendatix.android.dunemediacontroller.helper;

import android.util.Log;

public final class Logger {

    private static boolean locked = false;
    private static boolean enabled = false;

    public static boolean isLoggable() {
        return Logger.isVerbose() || Logger.isExtendedLogging();
    }

    public static boolean isVerbose() {
        return Logger.isDebugEnabled();
    }

    public static boolean isExtendedLogging() {
        return Logger.isTraceEnabled();
    }

    public static boolean isTraceEnabled() {
        return enabled;
    }

    public static boolean isDebugEnabled() {
        return true;
    }

    public static void setExtendedLogging(boolean e) {
        // While locked, only true is accepted, so the flag cannot be turned off until
        // lockExtendedLogging(false) unlocks it.
        if (!locked || e) enabled = e;
        Log.d("Loggable", "Extended logging is " + enabled);
        org.a.a.b.b_2.a(locked || e);
    }

    /**
     * Locking also turns extended logging on, and unlocking turns it off.
     */
    public static void lockExtendedLogging(boolean toggle) {
        locked = toggle;
        setExtendedLogging(toggle);
    }

}
