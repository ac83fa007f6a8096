// Stand-in for the in-app billing library's log switch (obfuscated name org.a.a.b.b_2); see org.a.a.f.
package org.a.a.b;

public class b_2 {
    private static boolean loggable;

    /** Turns the library's logging on or off. */
    public static void a(boolean enabled) {
        loggable = enabled;
    }
}
