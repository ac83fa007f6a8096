/*
 * Nothing is decoded or shown: a played URL is only recorded, and its position is counted from the
 * system clock while the state is "playing", held at MEDIA_DURATION once reached, with the state
 * left as "playing" rather than ending. Of the remote's IR codes, only the four named ones change
 * anything; every other code is answered "ok" and ignored. Commands that play a URL never check
 * whether the URL can be reached.
 */
package zendatix.android.dunemediacontroller.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A stand-in for a Dune media player device, not a rebuild of one: a small HTTP server on
 * 127.0.0.1 that answers the IP control commands the app sends (/cgi-bin/do?cmd=...) and the
 * remote-control plugin's sources and playlist commands (/cgi-bin/plugins/remote-control/do?cmd=...)
 * with command_result XML, keeping the state those commands change. Every media URL it is asked
 * to play is taken to be a file of MEDIA_DURATION seconds with the audio and subtitle tracks below.
 * The app's player host string for it is "127.0.0.1:" + getPort().
 * Run: java -cp target/classes zendatix.android.dunemediacontroller.stub.DunePlayerStandIn [port]
 */
public class DunePlayerStandIn {
    public static final int STATUS_VERSION = 3;
    public static final int PLUGIN_VERSION = 4;
    public static final int MEDIA_DURATION = 5400;
    /** lang, codec of each track a played file has. */
    public static final String[][] AUDIO_TRACKS = {{"eng", "AC3"}, {"ger", "DTS"}};
    public static final String[][] SUBTITLE_TRACKS = {{"eng", "SRT"}, {"fre", ""}};
    private static final String PLAYLISTS = "/cgi-bin/plugins/remote-control/playlists/";
    private static final String PLAY = "B748BF00", PAUSE = "E11EBF00", STOP = "E619BF00", CLEAR = "FA05BF00";

    private final HttpServer server;
    private final List<String> received = new ArrayList<>();
    private final Map<String, List<String>> playlists = new LinkedHashMap<>();
    private String playerState = "navigator";
    private String playbackState;
    private String playbackUrl;
    private int position;
    /** Set by a seek: its reply shows the player seeking, the next status the state it had. */
    private boolean seeking;
    private long positionSince;
    private int volume = 50;
    private boolean mute;
    private int audioTrack;
    private int subtitlesTrack = -1;
    private String text = "";
    private int statusVersion = STATUS_VERSION;
    private int pluginVersion = PLUGIN_VERSION;

