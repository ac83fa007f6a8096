// Stand-in for the in-app billing library's inventory (obfuscated name org.a.a.a.b.f); see org.a.a.f.
package org.a.a.a.b;

import java.util.Set;

public class f {
    private final Set<String> skus;

    public f(Set<String> skus) {
        this.skus = skus;
    }

    /** The purchase of a SKU, or null. */
    public g a(String sku) {
        return skus.contains(sku) ? new g(sku) : null;
    }
}
