package com.meldezo.player;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	/**
	 * Wakes the device up and keeps it awake while the alarm starts the player.
	 */
	public static void acquire(Context context) {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "meldezo:alarm");
		wakeLock.acquire(60 * 1000);
	}
}
