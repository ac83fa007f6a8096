/*
 * Exercises a DUNE Player from PlayerFactory against a DunePlayerStandIn device on the loopback
 * address. The player reports through the default EventBus. The two onEvent handlers put each
 * RemoteCommand and PlaybackState into one queue, and next and ok take from it in arrival order,
 * so each test's waits must follow the order in which the player finishes its work. setUp starts
 * the device before creating the player, and tearDown stops polling before unregistering and
 * stopping the device.
 */
package zendatix.android.dunemediacontroller.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import zendatix.android.dunemediacontroller.connection.MediaLocation;
import zendatix.android.dunemediacontroller.events.PlaybackModeEvent;
import zendatix.android.dunemediacontroller.events.ViewEvent;
import zendatix.android.dunemediacontroller.player.RemoteCommand.Action;
import zendatix.android.dunemediacontroller.stub.DunePlayerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DunePlayerTest {
    private static final String MOVIE = "http://media/movie one.mkv";
    /**
     * The queue is filled on the bus's posting thread and drained on the test thread, which a
     * blocking queue allows.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private DunePlayerStandIn device;
    private Player player;

    @Before
    public void setUp() throws Exception {
        // The device is created with 0, and the port it actually uses is read back with getPort
        // when the player is created.
        device = new DunePlayerStandIn(0);
        device.start();
        // Clears sticky events that earlier tests left on the shared default bus.
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().register(this);
        player = PlayerFactory.create(MediaLocation.SourceType.DUNE, "127.0.0.1:" + device.getPort());
    }

    @After
    public void tearDown() {
        player.stopPolling();
        EventBus.getDefault().unregister(this);
        device.stop();
    }

    /**
     * greenrobot EventBus finds handlers by their onEvent name and parameter type, so
     * register(this) delivers both event kinds here.
     */
    public void onEvent(ViewEvent event) {
        events.add(event.getCommand());
    }

    public void onEvent(PlaybackModeEvent event) {
        events.add(event.getState());
    }

    /** Waits for the next event of the given kind: an Action's RemoteCommand or a PlaybackState. */
    private <T> T next(Object kind) throws InterruptedException {
        // Each poll waits up to 10 s. Events that don't match are dropped, not kept, and a poll
        // that times out ends the search with an AssertionError.
        for (Object event; (event = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            // PlaybackState.class matches by type; any other kind is compared by identity with the
            // command's Action.
            if (kind == PlaybackState.class ? event instanceof PlaybackState
                    : event instanceof RemoteCommand && ((RemoteCommand) event).getAction() == kind) {
                @SuppressWarnings("unchecked") T found = (T) event;
                return found;
            }
        }
        throw new AssertionError("no event " + kind);
    }

    private RemoteCommand ok(Action action) throws InterruptedException {
        RemoteCommand command = next(action);
        // The command's text is the failure message; + "" turns a null text into "null".
        assertEquals(command.getText() + "", RemoteCommand.Status.OK, command.getStatus());
        return command;
    }

    private void connect() throws InterruptedException {
        player.connect(false);
        ok(Action.CONNECT);
    }

    @Test
    public void connectsAndPlaysOneUrl() throws Exception {
        // Reachability is probed before any connect.
        assertEquals(Player.Reachability.REACHABLE, player.getReachability());
        connect();
        assertTrue(player.isConnected());
        assertTrue(player.supportsView(Player.ViewType.TEXT) && player.supportsView(Player.ViewType.PLAYLIST));

        player.play(new ArrayList<>(Arrays.asList(MOVIE)), 0);
        player.refreshState();
        // refreshState answers with a PLAYBACK_STATE command, whose status must be PLAYING.
        assertEquals(RemoteCommand.Status.PLAYING, this.<RemoteCommand>next(Action.PLAYBACK_STATE).getStatus());
        assertEquals(MOVIE, player.getState().getTitle());
    }

    @Test
    public void playsSeveralUrlsThroughThePlaylistPlugin() throws Exception {
        connect();
        for (String[] urls : new String[][]{{"http://m/a.mkv", "http://m/b.mkv", "http://m/c.mkv"}, {"http://m/d.mkv", "http://m/e.mkv"}}) {
            player.play(new ArrayList<>(Arrays.asList(urls)), 1);
            ok(Action.PLAYBACK_START);
            player.refreshState();
            next(Action.PLAYBACK_STATE);
            assertEquals(urls[1], player.getState().getTitle());
        }
    }

    @Test
    public void pollingReportsTheStateThatTheCommandsSet() throws Exception {
        // connect(true) also starts polling. The first polled state must read "navigator" before
        // anything plays.
        player.connect(true);
        ok(Action.CONNECT);
        assertEquals("navigator", this.<PlaybackState>next(PlaybackState.class).getStatusText());

        player.play(new ArrayList<>(Arrays.asList(MOVIE)), 0);
        player.seek(600);
        player.volumeUp();
        player.setMute(true);
        player.setAudioTrack(1);
        player.setSubtitleTrack(0);
        // next drops what it skips, so these actions are awaited in the order the commands were
        // issued.
        for (Action action : new Action[]{Action.SET_POSITION, Action.VOLUME_UP, Action.SET_MUTE, Action.SET_AUDIO_TRACK_NO, Action.SET_SUBTITLES_TRACK_NO}) {
            ok(action);
        }
        // Idling runs work posted to the main looper before the next polled state is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        PlaybackState state = next(PlaybackState.class);

        assertEquals(MOVIE, state.getTitle());
        assertEquals(PlaybackState.PlayState.PLAYING, state.getPlayState());
        assertEquals(DunePlayerStandIn.MEDIA_DURATION, state.getDuration());
        // The position starts at the 600 of the seek, and the upper bound allows up to 20 more
        // while playback runs on.
        assertTrue(state.getPosition() >= 600 && state.getPosition() < 620);
        // This is the volume expected after a single volumeUp from the device's starting level.
        assertEquals(51, state.getVolume());
        assertTrue(state.isMuted());
        // Track 1 is "ger-DTS" in the audio list, and subtitle 0 is "eng-SRT".
        assertEquals(1, state.getAudioTrack());
        assertArrayEquals(new String[]{"eng-AC3", "ger-DTS"}, state.getAudioTracks());
        assertEquals(0, state.getSubtitleTrack());
        assertArrayEquals(new String[]{"eng-SRT", "fre"}, state.getSubtitles());
    }

    @Test
    public void pressesButtonsAndSetsText() throws Exception {
        connect();
        player.play(new ArrayList<>(Arrays.asList(MOVIE)), 0);
        player.pressButton(Player.RemoteKey.PAUSE);
        ok(Action.PRESS_BUTTON);
        // The device records each request it receives, and the PAUSE key must arrive as this
        // ir_code command.
        assertTrue(device.getReceived().contains("cmd=ir_code&ir_code=E11EBF00"));
        player.setText("hello world");
        ok(Action.SET_TEXT);
        player.requestText();
        // The text set above is read back from the device unchanged.
        assertEquals("hello world", ok(Action.GET_TEXT).getResultText());

        player.startPolling();
        // The first polled state is skipped. The state read after idling must show the pause.
        next(PlaybackState.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.PlayState.PAUSED, this.<PlaybackState>next(PlaybackState.class).getPlayState());
    }

    @Test
    public void reportsAFailedCommandAndAHostThatDoesNotAnswer() throws Exception {
        connect();
        player.seek(60);
        // Seeking with nothing playing fails, and the device's error text comes back as the
        // command's text.
        RemoteCommand failed = next(Action.SET_POSITION);
        assertEquals(RemoteCommand.Status.FAILED, failed.getStatus());
        assertEquals("illegal_state: no media is being played", failed.getText().toString());

        device.stop();
        // Once the device stops, the probe reports UNREACHABLE, and connect reports a FAILED
        // CONNECT command instead of throwing.
        assertEquals(Player.Reachability.UNREACHABLE, player.getReachability());
        player.connect(false);
        assertEquals(RemoteCommand.Status.FAILED, this.<RemoteCommand>next(Action.CONNECT).getStatus());
    }
}
