package com.meldezo.player;

import android.content.ComponentName;
import android.media.AudioManager;

public class MediaButtonHelper {

	/**
	 * Routes the media buttons (and headset buttons) to the given receiver.
	 */
	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
