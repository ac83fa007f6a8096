/*
 * Abstract base for every controllable player. Subclasses implement connecting, reachability,
 * polling, playback, seeking, volume, track selection, remote keys and on-screen text. The nested
 * enums are the shared vocabulary: the keys pressButton accepts, the results getReachability
 * gives, and the views the UI asks about through supportsView. Subclasses share the name, state
 * and maxVolume fields, and one static executor.
 */
package zendatix.android.dunemediacontroller.player;

import zendatix.android.dunemediacontroller.helper.PriorityExecutor;

import java.util.ArrayList;

public abstract class Player {
	
	public enum RemoteKey {
		KEY0,
		KEY1,
		KEY2,
		KEY3,
		KEY4,
		KEY5,
		KEY6,
		KEY7,
		KEY8,
		KEY9,
						
		A,
		B,
		C,
		D,
		
		ANGLE,
		AUDIO,
		CLEAR,
		UP,
		DOWN,
		LEFT,
		RIGHT,
		EJECT,
		ENTER,
		RETURN,
		SELECT,
		FORWARD,
		REWIND,
		INFO,
		MODE,
		MUTE,
		PREV,
		NEXT,
		PLAY,
		PAUSE,
		STOP,
		PMINUS,
		PPLUS,
		POWER,
		POPUPMENU,
		RECORD,
		SEARCH,
		SLOW,
		SUBTITLE,
		TOPMENU,
		URL,
		VMINUS,
		VPLUS,
		ZOOM,
		REPEAT,
		SHUFFLE,
		SETUP
	}
	
	public enum Reachability {
		UNREACHABLE,
		REACHABLE,
		UNEXPECTED_DEVICE_TYPE
	}
	
	public enum ViewType {
		STATUS_OVERVIEW,
		MEDIA_PLAYBACK,
		TEXT,
		PLAYLIST
	}
	
	/**
	 * LocalPlayer uses this as a package name, PlayerFactory.matches compares it with a DUNE
	 * location's path, and TestPlayer passes "".
	 */
	protected final String name;
	/**
	 * Left unset here, so it stays null until a subclass assigns it; TestPlayer does so in its
	 * constructor.
	 */
	protected PlaybackState state;		
	protected int maxVolume;
	/**
	 * Static, so one executor is shared by every Player instance of every subclass.
	 */
	protected final static PriorityExecutor sequencer = new PriorityExecutor(1);
	
	public Player(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * In TestPlayer, poll decides whether state polling starts or stops.
	 */
	public abstract void connect(boolean poll);
	
	public abstract void disconnect();
	
	public abstract Reachability getReachability();

	public abstract boolean isConnected();
	
	public abstract void refreshState();

	public abstract PlaybackState getState();

	public abstract void play(ArrayList<String> urls, int selection);

	public abstract boolean supportsView(ViewType viewType);

	public abstract void seek(int position);

	public abstract void volumeUp();

	public abstract void volumeDown();

	public abstract void setMute(boolean mute);

	public abstract void setAudioTrack(int track);

	public abstract void setSubtitleTrack(int track);

	public abstract void pressButton(RemoteKey key);

	public abstract void setText(String text);

	public abstract void requestText();

	public abstract void startPolling();

	public abstract void stopPolling();
}
