package zendatix.android.dunemediacontroller.files;

import b.d.s;

import java.net.MalformedURLException;

public final class FileFactory {
    public static DuneFile create(String path) throws MalformedURLException {
        return isSmbUrl(path) ? new NetworkFile(path) : new LocalFile(path);
    }

    public static DuneFile createFromPath(String path) throws MalformedURLException {
        return createWithCredentials(path, (s) null);
    }

    public static DuneFile createWithCredentials(String path, s credentials) throws MalformedURLException {
        if (!path.endsWith("/")) {
            path += "/";
        }
        return isSmbUrl(path) ? new NetworkFile(path, credentials) : new LocalFile(path);
    }

    public static DuneFile createChild(String parent, String child) throws MalformedURLException {
        return createChild(parent, child, null);
    }

    public static DuneFile createChild(String parent, String child, s credentials) throws MalformedURLException {
        // An SMB parent without a trailing slash gets one before joining. A local parent goes to
        // java.io.File unchanged.
        return isSmbUrl(parent) ? (parent.endsWith("/") ? new NetworkFile(parent, child, credentials) : new NetworkFile(parent + "/", child, credentials)) : new LocalFile(parent, child);
    }

    public static DuneFile createChild(DuneFile parent, String child) throws MalformedURLException {
        return createChild(parent.getPath(), child);
    }

    public static boolean isSmbUrl(String url) {
        return url.startsWith("smb://");
    }

    public static boolean isNetworkFile(DuneFile file) {
        return file instanceof NetworkFile;
    }

    public static void configureSmb() {
        b.a_2.a("jcifs.encoding", "Cp1252");
        b.a_2.a("jcifs.smb.lmCompatibility", "0");
        b.a_2.a("jcifs.netbios.hostname", "AndroidPhone");
        // The jcifs soTimeout value is in milliseconds, so 7000 means 7 seconds.
        b.a_2.a("jcifs.smb.client.soTimeout", "7000");
    }
}
