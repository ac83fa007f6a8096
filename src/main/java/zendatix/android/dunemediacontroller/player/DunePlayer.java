/*
 * Controls a networked player over HTTP by turning each request into a PlayerCommand queued on the
 * inherited sequencer. The command's run() builds a cgi-bin URL, fetches and parses the XML reply,
 * updates the shared playback state and protocol versions, and then hands the result to a
 * ResponseCallback. Multi-step operations such as playlist playback, seek fallback and subtitle
 * selection queue further commands from inside those callbacks. connect() runs a plugin check and
 * then CONNECT, which marks the player connected and can start a poll loop that re-queues a status
 * request on a main-thread Handler after each reply. Results reach subscribers as EventBus
 * ViewEvent and PlaybackModeEvent posts.
 */
package zendatix.android.dunemediacontroller.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.greenrobot.event.EventBus;

import zendatix.android.dunemediacontroller.DMCApplication;
import zendatix.android.dunemediacontroller.R;
import zendatix.android.dunemediacontroller.events.PlaybackModeEvent;
import zendatix.android.dunemediacontroller.events.ViewEvent;
import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.PriorityExecutor;
import zendatix.android.dunemediacontroller.helper.Utils;
import zendatix.android.dunemediacontroller.response.CommandResult;
import zendatix.android.dunemediacontroller.response.CommandResultParser;
import zendatix.android.dunemediacontroller.response.ResultItem;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParserException;

/**
 * An implementation of Player specific for players based on Dune protocol, such as Dune HD players.
 */
