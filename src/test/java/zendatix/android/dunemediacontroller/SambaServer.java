/*
 * Runs a private smbd for a test and shuts it down again. The constructor builds a temporary
 * directory holding both shared folders and samba's own state folders, picks a port, writes a
 * config that binds smbd to loopback at that port, registers the user's password with smbpasswd,
 * then launches smbd and polls the port until it accepts a connection. Callers put files into
 * share or secure after construction, build addresses from url or port, and must call stop to end
 * the daemon.
 */
package zendatix.android.dunemediacontroller;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's samba (smbd) on 127.0.0.1 at a free port, for tests: share "share" for guests and share "secure"
 * for user "dmc" (password "secret"; .ci/run creates the system user). jcifs 1.3.17 speaks SMB1 only.
 */
public final class SambaServer {
    public static final String USER = "dmc";
    public static final String PASSWORD = "secret";

    public final File root;
    public final File share;
    public final File secure;
    public final int port;
    private final Process process;

    public SambaServer() throws Exception {
        root = Files.createTempDirectory("samba").toFile();
        // Opened to all users so that smbd, acting as a guest or as the system user, can reach the
        // shares inside a temporary directory that Java creates with owner-only access on POSIX
        // systems.
        root.setReadable(true, false);
        root.setExecutable(true, false);
        share = new File(root, "share");
        secure = new File(root, "secure");
        share.mkdirs();
        secure.mkdirs();
        // Port 0 asks the OS for a free port; the socket is closed at once so that smbd can bind
        // the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File conf = new File(root, "smb.conf");
        String dirs = "";
        // Each state setting gets its own folder under root, with spaces turned into underscores,
        // e.g. "lock directory" becomes root/lock_directory. The resulting lines go into the
        // [global] section, so smbd keeps its state out of the system's default locations.
        for (String name : new String[]{"private dir", "lock directory", "state directory", "cache directory", "pid directory"}) {
            File dir = new File(root, name.replace(' ', '_'));
            dir.mkdirs();
            dirs += "  " + name + " = " + dir + "\n";
        }
        // Loopback only at the chosen port, with NT1 as the minimum so SMB1 clients are accepted.
        // "map to guest = Bad User" lets unknown user names in as guest, which the guest URLs rely
        // on. The tdb passdb under root keeps the account added next local to this server.
        Files.write(conf.toPath(), ("[global]\n  interfaces = lo\n  bind interfaces only = yes\n"
                + "  smb ports = " + port + "\n  server min protocol = NT1\n"
                + "  map to guest = Bad User\n  disable netbios = yes\n  load printers = no\n"
                + "  passdb backend = tdbsam:" + new File(root, "passdb.tdb") + "\n" + dirs
                + "[share]\n  path = " + share + "\n  guest ok = yes\n  read only = yes\n"
                + "[secure]\n  path = " + secure + "\n  valid users = " + USER + "\n  read only = yes\n")
                .getBytes(StandardCharsets.UTF_8));
        // With -s, smbpasswd reads the new password twice from stdin, and -a adds USER to this
        // config's passdb. Stdin is closed after the write so it sees end of input, and waitFor
        // makes the entry exist before smbd starts.
        Process passwd = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", USER)
                .redirectErrorStream(true).start();
        try (OutputStream in = passwd.getOutputStream()) {
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        passwd.waitFor();
        // --foreground keeps smbd as the direct child, so process.pid() is the daemon itself; its
        // output goes to smbd.log, which is read back if startup fails.
        process = new ProcessBuilder("smbd", "--foreground", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(root, "smbd.log")).start();
        // Up to 100 tries with a 100 ms sleep after each refusal, about ten seconds in all; the
        // first accepted connection ends the constructor.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("smbd did not start: " + new String(Files.readAllBytes(new File(root, "smbd.log").toPath())));
    }

    /** The guest URL of a path in "share", e.g. url("share/folder/"). */
    public String url(String path) {
        // The path is appended unchanged, so it must begin with the share name; a trailing slash
        // marks a directory for jcifs.
        return "smb://guest:@127.0.0.1:" + port + "/" + path;
    }

    /** Ends smbd and the children it forked for connections (its own process group). */
    public void stop() throws Exception {
        // A negative pid after "--" makes kill signal the whole process group whose id equals
        // smbd's pid. destroy then also ends the direct child if TERM has not.
        new ProcessBuilder("kill", "-TERM", "--", "-" + process.pid()).start().waitFor();
        process.destroy();
    }
}
