package com.meldezo.player;

import android.media.AudioManager;

public class RemoteControlHelper {

	/**
	 * Registers the player's remote control client, so the lock screen shows its metadata.
	 */
	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
		audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClientObject());
	}
}