public final class DunePlayer extends Player {
    /**
     * A private list for managing values of volume steps.
     */
    private final static List<Integer> volumeSteps = Arrays.asList(0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20,
            22, 24, 27, 29, 31, 33, 35, 37, 39, 41, 43, 45, 47, 49, 51, 53,
            55, 57, 59, 61, 63, 65, 68, 70, 72, 74, 76, 78, 80, 82, 84, 86,
            88, 90, 92, 94, 96, 98, 100);
    /**
     * A map of hex values for codes that need to be sent to Dune Player for simulating the key
     * presses
     */
    public static final HashMap<RemoteKey, String> keyCommands = new HashMap<RemoteKey, String>() {
        {
            // IR
            put(RemoteKey.EJECT, "ir_code&ir_code=EF10BF00");
            put(RemoteKey.MUTE, "ir_code&ir_code=B946BF00");
            put(RemoteKey.MODE, "ir_code&ir_code=BA45BF00");
            put(RemoteKey.POWER, "ir_code&ir_code=BC43BF00");
            put(RemoteKey.A, "ir_code&ir_code=BF40BF00");
            put(RemoteKey.B, "ir_code&ir_code=E01FBF00");
            put(RemoteKey.C, "ir_code&ir_code=FF00BF00");
            put(RemoteKey.D, "ir_code&ir_code=BE41BF00");
            put(RemoteKey.KEY1, "ir_code&ir_code=F40BBF00");
            put(RemoteKey.KEY2, "ir_code&ir_code=F30CBF00");
            put(RemoteKey.KEY3, "ir_code&ir_code=F20DBF00");
            put(RemoteKey.KEY4, "ir_code&ir_code=F10EBF00");
            put(RemoteKey.KEY5, "ir_code&ir_code=F00FBF00");
            put(RemoteKey.KEY6, "ir_code&ir_code=FE01BF00");
            put(RemoteKey.KEY7, "ir_code&ir_code=EE11BF00");
            put(RemoteKey.KEY8, "ir_code&ir_code=ED12BF00");
            put(RemoteKey.KEY9, "ir_code&ir_code=EC13BF00");
            put(RemoteKey.KEY0, "ir_code&ir_code=F50ABF00");
            put(RemoteKey.CLEAR, "ir_code&ir_code=FA05BF00");
            put(RemoteKey.SELECT, "ir_code&ir_code=BD42BF00");
            put(RemoteKey.VPLUS, "ir_code&ir_code=AD52BF00");
            put(RemoteKey.VMINUS, "ir_code&ir_code=AC53BF00");
            put(RemoteKey.PPLUS, "ir_code&ir_code=B44BBF00");
            put(RemoteKey.PMINUS, "ir_code&ir_code=B34CBF00");
            put(RemoteKey.SEARCH, "ir_code&ir_code=F906BF00");
            put(RemoteKey.ZOOM, "ir_code&ir_code=FD02BF00");
            put(RemoteKey.SETUP, "ir_code&ir_code=B14EBF00");
            put(RemoteKey.UP, "ir_code&ir_code=EA15BF00");
            put(RemoteKey.DOWN, "ir_code&ir_code=E916BF00");
            put(RemoteKey.LEFT, "ir_code&ir_code=E817BF00");
            put(RemoteKey.RIGHT, "ir_code&ir_code=E718BF00");
            put(RemoteKey.ENTER, "ir_code&ir_code=EB14BF00");
            put(RemoteKey.RETURN, "ir_code&ir_code=FB04BF00");
            put(RemoteKey.INFO, "ir_code&ir_code=AF50BF00");
            put(RemoteKey.POPUPMENU, "ir_code&ir_code=F807BF00");
            put(RemoteKey.TOPMENU, "ir_code&ir_code=AE51BF00");
            put(RemoteKey.PLAY, "ir_code&ir_code=B748BF00");
            put(RemoteKey.PAUSE, "ir_code&ir_code=E11EBF00");
            put(RemoteKey.PREV, "ir_code&ir_code=B649BF00");
            put(RemoteKey.NEXT, "ir_code&ir_code=E21DBF00");
            put(RemoteKey.STOP, "ir_code&ir_code=E619BF00");
            put(RemoteKey.SLOW, "ir_code&ir_code=E51ABF00");
            put(RemoteKey.REWIND, "ir_code&ir_code=E31CBF00");
            put(RemoteKey.FORWARD, "ir_code&ir_code=E41BBF00");
            put(RemoteKey.SUBTITLE, "ir_code&ir_code=AB54BF00");
            put(RemoteKey.ANGLE, "ir_code&ir_code=B24DBF00");
            put(RemoteKey.AUDIO, "ir_code&ir_code=BB44BF00");
            put(RemoteKey.REPEAT, "ir_code&ir_code=B04FBF00");
            put(RemoteKey.SHUFFLE, "ir_code&ir_code=B847BF00");
            put(RemoteKey.URL, "ir_code&ir_code=FC03BF00");
            put(RemoteKey.RECORD, "ir_code&ir_code=9F60BF00");
        }
    };
    /**
     * Internal tag used inside the logs for differentiating them from logs coming from other parts
     */
    private final String logTag = "DunePlayer";
    /**
     * An internal version number for the protocol status commands.
     *
     * A value of -1 means an undetermined protocol version.
     */
    private int statusProtocolVersion = -1;
    /**
     * An internal version number for the media commands.
     *
     * A value of -1 means an undetermined protocol version.
     */
    private int sourcesProtocolVersion = -1;
    /**
     * A flag that states if the player is still connected.
     */
    private final AtomicBoolean connected;
    /**
     * A variable used for tracking time code seeks.
     */
    private final AtomicBoolean seekPending;
    /**
     * A variable used for undertaking volume sequences.
     */
    private final AtomicInteger volumeDelta;
    /**
     * A handler used for Runnable housekeeping.
     */
    private final Handler handler;
    /**
     * A variable used to track if the polling has started or not.
     */
    private final AtomicBoolean polling;
    /**
     * An interface used for making calls to responding objects.
     */
    public interface ResponseCallback {
        /**
         * A method invoked when a response has been obtained as a result of sending a command.
         * @param action an action as sent by the player in a RemoteCommand request.
         * @param result a CommandResult that represents the result of the initial request.
         */
        void onResult(RemoteCommand.Action action, CommandResult result);
    }
    /**
     * A Runnable that represents the polling cycle.
     */
    private final Runnable pollRunnable = new Runnable() {
        // Runs on the main looper through handler and only queues the status request, at priority
        // 2 where every other send uses 1. The network call happens wherever the sequencer runs
        // its tasks.
        @Override
        public void run() {
            sequencer.execute(new PlayerCommand(RemoteCommand.Action.GET_STATUS, "status",
                    new ResponseCallback() {
                        @Override
                        public void onResult(RemoteCommand.Action action, CommandResult result) {
                            // The next poll is scheduled only once this reply has arrived,
                            // whatever its status, so requests are spaced 1250 ms after the
                            // previous reply rather than on a fixed clock. Checking polling here
                            // ends the loop after stopPolling or disconnect even if a request was
                            // already queued.
                            if (polling.get()) {
                                handler.postDelayed(pollRunnable, 1250);
                                // PlayerCommand.run has already replaced state from an OK reply
                                // before this callback runs, so the sticky event carries the fresh
                                // values; state is unchanged after a failed reply and blank after
                                // an exception.
                                EventBus.getDefault().postSticky(new PlaybackModeEvent(state));
                            }
                        }
                    }, 2));
        }
    };
    /**
     * A default callback for all commands send without a specified callback.
     */
    private final ResponseCallback defaultCallback =
            new ResponseCallback() {
        @Override
        public void onResult(RemoteCommand.Action action, CommandResult result) {
            // Used wherever the caller only needs the outcome shown; it turns the result into a
            // ViewEvent through notifyResult.
            notifyResult(action, result);
        }
    };

    /**
     * Creates a new instance of a DunePlayer.
     * @param name a String host address representing the player.
     */
    public DunePlayer(String name) {
        super(name);

        // All flags start cleared: not connected, no seek pending, no buffered volume presses, and
        // no polling until connect or startPolling sets it.
        this.connected = new AtomicBoolean(false);
        this.seekPending = new AtomicBoolean(false);
        this.volumeDelta = new AtomicInteger(0);
        // Bound to the main looper, so pollRunnable always runs on the UI thread whichever thread
        // schedules it.
        this.handler = new Handler(Looper.getMainLooper());
        this.polling = new AtomicBoolean(false);

        state = new PlaybackState();

        // Upper clamp for the volume computed in PlayerCommand.run; it equals the last entry of
        // volumeSteps, so the snapping loop there can reach a listed step.
        maxVolume = 100;
    }

