package zendatix.android.dunemediacontroller.files;

import b.d.ax;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One surface over local and SMB files, so callers can list and read either kind the same way.
 */
public interface DuneFile {
    String[] list(String filter) throws ax;

    boolean exists() throws ax;

    long length();

    long lastModified() throws ax;

    String getName();

    String getPath();

    String getCanonicalPath() throws IOException;

    InputStream getInputStream() throws FileNotFoundException;
}
