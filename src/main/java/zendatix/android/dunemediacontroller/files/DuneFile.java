/*
 * Describes what the app needs from a file on local storage or an SMB share: listing names through
 * a filter, existence, size, modification time, names, paths and a stream to read it.
 */
package zendatix.android.dunemediacontroller.files;

import jcifs.smb.SmbException;

import java.io.IOException;
import java.io.InputStream;

public interface DuneFile {
    String[] list(String filter) throws SmbException;

    boolean exists() throws SmbException;

    long length() throws SmbException;

    long lastModified() throws SmbException;

    String getName();

    String getPath();

    String getCanonicalPath() throws IOException;

    InputStream getInputStream() throws IOException;
}