    /**
     * Connects the player.
     * @param poll if the player should start polling for status as soon as he is connected.
     */
    @Override
    public void connect(boolean poll) {
        if (Logger.isLoggable()) {
            Log.d(logTag, "connect");
        }
        // Only recorded here; the poll loop is actually posted when the CONNECT reply comes back
        // OK in PlayerCommand.run.
        this.polling.set(poll);

        // CHECK_PLUGIN runs first so sourcesProtocolVersion is known before CONNECT. CONNECT is sent whatever
        // the plugin check returned.
        send(RemoteCommand.Action.CHECK_PLUGIN, "sources", new ResponseCallback() {
            @Override
            public void onResult(RemoteCommand.Action action, CommandResult result) {
                send(RemoteCommand.Action.CONNECT, "status", new ResponseCallback() {
                    @Override
                    public void onResult(RemoteCommand.Action action, CommandResult result) {
                        notifyResult(action, result);
                        // On success the CONNECT branch in run has already parsed the first status
                        // and posted pollRunnable, so this sticky event reflects the initial
                        // state.
                        if (polling.get()) {
                            EventBus.getDefault().postSticky(new PlaybackModeEvent(state));
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a disconnect notice to the player.
     */
    @Override
    public void disconnect() {
        if (Logger.isLoggable()) {
            Log.d(logTag, "disconnect");
        }
        // Cleared before DISCONNECT is queued so a poll reply arriving meanwhile does not
        // reschedule. A pollRunnable already posted to the handler is not removed here and can
        // still queue one more status request.
        polling.set(false);
        // DISCONNECT never reaches the network: PlayerCommand.run clears connected and seekPending
        // locally and reports OK.
        send(RemoteCommand.Action.DISCONNECT, "status", defaultCallback);
    }

    /**
     * Checks if a certain View Type is supported by this player.
     * @param type The type that needs to be checked.
     * @return True if it is supported, otherwise false.
     */
    @Override public boolean supportsView(ViewType type) {
        boolean supports = false;

        // Both versions start at -1, so every view is unsupported until getReachability, CONNECT
        // or CHECK_PLUGIN records a version. Example: status version 3 with sources version 0
        // allows the overview, playback and text views but not PLAYLIST.
        switch (type) {
            case STATUS_OVERVIEW:
                supports = statusProtocolVersion >= 3;
                break;
            case MEDIA_PLAYBACK:
                supports = statusProtocolVersion >= 3;
                break;
            case TEXT:
                supports = statusProtocolVersion >= 3;
                break;
            case PLAYLIST:
                supports = sourcesProtocolVersion >= 4;
                break;
            default:
                supports = false;
                break;
        }

        return supports;
    }

    /**
     * Sends a media playback command to this player.
     *
     * @param urls ArrayList of String urls that it should play.
     * @param startIndex The index from where it should start playback.
     */
    @Override
    public void play(final ArrayList<String> urls, final int startIndex) {
        // Any screen other than the navigator or an active playback is left first via main_screen;
        // that stop is queued ahead of the launch commands below at the same priority.
        String statusText = state.getStatusText();
        if (!"navigator".equals(statusText)
            && !"file_playback".equals(statusText)
            && !"dvd_playback".equals(statusText)
            && !"bluray_playback".equals(statusText)) {
            stopPlayback();
        }
        // Any count other than one, including zero, takes the playlist route when the plugin
        // supports it. A single url, or any list without playlist support, plays only
        // urls.get(startIndex) directly.
        if (urls.size() != 1&& supportsView(ViewType.PLAYLIST)) {
            // Lists the plugin's playlists to find a DMC.m3u left from an earlier call so it can
            // be removed before a fresh one is made.
            send(RemoteCommand.Action.PLUGIN, "pls", new ResponseCallback() {
                @Override
                public void onResult(RemoteCommand.Action action, CommandResult result) {
                    if (result.getStatus() == CommandResult.Status.OK) {
                        ResultItem item = result.findItem("DMC.m3u");
                        if (item != null) {
                            String url = item.getParam("ls_pls_url");
                            try {
                                // Queued without a callback and without waiting; the make request
                                // below follows it in the queue, so a removal failure goes
                                // unreported.
                                send(RemoteCommand.Action.PLUGIN, "pls&ctr=remove&url=" + encodeUrl(url), null);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        send(RemoteCommand.Action.PLUGIN, "pls&ctr=make&name=DMC.m3u", new ResponseCallback() {
                            @Override
                            public void onResult(RemoteCommand.Action action, CommandResult result) {
                                if (result.getStatus() == CommandResult.Status.OK) {
                                    // Lists playlists again because the make reply is not read for
                                    // the new playlist's ls_pls_url.
                                    send(RemoteCommand.Action.PLUGIN, "pls", new ResponseCallback() {
                                        @Override
                                        public void onResult(RemoteCommand.Action action, CommandResult result) {
                                            ResultItem item = result.findItem("DMC.m3u");
                                            if (item != null) {
                                                try {
                                                    String url = encodeUrl(item.getParam("ls_pls_url"));
                                                    // The urls are serialised by Utils.toXml and sent as
                                                    // the request body, which fetchResponse POSTs as
                                                    // text/xml.
                                                    String body = Utils.toXml(urls);
                                                    sendWithBody(RemoteCommand.Action.PLUGIN, "pls&ctr=append&url=" + url, body, null);
                                                    // The start request names the playlist by its fixed
                                                    // plugin path on the same host, not by ls_pls_url,
                                                    // and is queued right after the append without
                                                    // waiting for the append's reply.
                                                    String playUrl = encodeUrl("http://" + name + "/cgi-bin/plugins/remote-control/playlists/DMC.m3u");
                                                    send(RemoteCommand.Action.PLAYBACK_START, "start_playlist_playback&media_url=" + playUrl + "&start_index=" + startIndex, defaultCallback);
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                    notifyResult(RemoteCommand.Action.PLUGIN, CommandResult.createError("internal_error", "unable to encode url"));
                                                }
                                            } else {
                                                notifyResult(RemoteCommand.Action.PLUGIN, CommandResult.createError("internal_error", "Unable to find playlist"));
                                            }
                                        }
                                    });
                                } else {
                                    notifyResult(RemoteCommand.Action.PLUGIN, result);
                                }
                            }
                        });
                    } else {
                        notifyResult(RemoteCommand.Action.PLUGIN, result);
                    }
                }
            });
        } else {
            try {
                // Queued with no callback, so the outcome of launch_media_url is never posted as a
                // ViewEvent.
                send(RemoteCommand.Action.PLAYBACK_START, "launch_media_url&media_url=" + encodeUrl(urls.get(startIndex)), null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                notifyResult(RemoteCommand.Action.PLUGIN, CommandResult.createError("playlist", "Unable to encode url"));
            }
        }
    }

    /**
     * Sets a text for the player.
     * @param text a String representing the text.
     */
    @Override
    public void setText(String text) {
        try {
            // Empty or null text is handled with key presses instead of set_text: SELECT is sent
            // first, then the CLEAR code goes out under the SET_TEXT action so its result is
            // reported as the text change.
            if (text == null || text.length() <= 0) {
                send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(RemoteKey.SELECT), null);
                send(RemoteCommand.Action.SET_TEXT, keyCommands.get(RemoteKey.CLEAR), defaultCallback);
            } else {
                // encodeUrl form-encodes the text, so spaces travel as + and reserved characters
                // as %XX escapes.
                send(RemoteCommand.Action.SET_TEXT, "set_text&text=" + encodeUrl(text), defaultCallback);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests information from the player regarding the currently set text.
     */
    @Override
    public void requestText() {
        // On an OK reply PlayerCommand.run also reparses the shared state from the get_text reply
        // before this callback runs.
        send(RemoteCommand.Action.GET_TEXT, "get_text", new ResponseCallback() {
            @Override
            public void onResult(RemoteCommand.Action action, CommandResult result) {
                String text = Utils.nonNull(result.getParam("text"));
                // Posted sticky with status OK whatever the reply's status; the text is the
                // reply's text parameter passed through Utils.nonNull.
                EventBus.getDefault().postSticky(new ViewEvent(new RemoteCommand(action, RemoteCommand.Status.OK, text)));
            }
        });
    }

    /**
     * Checks if the player is connected and synced.
     * @return true if the player is connected.
     */
    @Override
    public boolean isConnected() {
        return connected.get();
    }

    /**
     * Performs one blocking HTTP exchange and parses the reply with CommandResultParser; a null
     * body means GET, otherwise POST. Exceptions propagate to the caller, and a null parse result
     * is returned as is, which callers check for.
     */
    private CommandResult fetchResponse(String path, String body) throws IOException, XmlPullParserException {
        if (Logger.isExtendedLogging()) {
            Log.i(logTag, "Browsing to " + path);
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(path).openConnection();
        // Only the connect phase is bounded; no read timeout is set, so a host that accepts the
        // connection but never answers blocks the caller.
        connection .setConnectTimeout(15000); /* 15s timeout */
        connection .setDoInput(true);

        InputStream inputStream;
        if (body == null) {
            connection.setRequestMethod("GET");
        } else {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The declared length and the bytes PrintWriter writes both use the platform default
            // charset, so they agree even for non-ASCII text.
            connection.setFixedLengthStreamingMode(body.getBytes().length);
            connection.setRequestProperty("Content-Type", "text/xml");
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.print(body);
            out.close();
        }

        try {
            inputStream = new BufferedInputStream(connection.getInputStream());
        } catch (IOException e) {
            // An HTTP error status throws here; disconnecting also drops its error stream.
            connection.disconnect();
            throw e;
        }

        // The finally closes the stream and releases the connection whether parsing returns or
        // throws.
        try {
            return new CommandResultParser().parse(inputStream);
        } finally {
            inputStream.close();
            connection.disconnect();
        }
    }

    /**
     * Checks if the player is connected to the network, if the IP Address is a Dune Player, and which is the
     * version of the protocol it supports.
     * @return A Reachability enum result that represents the reachability status.
     */
    @Override
    public Reachability getReachability() {
        // Starts as UNEXPECTED_DEVICE_TYPE, which is returned when the host answers but the status
        // reply is null, not OK, or carries no protocol version.
        Reachability result = Reachability.UNEXPECTED_DEVICE_TYPE;
        try {
            // Runs synchronously on the calling thread rather than through the sequencer, so it
            // blocks for the duration of both requests.
            CommandResult status = fetchResponse("http://" + name + "/cgi-bin/do?cmd=status", null);
            if (status != null && status.getStatus() == CommandResult.Status.OK) {
                int protocol_version = status.getProtocolVersion();
                if (protocol_version != -1) {
                    statusProtocolVersion = protocol_version;
                    result = Reachability.REACHABLE;
                }
            }
            // The sources probe runs even when the status probe gave UNEXPECTED_DEVICE_TYPE. Any
            // failure here other than FileNotFoundException reaches the outer catch and turns the
            // result into UNREACHABLE, even after a successful status probe.
            try {
                CommandResult sources = fetchResponse("http://" + name + "/cgi-bin/plugins/remote-control/do?cmd=sources", null);
                if (sources != null && sources.getStatus() == CommandResult.Status.OK) {
                    int protocol_version = sources.getProtocolVersion();
                    if (protocol_version != -1) {
                        sourcesProtocolVersion = protocol_version;
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing plugin page surfaces here as FileNotFoundException. It records
                // sourcesProtocolVersion 0, which keeps PLAYLIST unsupported without marking the player
                // unreachable.
                sourcesProtocolVersion = 0;
            }

        } catch (Throwable t) {
            // Catching Throwable also covers parser exceptions and runtime errors, not only
            // network failures.
            result = Reachability.UNREACHABLE;
        }
        return result;
    }

    /**
     * Sends a stop command to the player.
     */
    public void stopPlayback() {
        // Sent on the ordinary cgi-bin/do path at priority 1; play queues it before launching
        // media from screens other than the navigator or a playback screen.
        send(RemoteCommand.Action.PLAYBACK_STOP, "main_screen", defaultCallback);
    }

    /**
     * Have the state of the player refreshed.
     */
    @Override
    public void refreshState() {
        send(RemoteCommand.Action.PLAYBACK_STATE, "status", new ResponseCallback() {
            @Override
            public void onResult(RemoteCommand.Action action, CommandResult result) {
                // By now PlayerCommand.run has replaced state from this reply if it was OK, so the
                // check reads the fresh status.
                String statusText = state.getStatusText();
                PlaybackState.PlayState playState = state.getPlayState();
                // DVD and Blu-ray playback and the photo viewer always count as playing; file
                // playback counts unless STOPPED or PAUSED, so SEEKING, BUFFERING and NO_STATE
                // count as playing too.
                boolean isPlaying = "dvd_playback".equals(statusText)
                        || "bluray_playback".equals(statusText)
                        || ("file_playback".equals(statusText)
                        && playState != PlaybackState.PlayState.STOPPED
                        && playState != PlaybackState.PlayState.PAUSED)
                        || "photo_viewer".equals(statusText);
                EventBus.getDefault().postSticky(new ViewEvent(new RemoteCommand(action, isPlaying ? RemoteCommand.Status.PLAYING : RemoteCommand.Status.OK)));
            }
        });
    }

    /**
     * Returns the current state of the player.
     * @return A PlaybackState object.
     */
    @Override
    public PlaybackState getState() {
        return this.state;
    }

    /**
     * Seeks to a specific position inside the media stream.
     */
    @Override
    public void seek(final int position) {
        int targetPosition;
        // A seek to exactly the duration is pulled back one second; with a duration of 3600,
        // seek(3600) sends position 3599.
        if (position == state.getDuration()) {
            targetPosition = position - 1;
        } else {
            targetPosition = position;
        }
        // Set before the request is queued so status replies parsed meanwhile do not take their
        // playback_position; PlayerCommand.run clears it once a reply's playback_state differs
        // from the current state's.
        seekPending.set(true);
        final int target = targetPosition;
        send(RemoteCommand.Action.SET_POSITION, "set_playback_state&position=" + String.valueOf(targetPosition), new ResponseCallback() {
            @Override
            public void onResult(RemoteCommand.Action action, CommandResult result) {
                PlaybackState.PlayState playState = state.getPlayState();
                // The key-press fallback applies only while playing or paused; in any other play
                // state the result is reported as it came.
                if (PlaybackState.PlayState.PLAYING.equals(playState) || PlaybackState.PlayState.PAUSED.equals(playState)) {
                    if (result.getStatus() == CommandResult.Status.FAILED) {
                        // Fall back to entering the time code through the search dialog
                        final RemoteKey[] keys = {RemoteKey.KEY0, RemoteKey.KEY1, RemoteKey.KEY2, RemoteKey.KEY3, RemoteKey.KEY4, RemoteKey.KEY5, RemoteKey.KEY6, RemoteKey.KEY7, RemoteKey.KEY8, RemoteKey.KEY9};
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(RemoteKey.RETURN), null);
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(RemoteKey.SEARCH), null);
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(RemoteKey.CLEAR), null);
                        // The target is typed as six digits HHMMSS. Example: target 3725 gives hr
                        // 1, min 2, sec 5, so keys 0,1,0,2,0,5 are pressed; hours wrap at 24, so
                        // 90000 seconds types 01:00:00.
                        int hr = (target / 3600) % 24;
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(keys[hr / 10]), null);
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(keys[hr % 10]), null);
                        int min = (target / 60) % 60;
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(keys[min / 10]), null);
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(keys[min % 10]), null);
                        int sec = target % 60;
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(keys[sec / 10]), null);
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(keys[sec % 10]), null);
                        // The final ENTER goes out under SET_POSITION with the default callback,
                        // so the seek is reported from this key press rather than from the failed
                        // request.
                        send(RemoteCommand.Action.SET_POSITION, keyCommands.get(RemoteKey.ENTER), defaultCallback);
                    } else {
                        notifyResult(action, result);
                    }
                } else {
                    notifyResult(action, result);
                }
            }
        });
    }

    /**
     * Increases the volume of the player.
     */
    @Override
    public void volumeUp() {
        // Presses are coalesced: only the press that finds volumeDelta at 0 queues a command, and
        // later presses only adjust the delta until PlayerCommand.run reads and resets it.
        // Example: three quick presses at volume 20 give delta 3, target 23, which snaps up to 24.
        if (volumeDelta.getAndIncrement() == 0) {
            // The volume value is left empty here; PlayerCommand.run appends the snapped target to
            // this path.
            send(RemoteCommand.Action.VOLUME_UP, "set_playback_state&volume=", defaultCallback);
        }
    }

    /**
     * Decreases the volume of the player.
     */
    @Override
    public void volumeDown() {
        // Same coalescing as volumeUp but counting down; at volume 27 one press targets 26, which
        // snaps down through 25 to 24.
        if (volumeDelta.getAndDecrement() == 0) {
            send(RemoteCommand.Action.VOLUME_DOWN, "set_playback_state&volume=", defaultCallback);
        }
    }

    /**
     * Mutes/Unmutes the player.
     */
    @Override
    public void setMute(boolean mute) {
        // Mute is sent as 1 or 0. SET_MUTE is not among the actions whose reply is parsed into
        // state, so the new mute flag appears only after the next status poll or refresh.
        send(RemoteCommand.Action.SET_MUTE, "set_playback_state&mute=" + (mute ? "1" : "0"), defaultCallback);
    }

    /**
     * Sets the a specific audio track for playback.
     */
    @Override
    public void setAudioTrack(final int number) {
        // SET_AUDIO_TRACK_NO replies are not parsed into state either, so the selected track shows
        // up only after the next status poll or refresh.
        send(RemoteCommand.Action.SET_AUDIO_TRACK_NO, "set_playback_state&audio_track=" + String.valueOf(number), defaultCallback);
    }

    /**
     * Sets the a specific subtitle track for playback.
     */
    @Override
    public void setSubtitleTrack(final int number) {
        // -1 has no set_playback_state form here: a status request first refreshes state, and only
        // when the reported subtitle track is not already -1 a fixed RETURN, SUBTITLE, P+, DOWN,
        // ENTER key sequence drives the on-screen menu. This path posts no ViewEvent.
        if (number == -1) {
            send(RemoteCommand.Action.PLAYBACK_STATE, "status", new ResponseCallback() {
                @Override
                public void onResult(RemoteCommand.Action action, CommandResult result) {
                    if (state.getSubtitleTrack() != number) {
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(RemoteKey.RETURN), null);
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(RemoteKey.SUBTITLE), null);
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(RemoteKey.PPLUS), null);
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(RemoteKey.DOWN), null);
                        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(RemoteKey.ENTER), null);
                    }
                }
            });
        } else {
            send(RemoteCommand.Action.SET_SUBTITLES_TRACK_NO, "set_playback_state&subtitles_track=" + String.valueOf(number), defaultCallback);
        }
    }

    /**
     * Sends a IR like command such as sending a "play" or a "pause" to the player.
     * @param key The key that needs to be sent.
     */
    @Override
    public void pressButton(RemoteKey key) {
        // The key's code string becomes the cmd value on the cgi-bin/do path, and the result is
        // reported through the default callback.
        send(RemoteCommand.Action.PRESS_BUTTON, keyCommands.get(key), defaultCallback);
    }

    /**
     * Every send uses priority 1; only pollRunnable queues its status request at priority 2. How
     * priority and sequence number order the tasks is decided by the sequencer.
     */
    private void send(RemoteCommand.Action action, String url, String body, ResponseCallback callback) {
        sequencer.execute(new PlayerCommand(action, url, body, callback, 1));
    }

    private void send(RemoteCommand.Action action, String url, ResponseCallback callback) {
        send(action, url, null, callback);
    }

    /**
     * Same as send with a body; a non-null body makes fetchResponse POST it.
     */
    private void sendWithBody(RemoteCommand.Action action, String url, String data, ResponseCallback callback) {
        send(action, url, data, callback);
    }

    /**
     * Converts a CommandResult into a non-sticky ViewEvent: FAILED carries "error_kind:
     * error_description", TIMEOUT a localized message, OK no message. A non-sticky post reaches
     * only subscribers registered at that moment.
     */
    private void notifyResult(final RemoteCommand.Action action, final CommandResult result) {
        RemoteCommand command = null;
        switch (result.getStatus()) {
            case FAILED:
                command = new RemoteCommand(action,
                        RemoteCommand.Status.FAILED,
                        result.getParam("error_kind")
                        + ": "
                        + result.getParam("error_description"));
                break;
            case TIMEOUT:
                command = new RemoteCommand(action,
                        RemoteCommand.Status.TIMEOUT,
                        DMCApplication.getInstance().getString(R.string.player_message_timeout));
                break;
            case OK:
                command = new RemoteCommand(action,
                        RemoteCommand.Status.OK);
                break;
        }

        EventBus.getDefault().post(new ViewEvent(command));
    }

    private String encodeUrl(String url) throws UnsupportedEncodingException {
        // URLEncoder applies form encoding; for example "a b/c" becomes a+b%2Fc.
        return URLEncoder.encode(url, "UTF-8");
    }

    private PlaybackState.PlayState parseState(String state) {
        // Any value not listed, including null from a missing key, maps to NO_STATE.
        return "seeking".equals(state) ? PlaybackState.PlayState.SEEKING
                : "buffering".equals(state) ? PlaybackState.PlayState.BUFFERING
                : "playing".equals(state) ? PlaybackState.PlayState.PLAYING
                : "stopped".equals(state) ? PlaybackState.PlayState.STOPPED
                  : "paused".equals(state) ? PlaybackState.PlayState.PAUSED
                    : PlaybackState.PlayState.NO_STATE;
    }

    /**
     * Builds a fresh PlaybackState from the reply parameters instead of updating the current one,
     * so any field the reply lacks keeps the new object's default. A malformed number makes
     * Integer.parseInt throw, which run turns into an error result and a blank state.
     */
    private synchronized PlaybackState parseStatus(Map<String, String> params) {
        PlaybackState state = new PlaybackState();

        boolean hasPlayState = true;
        // Without player_state every reply is treated as media, so position and duration are still
        // taken.
        boolean isMedia = true;
        if (params.containsKey("player_state")) {
            String value = params.get("player_state");
            state.setStatusText(value);
            isMedia = "bluray_playback".equals(value)
                    || "dvd_playback".equals(value)
                    || "file_playback".equals(value);
        }

        boolean ignorePosition = false;
        if (params.containsKey("playback_state")) {
            PlaybackState.PlayState playState = parseState(params.get("playback_state"));
            state.setPlayState(playState);
            // Positions are dropped during media playback while a seek is pending or the player
            // reports seeking or buffering, so those replies set no position.
            ignorePosition = isMedia
                    && (seekPending.get()
                    || playState == PlaybackState.PlayState.SEEKING
                    || playState == PlaybackState.PlayState.BUFFERING);
            if (playState == PlaybackState.PlayState.NO_STATE || playState == PlaybackState.PlayState.DEINITIALIZING) {
                hasPlayState = false;
            }
        }

        if (params.containsKey("playback_url")) {
            state.setTitle(params.get("playback_url"));
        }

        if (params.containsKey("playback_duration")) {
            int duration = Integer.parseInt(params.get("playback_duration"));
            // Duration becomes -1 when there is no play state or the reported value is zero or
            // negative; a reported 5400 with a valid play state is stored as 5400.
            state.setDuration(!hasPlayState || duration <= 0 ? -1 : duration);
        }

        if (!ignorePosition && params.containsKey("playback_position")) {
            // Outside media playback the position is stored as -1 even when the reply reports one.
            state.setPosition(isMedia ? Integer.parseInt(params.get("playback_position")) : -1);
        }

        if (params.containsKey("playback_volume")) {
            state.setVolume(Integer.parseInt(params.get("playback_volume")));
        }

        if (params.containsKey("playback_mute")) {
            state.setMuted(params.get("playback_mute").equals("1"));
        }

        if (params.containsKey("audio_track")) {
            state.setAudioTrack(Integer.parseInt(params.get("audio_track")));
        }

        // Collects audio_track.N.lang from N = 0 upward, stopping at the first missing index, and
        // appends -codec when a non-empty codec is present. Example: 0.lang eng, 0.codec ac3,
        // 1.lang fra gives [eng-ac3, fra]; a gap at index 1 hides index 2.
        ArrayList<String> tracks = new ArrayList<>();
        boolean hasTracks;
        int index = 0;
        do {
            String langKey = String.format(Locale.US, "audio_track.%d.lang", index);
            hasTracks = params.containsKey(langKey);
            if (hasTracks) {
                StringBuilder sb = new StringBuilder(params.get(langKey));
                String codecKey = String.format(Locale.US, "audio_track.%d.codec", index);
                if (params.containsKey(codecKey)) {
                    String codec = params.get(codecKey);
                    if (codec.length() > 0) {
                        sb.append("-").append(codec);
                    }
                }

                tracks.add(sb.toString());
            }
            ++index;
        } while (hasTracks);
        state.setAudioTracks(tracks.toArray(new String[tracks.size()]));

        if (params.containsKey("subtitles_track")) {
            state.setSubtitleTrack(Integer.parseInt(params.get("subtitles_track")));
        }

        // The list is reused for subtitles; toArray already copied the audio tracks into a new
        // array, so clearing the list leaves them intact.
        tracks.clear();
        index = 0;
        do {
            String langKey = String.format(Locale.US, "subtitles_track.%d.lang", index);
            hasTracks = params.containsKey(langKey);
            if (hasTracks) {
                StringBuilder sb = new StringBuilder(params.get(langKey));
                String codecKey = String.format(Locale.US, "subtitles_track.%d.codec", index);
                if (params.containsKey(codecKey)) {
                    String codec = params.get(codecKey);
                    if (codec.length() > 0) {
                        sb.append("-").append(codec);
                    }
                }

                tracks.add(sb.toString());
            }
            ++index;
        } while (hasTracks);
        state.setSubtitles(tracks.toArray(new String[tracks.size()]));

        return state;
    }

    /**
     * Stops all polling actions.
     */
    @Override
    public void stopPolling() {
        // A GET_STATUS already queued still completes, but its callback sees polling false and
        // does not reschedule.
        polling.set(false);
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * Starts polling all polling actions.
     */
    @Override
    public void startPolling() {
        // getAndSet lets only the call that flips polling from false to true post the runnable;
        // removeCallbacks first drops any pending copy so only one is queued on the handler.
        if (!polling.getAndSet(true)) {
            handler.removeCallbacks(pollRunnable);
            handler.post(pollRunnable);
            EventBus.getDefault().postSticky(new PlaybackModeEvent(state));
        }
    }

    /**
     * One queued request: url is the cmd value, a null body means GET, callback may be null, and
     * sequence is assigned by the executor through setSequence and read back by getOrder.
     */
    private class PlayerCommand implements PriorityExecutor.PriorityTask, Runnable {
        private final RemoteCommand.Action action;
        private final String url;
        private final String body;
        private final ResponseCallback callback;
        private final int priority;
        private long sequence;

        public PlayerCommand(RemoteCommand.Action action, String url, ResponseCallback callback, int priority) {
            this(action, url, null, callback, priority);
        }

        public PlayerCommand(RemoteCommand.Action action, String url, String body, ResponseCallback callback, int priority) {
            this.action = action;
            this.url = url;
            this.body = body;
            this.callback = callback;
            this.priority = priority;
        }

        @Override
        public void run() {
            String typeUrl;
            // Plugin actions go to the remote-control plugin's endpoint; every other action goes
            // to the built-in cgi-bin/do.
            if (action == RemoteCommand.Action.PLUGIN || action == RemoteCommand.Action.CHECK_PLUGIN) {
                typeUrl = "cgi-bin/plugins/remote-control/do";
            } else {
                typeUrl = "cgi-bin/do";
            }

            if (Logger.isExtendedLogging()) {
                Log.i(logTag, "Sending command " + action + " to " + name);
            }
            // DISCONNECT is handled without any HTTP request.
            if (action == RemoteCommand.Action.DISCONNECT) {
                connected.set(false);
                seekPending.set(false);
                notifyCallback(new CommandResult(CommandResult.Status.OK));
            } else {
                String path = "http://" + name + "/" + typeUrl + "?cmd=" + url;
                if (action == RemoteCommand.Action.VOLUME_UP || action == RemoteCommand.Action.VOLUME_DOWN) {
                    // The buffered delta is taken and reset atomically, added to the last parsed
                    // volume and clamped to 0..maxVolume; the loop then walks in the action's
                    // direction to the nearest entry of volumeSteps. Example: volume 24 plus one
                    // VOLUME_UP gives 25, stepped up to 27.
                    int targetVolume = Math.max(0, Math.min(state.getVolume() + volumeDelta.getAndSet(0), maxVolume));
                    while (!volumeSteps.contains(targetVolume)) {
                        if (action == RemoteCommand.Action.VOLUME_UP) {
                            ++targetVolume;
                        } else {
                            --targetVolume;
                        }
                    }
                    path += String.valueOf(targetVolume);
                }

                try {
                    // Any exception from here on, including parser and runtime errors, is caught
                    // at the bottom of run.
                    CommandResult response = fetchResponse(path, body);
                    if (response != null) {
                        int protocolVersion = response.getProtocolVersion();
                        if (protocolVersion != -1) {
                            // A protocol version from a plugin check updates sourcesProtocolVersion, and from
                            // any other command statusProtocolVersion. A version of -1 leaves both unchanged.
                            if (action == RemoteCommand.Action.CHECK_PLUGIN) {
                                sourcesProtocolVersion = protocolVersion;
                            } else {
                                statusProtocolVersion = protocolVersion;
                            }
                        }

                        switch (response.getStatus()) {
                            case FAILED:
                                notifyCallback(response);
                                break;
                            case TIMEOUT:
                                notifyCallback(response);
                                break;
                            case OK:
                                Map<String, String> params = response.getParams();
                                // A pending seek stays pending while the reply's playback_state
                                // equals the current state's and clears once they differ; a
                                // missing playback_state parses as NO_STATE.
                                if (seekPending.get()) {
                                    seekPending.set(state.getPlayState() == parseState(params.get("playback_state")));
                                }

                                switch (action) {
                                    default:
                                        break;
                                    case CONNECT:
                                        // CONNECT parses the first state, marks the player
                                        // connected and, if polling was requested, starts the loop
                                        // after removing any pending copy.
                                        state = parseStatus(params);
                                        connected.set(true);
                                        if (polling.get()) {
                                            handler.removeCallbacks(pollRunnable);
                                            handler.post(pollRunnable);
                                        }
                                        break;
                                    case SET_VOLUME:
                                    case VOLUME_UP:
                                    case VOLUME_DOWN:
                                    case PLAYBACK_STATE:
                                    case GET_TEXT:
                                    case GET_STATUS:
                                        // Only these actions refresh the shared state; replies to
                                        // other actions are just passed to the callback.
                                        state = parseStatus(params);
                                        break;
                                }
                                // The callback runs after state has been replaced, so it reads
                                // this reply's values.
                                notifyCallback(response);
                                break;
                        }
                    } else {
                        // A null parse result is reported to the callback as a "parse" error
                        // result.
                        notifyCallback(CommandResult.createError("parse", "unable to parse response"));
                    }
                } catch (Throwable t) {
                    // Any exception resets state to a blank PlaybackState before the error goes to
                    // the callback, so later reads and poll events see that blank state.
                    state = new PlaybackState();
                    t.printStackTrace();
                    notifyCallback(CommandResult.createError("exception", Utils.nonNull(t.getMessage())));
                }
            }
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public long getOrder() {
            return sequence;
        }

        @Override
        public void setSequence(long value) {
            sequence = value;
        }

        /**
         * A null callback drops the result, which is how the sends without a callback discard
         * their outcome.
         */
        private void notifyCallback(CommandResult result) {
            if (callback != null) {
                callback.onResult(action, result);
            }
        }
    }
}
