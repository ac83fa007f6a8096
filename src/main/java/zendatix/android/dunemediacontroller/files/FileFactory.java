package zendatix.android.dunemediacontroller.files;

import jcifs.smb.NtlmPasswordAuthentication;

import java.net.MalformedURLException;

public final class FileFactory {
    public static DuneFile create(String path) throws MalformedURLException {
        return isSmbUrl(path) ? new NetworkFile(path) : new LocalFile(path);
    }

    public static DuneFile createFromPath(String path) throws MalformedURLException {
        return createWithCredentials(path, null);
    }

    public static DuneFile createWithCredentials(String path, NtlmPasswordAuthentication credentials) throws MalformedURLException {
        if (!path.endsWith("/")) {
            path += "/";
        }
        return isSmbUrl(path) ? new NetworkFile(path, credentials) : new LocalFile(path);
    }

    public static DuneFile createChild(String parent, String child) throws MalformedURLException {
        return createChild(parent, child, null);
    }

    public static DuneFile createChild(String parent, String child, NtlmPasswordAuthentication credentials) throws MalformedURLException {
        // jcifs treats a parent URL as a directory only when it ends in a slash, so one is added
        // to an SMB parent. A local parent is passed as is.
        return isSmbUrl(parent) ? (parent.endsWith("/") ? new NetworkFile(parent, child, credentials) : new NetworkFile(parent + "/", child, credentials)) : new LocalFile(parent, child);
    }

    public static DuneFile createChild(DuneFile parent, String child) throws MalformedURLException {
        // The principal is cast to NtlmPasswordAuthentication, so a child of a network file is
        // opened with the same login as its parent. A local parent gives null credentials.
        return createChild(parent.getPath(), child, isNetworkFile(parent) ? (NtlmPasswordAuthentication) ((NetworkFile) parent).getPrincipal() : null);
    }

    public static boolean isSmbUrl(String url) {
        return url.startsWith("smb://");
    }

    public static boolean isNetworkFile(DuneFile file) {
        return file instanceof NetworkFile;
    }

    public static void configureSmb() {
        // These are process-wide jcifs settings. soTimeout is in milliseconds, so an SMB socket
        // read times out after 7 seconds.
        jcifs.Config.setProperty("jcifs.encoding", "Cp1252");
        jcifs.Config.setProperty("jcifs.smb.lmCompatibility", "3");
        jcifs.Config.setProperty("jcifs.netbios.hostname", "AndroidPhone");
        jcifs.Config.setProperty("jcifs.smb.client.soTimeout", "7000");
    }
}
