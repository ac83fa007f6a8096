/*
 * Holds one snapshot of a player's playback: status text and title, timing and volume numbers, the
 * chosen audio and subtitle tracks with their name lists, and a PlayState. The no-argument
 * constructor marks every unknown number as -1 and every list as empty. Instances cross process or
 * component boundaries as a Parcelable. writeToParcel and readFromParcel must handle the fields in
 * exactly the same order, because a Parcel stores bare values with no field names.
 */
package zendatix.android.dunemediacontroller.player;

import android.os.Parcel;
import android.os.Parcelable;

public class PlaybackState implements Parcelable {
	public enum PlayState {
		NO_STATE,
		PLAYING,
		STOPPED,
		PAUSED,
		BUFFERING,
		DEINITIALIZING,
		SEEKING
	}
	
	private String statusText;
	private String title;
	private int duration;
	private int position;
	private int volume;
	private boolean muted;
	private int audioTrack;
	private String[] audioTracks;
	private int subtitleTrack;
	private String[] subtitles;
	private PlayState playState;

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public int getAudioTrack() {
		return audioTrack;
	}

	public void setAudioTrack(int audioTrack) {
		this.audioTrack = audioTrack;
	}

	public String[] getAudioTracks() {
		return audioTracks;
	}

	public void setAudioTracks(String[] audioTracks) {
		this.audioTracks = audioTracks;
	}

	public int getSubtitleTrack() {
		return subtitleTrack;
	}

	public void setSubtitleTrack(int subtitleTrack) {
		this.subtitleTrack = subtitleTrack;
	}

	public String[] getSubtitles() {
		return subtitles;
	}

	public void setSubtitles(String[] subtitles) {
		this.subtitles = subtitles;
	}

	public PlayState getPlayState() {
		return playState;
	}

	public void setPlayState(PlayState playState) {
		this.playState = playState;
	}
	
	/**
	 * Defaults mean "nothing known yet": -1 for numbers, empty arrays, NO_STATE and a "not
	 * connected" status. Readers can then tell an unknown value from a real 0.
	 */
	public PlaybackState() {
		statusText = "not connected";
		title = "";
		duration = -1;
		position = -1;
		volume = -1;
		muted = false;
		audioTrack = -1;
		audioTracks = new String[]{};
		subtitleTrack = -1;
		subtitles = new String[]{};
		playState = PlayState.NO_STATE;
	}

	/**
	 * Android looks this field up by name to rebuild instances. RemoteCommand reaches it through
	 * readParcelable.
	 */
	public static final Parcelable.Creator<PlaybackState> CREATOR 
		= new Creator<PlaybackState>() {
			
			@Override
			public PlaybackState[] newArray(int count) {
				return new PlaybackState[count];
			}
			
			@Override
			public PlaybackState createFromParcel(Parcel parcel) {
				return new PlaybackState(parcel);
			}
		};
	
	public PlaybackState(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	/**
	 * Reads back in the order writeToParcel wrote. Adding a field means changing both methods at
	 * the same position.
	 */
	private void readFromParcel(Parcel parcel) {
		this.statusText = parcel.readString();
		this.title = parcel.readString();
		this.duration = parcel.readInt();
		this.position = parcel.readInt();
		this.volume = parcel.readInt();
		// muted travels as the string "true" or "false". Boolean.valueOf gives false for any other
		// string, including null.
		this.muted = Boolean.valueOf(parcel.readString());
		this.audioTrack = parcel.readInt();
		// A null array written by setAudioTracks(null) comes back as null here, not empty.
		this.audioTracks = parcel.createStringArray();
		this.subtitleTrack = parcel.readInt();
		this.subtitles = parcel.createStringArray();
		// The name written by String.valueOf is parsed back here. playState must be non-null when
		// written, because "null" is not a constant and valueOf throws IllegalArgumentException.
		this.playState = PlayState.valueOf(parcel.readString());
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(statusText);
		dest.writeString(title);
		dest.writeInt(duration);
		dest.writeInt(position);
		dest.writeInt(volume);
		dest.writeString(String.valueOf(muted));
		dest.writeInt(audioTrack);
		dest.writeStringArray(audioTracks);
		dest.writeInt(subtitleTrack);
		dest.writeStringArray(subtitles);
		dest.writeString(String.valueOf(playState));
	}
}
