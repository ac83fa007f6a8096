/*
 * Adapts a jcifs SmbFile to DuneFile, with optional NTLM credentials given at construction. Its
 * list returns the names in a share or folder, leaving out names ending in "$", dot-names and
 * names matching an optional wildcard. Printers, named pipes and non-directories yield an empty
 * array.
 */
package zendatix.android.dunemediacontroller.files;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;
import jcifs.smb.NtlmPasswordAuthentication;

import zendatix.android.dunemediacontroller.helper.Utils;

import java.net.MalformedURLException;
import java.util.regex.Pattern;

public class NetworkFile extends SmbFile implements DuneFile {
    public NetworkFile(String url) throws MalformedURLException {
        super(url);
    }

    public NetworkFile(String url, NtlmPasswordAuthentication credentials) throws MalformedURLException {
        super(url, credentials);
    }

    public NetworkFile(String parent, String child, NtlmPasswordAuthentication credentials) throws MalformedURLException {
        super(parent, child, credentials);
    }

    @Override
    public String[] list(String filter) throws SmbException {
        String[] items = null;
        // getType and isDirectory can contact the server, so this call may throw SmbException
        // instead of returning an empty list.
        if (super.getType() != TYPE_PRINTER && super.getType() != TYPE_NAMED_PIPE && super.isDirectory()) {
            items = super.list(new HiddenSmbFilter(filter));
        }

        // Returns an empty array instead of null, so callers can iterate without a check.
        return items != null ? items : new String[0];
    }

    // Skips names ending in "$", dot-names and names matching the wildcard filter
    private class HiddenSmbFilter implements SmbFilenameFilter {
        final Pattern fileFilter;

        public HiddenSmbFilter(String filter) {
            this.fileFilter = Pattern.compile(!Utils.isEmpty(filter) ?
                    "^\\.[^\\.]*|" + Utils.wildcardToRegex(filter) :
                    "^\\.[^\\.]*");
        }

        @Override
        public boolean accept(SmbFile file, String filename) {
            // Unlike the local filter, this one does not require a directory, so plain files are
            // listed as well. The dot pattern drops ".hidden" but keeps ".a.b".
            return !filename.endsWith("$") && !fileFilter.matcher(filename).matches();
        }
    }
}
