// Stand-in for the in-app billing library's helper (its obfuscated name org.a.a.f, as the app calls it); the
// library is not served here and billing is a service that is not rebuilt. It answers unpaid: setup succeeds,
// the inventory holds no purchase and a purchase flow ends in a failed result. Only a test's own call to
// addPurchase puts a purchase into the inventory.
package org.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class f {
    private static final Set<String> purchases = new HashSet<String>();

    private final Handler main = new Handler(Looper.getMainLooper());

    public f(Context context, c options) {
    }

    /** For tests only: the inventory holds a purchase of this SKU from now on. */
    public static void addPurchase(String sku) {
        purchases.add(sku);
    }

    /** Starts setup; here it always succeeds. Like the library, it answers later on the main thread. */
    public void a(final org.a.a.a.b.d.b_2 listener) {
        main.post(new Runnable() {
            public void run() {
                listener.a(new org.a.a.a.b.e(0, "Setup successful"));
            }
        });
    }

    /** Queries the inventory: the purchases set by a test, else none. It answers later on the main thread. */
    public void a(final org.a.a.a.b.d.c listener) {
        main.post(new Runnable() {
            public void run() {
                listener.a(new org.a.a.a.b.e(0, "Inventory refreshed"), new org.a.a.a.b.f(purchases));
            }
        });
    }

    /** Launches a purchase flow, which cannot be completed here: it ends in a failed result. */
    public void a(Activity activity, String sku, int requestCode, org.a.a.a.b.d.a_2 listener) {
        listener.a(new org.a.a.a.b.e(3, "Billing unavailable"), null);
    }

    /** Handles an activity result; no purchase flow of this helper is ever pending. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Disposes the helper. */
    public void b() {
        // Nothing is held.
    }

    /** Options of the helper. */
    public static class c {
        /** Options builder; no store is searched or verified here, so its settings are not kept. */
        public static class a_2 {
            public a_2 b(int storeSearchStrategy) {
                return this;
            }

            public a_2 a(int verifyMode) {
                return this;
            }

            public a_2 a(Map<String, String> keys) {
                return this;
            }

            public c a() {
                return new c();
            }
        }
    }
}