    /** @param port the port on 127.0.0.1, or 0 for any free one. */
    public DunePlayerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cgi-bin/do", exchange -> handle(exchange, false));
        server.createContext("/cgi-bin/plugins/remote-control/do", exchange -> handle(exchange, true));
    }

    public static void main(String[] args) throws IOException {
        DunePlayerStandIn standIn = new DunePlayerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        standIn.start();
        System.out.println("Dune player stand-in at 127.0.0.1:" + standIn.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Makes it answer as an older device; below STATUS_VERSION / PLUGIN_VERSION it lacks views / playlists. */
    public synchronized void setProtocolVersions(int status, int plugin) {
        statusVersion = status;
        pluginVersion = plugin;
    }

    /** @return the query of every request received so far, decoded, in order. */
    public synchronized List<String> getReceived() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange, boolean plugin) throws IOException {
        Map<String, String> args = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            args.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        Map<String, String> reply = new LinkedHashMap<>();
        List<Map<String, String>> items = new ArrayList<>();
        String error;
        synchronized (this) {
            received.add(decode(query == null ? "" : query));
            try (InputStream body = exchange.getRequestBody()) {
                error = plugin ? plugin(args, body, items) : command(args);
            } catch (Exception e) {
                error = "invalid_parameters " + e;
            }
            reply.put("command_status", error == null ? "ok" : "failed");
            reply.put("protocol_version", String.valueOf(plugin ? pluginVersion : statusVersion));
            if (error != null) {
                reply.put("error_kind", error.substring(0, error.indexOf(' ')));
                reply.put("error_description", error.substring(error.indexOf(' ') + 1));
            }
            if (!plugin) {
                status(reply);
                if ("get_text".equals(args.get("cmd"))) {
                    reply.put("text", text);
                }
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" ?>\n<command_result>\n");
        params(xml, reply);
        for (Map<String, String> item : items) {
            params(xml.append("<item>\n"), item).append("</item>\n");
        }
        byte[] bytes = xml.append("</command_result>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Carries out one /cgi-bin/do command; returns null, or "error_kind error_description". */
    private String command(Map<String, String> args) {
        String cmd = String.valueOf(args.get("cmd"));
        switch (cmd) {
            case "status":
            case "get_text":
                return null;
            case "main_screen":
                playerState = "navigator";
                playbackUrl = null;
                return null;
            case "launch_media_url":
                return play(args.get("media_url"));
            case "start_playlist_playback":
                String url = String.valueOf(args.get("media_url"));
                List<String> list = playlists.get(url.substring(url.lastIndexOf('/') + 1));
                int index = Integer.parseInt(args.getOrDefault("start_index", "0"));
                if (list == null || index < 0 || index >= list.size()) {
                    return "illegal_state no playlist entry " + index + " at " + url;
                }
                return play(list.get(index));
            case "set_text":
                text = String.valueOf(args.get("text"));
                return null;
            case "ir_code":
                String code = String.valueOf(args.get("ir_code"));
                if (CLEAR.equals(code)) {
                    text = "";
                } else if (playbackUrl != null && (PLAY.equals(code) || PAUSE.equals(code))) {
                    setPosition(currentPosition(), PLAY.equals(code) ? "playing" : "paused");
                } else if (STOP.equals(code)) {
                    playerState = "navigator";
                    playbackUrl = null;
                }
                return null;
            case "set_playback_state":
                return setPlaybackState(args);
            default:
                return "unknown_command " + cmd;
        }
    }

    private String setPlaybackState(Map<String, String> args) {
        boolean media = playbackUrl != null;
        if (!media && (args.containsKey("position") || args.containsKey("audio_track") || args.containsKey("subtitles_track"))) {
            return "illegal_state no media is being played";
        }
        if (args.containsKey("volume")) {
            int value = Integer.parseInt(args.get("volume"));
            if (value < 0 || value > 100) {
                return "invalid_parameters volume " + value;
            }
            volume = value;
        }
        if (args.containsKey("mute")) {
            mute = "1".equals(args.get("mute"));
        }
        if (args.containsKey("audio_track")) {
            int value = Integer.parseInt(args.get("audio_track"));
            if (value < 0 || value >= AUDIO_TRACKS.length) {
                return "invalid_parameters audio_track " + value;
            }
            audioTrack = value;
        }
        if (args.containsKey("subtitles_track")) {
            int value = Integer.parseInt(args.get("subtitles_track"));
            if (value < -1 || value >= SUBTITLE_TRACKS.length) {
                return "invalid_parameters subtitles_track " + value;
            }
            subtitlesTrack = value;
        }
        if (args.containsKey("position")) {
            int value = Integer.parseInt(args.get("position"));
            if (value < 0 || value >= MEDIA_DURATION) {
                return "invalid_parameters position " + value;
            }
            setPosition(value, playbackState);
            seeking = true;
        }
        return null;
    }

    /** Carries out one remote-control plugin command; items gets the listed items. */
    private String plugin(Map<String, String> args, InputStream body, List<Map<String, String>> items) throws Exception {
        String cmd = String.valueOf(args.get("cmd"));
        if ("sources".equals(cmd)) {
            return null;
        }
        if (!"pls".equals(cmd)) {
            return "unknown_command " + cmd;
        }
        String ctr = args.get("ctr");
        String name = args.containsKey("url") ? args.get("url").substring(args.get("url").lastIndexOf('/') + 1) : args.get("name");
        if ("make".equals(ctr)) {
            if (name == null || playlists.containsKey(name)) {
                return "illegal_state playlist " + name + " exists or has no name";
            }
            playlists.put(name, new ArrayList<>());
        } else if ("remove".equals(ctr) || "append".equals(ctr)) {
            if (!playlists.containsKey(name)) {
                return "illegal_state no playlist " + name;
            }
            if ("remove".equals(ctr)) {
                playlists.remove(name);
            } else {
                NodeList params = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body)
                        .getElementsByTagName("param");
                for (int i = 0; i < params.getLength(); i++) {
                    Element param = (Element) params.item(i);
                    if ("url".equals(param.getAttribute("name"))) {
                        playlists.get(name).add(param.getAttribute("value"));
                    }
                }
            }
        } else if (ctr != null) {
            return "unknown_command pls " + ctr;
        }
        for (Map.Entry<String, List<String>> playlist : playlists.entrySet()) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("ls_pls_name", playlist.getKey());
            item.put("ls_pls_url", PLAYLISTS + playlist.getKey());
            item.put("ls_pls_size", String.valueOf(playlist.getValue().size()));
            items.add(item);
        }
        return null;
    }

    private String play(String url) {
        if (url == null || url.isEmpty()) {
            return "invalid_parameters no media_url";
        }
        playerState = "file_playback";
        playbackUrl = url;
        audioTrack = 0;
        subtitlesTrack = -1;
        setPosition(0, "playing");
        return null;
    }

    private void setPosition(int value, String state) {
        position = value;
        positionSince = System.currentTimeMillis();
        playbackState = state;
    }

    private int currentPosition() {
        long played = "playing".equals(playbackState) ? (System.currentTimeMillis() - positionSince) / 1000 : 0;
        return (int) Math.min(MEDIA_DURATION, position + played);
    }

    private void status(Map<String, String> reply) {
        reply.put("player_state", playerState);
        reply.put("playback_volume", String.valueOf(volume));
        reply.put("playback_mute", mute ? "1" : "0");
        if (playbackUrl == null) {
            return;
        }
        reply.put("playback_state", seeking ? "seeking" : playbackState);
        seeking = false;
        reply.put("playback_url", playbackUrl);
        reply.put("playback_duration", String.valueOf(MEDIA_DURATION));
        reply.put("playback_position", String.valueOf(currentPosition()));
        reply.put("audio_track", String.valueOf(audioTrack));
        reply.put("subtitles_track", String.valueOf(subtitlesTrack));
        for (int i = 0; i < AUDIO_TRACKS.length; i++) {
            reply.put("audio_track." + i + ".lang", AUDIO_TRACKS[i][0]);
            reply.put("audio_track." + i + ".codec", AUDIO_TRACKS[i][1]);
        }
        for (int i = 0; i < SUBTITLE_TRACKS.length; i++) {
            reply.put("subtitles_track." + i + ".lang", SUBTITLE_TRACKS[i][0]);
            reply.put("subtitles_track." + i + ".codec", SUBTITLE_TRACKS[i][1]);
        }
    }

    private static StringBuilder params(StringBuilder xml, Map<String, String> params) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            xml.append("<param name=\"").append(escape(param.getKey())).append("\" value=\"")
                    .append(escape(param.getValue())).append("\"/>\n");
        }
        return xml;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
