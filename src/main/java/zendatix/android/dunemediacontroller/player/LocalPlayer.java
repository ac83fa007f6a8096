/*
 * Treats an installed Android app as a player, with its name used as the package name.
 * Reachability is the only real behaviour: it asks the package manager for a launch intent. Every
 * control method does nothing, isConnected always reports true, supportsView accepts every view,
 * and getState returns null.
 */
package zendatix.android.dunemediacontroller.player;

import android.content.Intent;
import android.content.pm.PackageManager;

import zendatix.android.dunemediacontroller.DMCApplication;

import java.util.ArrayList;

public class LocalPlayer extends Player {

	public LocalPlayer(String name) {
		super(name);
	}
	
	@Override
	public Reachability getReachability() {
		PackageManager pm = DMCApplication.getInstance().getPackageManager();
		// The package manager returns null when no installed package by this name has a launch
		// activity, and that case maps to UNREACHABLE.
		Intent intent = pm.getLaunchIntentForPackage(name);
		return (intent != null) ? Reachability.REACHABLE : Reachability.UNREACHABLE;
	}

	@Override
	public void connect(boolean poll) {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public void refreshState() {
	}

	@Override
	public PlaybackState getState() {
		// There is no PlaybackState here, so callers must check for null before reading fields.
		return null;
	}

	@Override
	public void play(ArrayList<String> urls, int selection) {
	}

	@Override
	public boolean supportsView(ViewType viewType) {
		return true;
	}

	@Override
	public void seek(int position) {
	}

	@Override
	public void volumeUp() {
	}

	@Override
	public void volumeDown() {
	}

	@Override
	public void setMute(boolean mute) {
	}

	@Override
	public void setAudioTrack(int track) {
	}

	@Override
	public void setSubtitleTrack(int track) {
	}

	@Override
	public void pressButton(RemoteKey key) {
	}

	@Override
	public void setText(String text) {
	}

	@Override
	public void requestText() {
	}

	@Override
	public void stopPolling() {
	}

	@Override
	public void startPolling() {
	}
}
