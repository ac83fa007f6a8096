package zendatix.android.dunemediacontroller.mediaserver;

import android.net.Uri;

import fi.iki.elonen.NanoHTTPD;

import zendatix.android.dunemediacontroller.files.DuneFile;
import zendatix.android.dunemediacontroller.files.FileFactory;
import zendatix.android.dunemediacontroller.helper.Utils;

import java.io.IOException;

/**
 * Serves the files of SMB shares over HTTP, so that player apps which read only HTTP can play
 * them. "/smb/server/share/path" is read from "smb://server/share/path".
 */
public class FileServer extends NanoHTTPD {
    // The port the running server listens on, chosen by the system when it starts.
    private static volatile int port;

    public FileServer(String host) {
        super(host, 0);
    }

    @Override
    public void start(int timeout, boolean daemon) throws IOException {
        super.start(timeout, daemon);
        port = getListeningPort();
    }

    // For example "smb://nas/media/a b.mkv" gives "http://127.0.0.1:<port>/smb/nas/media/a%20b.mkv".
    public static String buildUrl(String smbUrl, String host) {
        return "http://" + host + ":" + port + "/smb/" + Uri.encode(smbUrl.substring("smb://".length()), "/");
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri.startsWith("/smb/")) {
            String smbUrl = "smb://" + uri.substring(5);
            try {
                DuneFile file = FileFactory.create(smbUrl);
                if (file.exists()) {
                    return newFixedLengthResponse(Response.Status.OK, Utils.getMimeType(smbUrl), file.getInputStream(), file.length());
                }
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, uri);
    }
}
