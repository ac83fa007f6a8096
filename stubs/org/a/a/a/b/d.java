// Stand-in for the in-app billing library's listener types (obfuscated name org.a.a.a.b.d, as the app calls it);
// see org.a.a.f.
package org.a.a.a.b;

public class d {
    /** Setup finished. */
    public interface b_2 {
        void a(e result);
    }

    /** Inventory query finished. */
    public interface c {
        void a(e result, f inventory);
    }

    /** Purchase flow finished. */
    public interface a_2 {
        void a(e result, g purchase);
    }
}
