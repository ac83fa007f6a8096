/*
 * Adapts java.io.File to DuneFile. Whether the path is a directory is read once in the
 * constructor, and directories then report paths and names with a trailing "/", matching the form
 * of the SMB URLs. Listing returns only the names of visible subdirectories. Dot-names and names
 * matching an optional wildcard are left out.
 */
package zendatix.android.dunemediacontroller.files;

import zendatix.android.dunemediacontroller.helper.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class LocalFile extends File implements DuneFile {
    /**
     * Set once at construction and never refreshed. If the directory is created or deleted later,
     * isDirectory, the path getters and list still use the old value.
     */
    private boolean directory = false;

    /**
     * Unlike the other constructors, this one leaves directory false. The result therefore gets no
     * trailing slash, and list returns an empty array even when the path is a real directory.
     */
    public LocalFile(LocalFile parent, String child) {
        super(parent, child);
    }

    public LocalFile(String pathname) {
        super(pathname);
        this.directory = super.isDirectory();
    }

    public LocalFile(String parent, String child) {
        super(parent, child);
        this.directory = super.isDirectory();
    }

    @Override
    public boolean isDirectory() {
        return this.directory;
    }

    @Override
    public String getCanonicalPath() throws IOException {
        return this.directory ? super.getCanonicalPath() + "/" : super.getCanonicalPath();
    }

    @Override
    public String getPath() {
        // For example, a directory "/sdcard/Movies" reports "/sdcard/Movies/", while a plain file
        // keeps its path unchanged.
        return this.directory ? super.getPath() + "/" : super.getPath();
    }

    @Override
    public String getName() {
        return this.directory ? super.getName() + "/" : super.getName();
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(this);
    }

    @Override
    public String[] list(String filter) {
        String[] items = null;
        if (this.directory) {
            // The filter accepts only directories, so plain files never appear. The names come
            // from plain File objects, so they carry no trailing slash.
            File[] files = super.listFiles(new HiddenFileFilter(filter));
            if (files != null) {
                int fileCount = files.length;
                items = new String[fileCount];
                for (int i = 0; i < fileCount; i++) {
                    items[i] = files[i].getName();
                }
            }
        }
        // An empty array is returned when this is not a directory, or when listFiles gives null
        // because of an I/O error.
        return items != null ? items : new String[0];
    }

    // Accepts directories, skipping dot-names and names matching the wildcard filter
    private class HiddenFileFilter implements FileFilter {
        final Pattern fileFilter;

        public HiddenFileFilter(String filter) {
            // The hidden pattern matches a name that starts with one dot and has no further dot.
            // ".nomedia" is excluded, but ".a.b" is kept. With a filter, the wildcard's regex is
            // added as an alternative.
            this.fileFilter = Pattern.compile(!Utils.isEmpty(filter) ?
                    "^\\.[^\\.]*|" + Utils.wildcardToRegex(filter) :
                    "^\\.[^\\.]*");
        }

        @Override
        public boolean accept(File file) {
            return file.isDirectory() && !this.fileFilter.matcher(file.getName()).matches();
        }
    }
}
