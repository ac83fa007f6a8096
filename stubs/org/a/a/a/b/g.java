// Stand-in for the in-app billing library's purchase (obfuscated name org.a.a.a.b.g); see org.a.a.f.
package org.a.a.a.b;

public class g {
    private final String sku;

    public g(String sku) {
        this.sku = sku;
    }

    /** The purchased SKU. */
    public String b() {
        return sku;
    }
}
