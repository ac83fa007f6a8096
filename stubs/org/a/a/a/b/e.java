// Stand-in for the in-app billing library's result (obfuscated name org.a.a.a.b.e); see org.a.a.f.
package org.a.a.a.b;

public class e {
    private final int response;
    private final String message;

    public e(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** Success. */
    public boolean b() {
        return response == 0;
    }

    /** Failure. */
    public boolean c() {
        return !b();
    }

    @Override
    public String toString() {
        return message + " (response " + response + ")";
    }
}
