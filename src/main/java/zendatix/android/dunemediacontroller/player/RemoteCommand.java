/*
 * Carries the outcome of a player action: the Action, a Status, an optional PlaybackState and
 * optional text. TestPlayer builds one per call and posts it inside a ViewEvent. As a Parcelable
 * it writes action and status by name, the state as a nested Parcelable, and the text through
 * TextUtils. readFromParcel reads them back in that same order.
 */
package zendatix.android.dunemediacontroller.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class RemoteCommand implements Parcelable {
	public enum Action {
		CONNECT,
		DISCONNECT,
		PLAYBACK_START,
		PLAYBACK_STOP,
		PLAYBACK_STATE,
		GET_STATUS,
		GET_TEXT,
		SET_TEXT,
		PRESS_BUTTON,
		SET_POSITION,
		SET_VOLUME,
		VOLUME_UP,
		VOLUME_DOWN,
		SET_MUTE,
		SET_AUDIO_TRACK_NO,
		SET_SUBTITLES_TRACK_NO,
		CHECK_PLUGIN,
		PLUGIN
	}
	
	public enum Status {
		OK,
		STATUS,
		FAILED,
		TIMEOUT,
		PLAYING
	}
	
	private Action action;
	private Status status;
	private PlaybackState state;
	private CharSequence text;
	
	public RemoteCommand(Action action, Status status, PlaybackState state, CharSequence text) {
		this.action = action;
		this.status = status;
		this.state = state;
		this.text = text;
	}
	
	/**
	 * The shorter constructors pass null for the parts a command does not carry.
	 */
	public RemoteCommand(Action action, Status status, CharSequence text) {
		this(action, status, null, text);
	}
	
	public RemoteCommand(Action action, Status status) {
		this(action, status, null, null);
	}

	public Action getAction() {
		return action;
	}

	public Status getStatus() {
		return status;
	}

	public PlaybackState getState() {
		return state;
	}

	public CharSequence getText() {
		return text;
	}
	
	/**
	 * Text counts as a result only for GET_TEXT. For other actions it holds things such as the
	 * played URL or the new volume, so null comes back instead.
	 */
	public CharSequence getResultText() {
		return (action == Action.GET_TEXT) ? text : null;
	}

	public static final Parcelable.Creator<RemoteCommand> CREATOR 
		= new Creator<RemoteCommand>() {
			
			@Override
			public RemoteCommand[] newArray(int count) {
				return new RemoteCommand[count];
			}
			
			@Override
			public RemoteCommand createFromParcel(Parcel parcel) {
				return new RemoteCommand(parcel);
			}
		};
		
	public RemoteCommand(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	private void readFromParcel(Parcel parcel) {
		// The names come from String.valueOf in writeToParcel. Action and status must therefore be
		// non-null when written, because "null" matches no constant and valueOf would throw.
		this.action = Action.valueOf(parcel.readString());
		this.status = Status.valueOf(parcel.readString());
		// PlaybackState's class loader lets its CREATOR be found. A null state written by
		// writeParcelable reads back as null.
		this.state = parcel.readParcelable(PlaybackState.class.getClassLoader());
		// The paired TextUtils write and read keep null text as null.
		this.text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(String.valueOf(action));
		dest.writeString(String.valueOf(status));
		dest.writeParcelable(state, flags);
		TextUtils.writeToParcel(text, dest, 0);
	}
}
