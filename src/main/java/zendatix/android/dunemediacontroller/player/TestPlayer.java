/*
 * Simulates a player without any device. Each control method updates the shared PlaybackState
 * where it applies, then posts a RemoteCommand with Status.OK, wrapped in a ViewEvent, on the
 * default EventBus. Starting polling schedules pollRunnable on the main-thread Handler. After play
 * has been called, each one-second tick advances a fake position, and each tick posts the state as
 * a sticky PlaybackModeEvent. stopPolling and disconnect remove pending ticks. The same
 * PlaybackState object is mutated by the ticks and the control methods, returned by getState and
 * sent by refreshState, so receivers see later changes to it.
 */
package zendatix.android.dunemediacontroller.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.greenrobot.event.EventBus;

import zendatix.android.dunemediacontroller.events.PlaybackModeEvent;
import zendatix.android.dunemediacontroller.events.ViewEvent;
import zendatix.android.dunemediacontroller.helper.Logger;
import zendatix.android.dunemediacontroller.helper.Utils;
import zendatix.android.dunemediacontroller.player.RemoteCommand.Action;
import zendatix.android.dunemediacontroller.player.RemoteCommand.Status;

import java.util.ArrayList;
import java.util.HashMap;

public final class TestPlayer extends Player {
	/**
	 * Every key maps to "", so pressButton sends empty text. RECORD is the only RemoteKey not
	 * listed, so pressing it sends null text.
	 */
	public static final HashMap<RemoteKey, String> supportedKeys = new HashMap<RemoteKey, String>() {
		{
			put(RemoteKey.EJECT, "");
			put(RemoteKey.MUTE, "");
			put(RemoteKey.MODE, "");
			put(RemoteKey.POWER,"");
			put(RemoteKey.A, "");
			put(RemoteKey.B, "");
			put(RemoteKey.C, "");
			put(RemoteKey.D, "");
			put(RemoteKey.KEY1, "");
			put(RemoteKey.KEY2, "");
			put(RemoteKey.KEY3, "");
			put(RemoteKey.KEY4, "");
			put(RemoteKey.KEY5, "");
			put(RemoteKey.KEY6, "");
			put(RemoteKey.KEY7, "");
			put(RemoteKey.KEY8, "");
			put(RemoteKey.KEY9, "");
			put(RemoteKey.KEY0, "");
			put(RemoteKey.CLEAR, "");
			put(RemoteKey.SELECT, "");
			put(RemoteKey.VPLUS, "");
			put(RemoteKey.VMINUS, "");
			put(RemoteKey.PPLUS, "");
			put(RemoteKey.PMINUS, "");
			put(RemoteKey.SEARCH, "");
			put(RemoteKey.ZOOM, "");
			put(RemoteKey.SETUP, "");
			put(RemoteKey.UP, "");
			put(RemoteKey.DOWN, "");
			put(RemoteKey.LEFT, "");
			put(RemoteKey.RIGHT, "");
			put(RemoteKey.ENTER, "");
			put(RemoteKey.RETURN, "");
			put(RemoteKey.INFO, "");
			put(RemoteKey.POPUPMENU, "");
			put(RemoteKey.TOPMENU, "");
			put(RemoteKey.PLAY, "");
			put(RemoteKey.PAUSE, "");
			put(RemoteKey.PREV, "");
			put(RemoteKey.NEXT, "");
			put(RemoteKey.STOP, "");
			put(RemoteKey.SLOW, "");
			put(RemoteKey.REWIND, "");
			put(RemoteKey.FORWARD, "");
			put(RemoteKey.SUBTITLE, "");
			put(RemoteKey.ANGLE, "");
			put(RemoteKey.AUDIO, "");
			put(RemoteKey.REPEAT, "");
			put(RemoteKey.SHUFFLE, "");
			put(RemoteKey.URL, "");
		}
	};
	
