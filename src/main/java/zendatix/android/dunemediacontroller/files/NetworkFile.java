package zendatix.android.dunemediacontroller.files;

import b.d.ax;
import b.d.ay;
import b.d.bc;
import b.d.s;

import zendatix.android.dunemediacontroller.helper.Utils;

import java.net.MalformedURLException;
import java.util.regex.Pattern;

/**
 * The name filter used by list() looks only at entry names. It does not test whether an entry is a
 * directory.
 */
public class NetworkFile extends ay implements DuneFile {
    public NetworkFile(String url) throws MalformedURLException {
        super(url);
    }

    public NetworkFile(String url, s credentials) throws MalformedURLException {
        super(url, credentials);
    }

    public NetworkFile(String parent, String child, s credentials) throws MalformedURLException {
        super(parent, child, credentials);
    }

    @Override
    public String[] list(String filter) throws ax {
        String[] items = null;
        if (super.o() != 32 && super.o() != 16 && super.q()) {
            items = super.a("*", 16, new HiddenSmbFilter(filter), null);
        }

        // Never null. When the condition fails or the call yields null, an empty array is
        // returned.
        return items != null ? items : new String[0];
    }

    // Skips names ending in "$", dot-names and names matching the wildcard filter
    private class HiddenSmbFilter implements bc {
        final Pattern fileFilter;

        public HiddenSmbFilter(String filter) {
            this.fileFilter = Pattern.compile(!Utils.isEmpty(filter) ?
                    "^\\.[^\\.]*|" + Utils.wildcardToRegex(filter) :
                    "^\\.[^\\.]*");
        }

        @Override
        public boolean a(ay file, String filename) {
            // For example, "C$" and ".config" are skipped, while ".a.b" passes.
            return !filename.endsWith("$") && !fileFilter.matcher(filename).matches();
        }
    }
}