	private final String tag = "TestPlayer";
	/**
	 * Bound to the main looper, so pollRunnable runs on the UI thread and mutates state there.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Static, so the position is shared by all TestPlayer instances and carries over to a new one.
	 */
	private static int playbackPosition = 0;
	private boolean connected = false;
	private boolean polling = false;
	private boolean playing = false;
	// Simulates playback progress and reports the state once per second while polling
	private final Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			if (playing) {
				state.setStatusText("file_playback");
				state.setVolume(100);
				state.setDuration(432000);
				state.setTitle("saving private ryan");
				// The position moves up by one per tick and wraps to 0 past the duration. For
				// example, 432000 becomes 432001, which exceeds 432000, so it resets to 0.
				playbackPosition++;
				if (playbackPosition > state.getDuration())
					playbackPosition = 0;
				state.setPosition(playbackPosition);
			}
			else {
				state.setStatusText("navigator");
			}
			// It reschedules itself only while polling. Once stopPolling clears the flag, a tick
			// already running still updates state but posts nothing and ends the chain.
			if (polling) {
				// Sticky, so a subscriber that registers later still receives the latest state.
				EventBus.getDefault().postSticky(new PlaybackModeEvent(state));
				handler.postDelayed(pollRunnable, 1000);
			}
		}
	};

	public TestPlayer() {
		super("");
		connected = false;
		state = new PlaybackState();
		maxVolume = 100;
	}
	
	@Override
	public void connect(boolean poll) {
		// Connecting only sets the flag; there is nothing to open.
		if (!connected) {
			connected = true;
		}
		// poll starts the once-a-second state updates, false stops them. CONNECT is reported either
		// way.
		if (poll) {
			startPolling();
		}
		else {
			stopPolling();
		}
		sendCommand(Action.CONNECT, Status.OK, null, null);
	}
	
	@Override
	public void disconnect() {
		// Polling is stopped first so no further ticks repost. The final sticky event then
		// publishes the current state.
		stopPolling();
		connected = false;
		sendCommand(Action.DISCONNECT, Status.OK, null, null);
		EventBus.getDefault().postSticky(new PlaybackModeEvent(state));
	}
	
	@Override
	public boolean supportsView(ViewType viewType) {
		return true;
	}
	  	
	@Override
	public void setText(String text) {
		sendCommand(Action.SET_TEXT, Status.OK, null, text);
	}
	
	@Override
	public void requestText() {
		sendCommand(Action.GET_TEXT, Status.OK, null, "");
	}

	@Override
	public Reachability getReachability() {
        return Reachability.REACHABLE;
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}
	
	@Override
	public void play(ArrayList<String> urls, int selection) {
		Utils.toXml(urls);
		// From the next tick on, pollRunnable fills in playback fields. urls.get throws
		// IndexOutOfBoundsException when selection is outside the list.
		playing = true;
		sendCommand(Action.PLAYBACK_START, Status.OK, null, urls.get(selection));
	}

	@Override
	public void refreshState() {
		sendCommand(Action.PLAYBACK_STATE, Status.OK, state, null);
	}
	
	@Override
	public PlaybackState getState() {
		return state;
	}

	@Override
	public void seek(int position) {
		// While playing, the next tick overwrites this value from playbackPosition, which seek
		// leaves unchanged.
		state.setPosition(position);
		sendCommand(Action.SET_POSITION, Status.OK, null, String.valueOf(position));
	}

	@Override
	public void volumeUp() {
		// The result is clamped to 0 through maxVolume. From the initial -1 the first step gives
		// 0; at 100 it stays 100. The text sent is the clamped value.
		int volume = state.getVolume() + 1;
		state.setVolume(Math.min(Math.max(volume, 0), maxVolume));
		sendCommand(Action.SET_VOLUME, Status.OK, null, String.valueOf(state.getVolume()));
	}

	@Override
	public void volumeDown() {
		// The same clamp applies: from 0 it stays 0.
		int volume = state.getVolume() - 1;
		state.setVolume(Math.min(Math.max(volume, 0), maxVolume));
		sendCommand(Action.SET_VOLUME, Status.OK, null, String.valueOf(state.getVolume()));
	}

	@Override
	public void setMute(boolean mute) {
		state.setMuted(mute);
		sendCommand(Action.SET_MUTE, Status.OK, null, String.valueOf(mute));
	}

	@Override
	public void setAudioTrack(int track) {
		state.setAudioTrack(track);
		sendCommand(Action.SET_AUDIO_TRACK_NO, Status.OK, null, String.valueOf(track));
	}

	@Override
	public void setSubtitleTrack(int track) {
		state.setSubtitleTrack(track);
		sendCommand(Action.SET_SUBTITLES_TRACK_NO, Status.OK, null, String.valueOf(track));
	}

	@Override
	public void pressButton(RemoteKey key) {
		if (Logger.isLoggable())
			Log.i(tag, "Sending command " + key);
		sendCommand(Action.PRESS_BUTTON, Status.OK, null, supportedKeys.get(key));
	}
	
	private static long commandCount = 0;
	/**
	 * The state parameter shadows the field, so only refreshState attaches a state. post is not
	 * sticky, so only subscribers registered at that moment receive the command.
	 */
	private void sendCommand(Action action, Status status, PlaybackState state, String text) {
		commandCount++;
		RemoteCommand command = new RemoteCommand(action, status, state, text);
		EventBus.getDefault().post(new ViewEvent(command));
	}

	@Override
	public void stopPolling() {
		polling = false;
		handler.removeCallbacks(pollRunnable);
	}

	@Override
	public void startPolling() {
		// The guard keeps a second call from posting pollRunnable again, which would start a
		// second chain and double the tick rate.
		if (!polling) {
			polling = true;
			handler.post(pollRunnable);
		}
	}
}
