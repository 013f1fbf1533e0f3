/*
 * Reacts to two system broadcasts. When audio is about to become noisy it shows a
 * headphones-disconnected toast. For a media button press it turns the key into an action word and
 * rebroadcasts it as RECEIVER_ACTION with an "action" extra; key releases and unlisted keys send
 * nothing.
 */
package com.meldezo.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

// ================media button receiver==============
public class MusicIntentReceiver extends BroadcastReceiver {

	/**
	 * Set by the switch below and read only within the same call.
	 */
	private String myAction;
	public static final String RECEIVER_ACTION = "com.meldezo.player.mediapressevent";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			Toast.makeText(context, "Headphones disconnected.",
					Toast.LENGTH_SHORT).show();
		} 
		else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {

			try {
				KeyEvent key = (KeyEvent) intent.getExtras().get(
						Intent.EXTRA_KEY_EVENT);
				if (key.getAction() != KeyEvent.ACTION_DOWN)
					return;

				switch (key.getKeyCode()) {
				// The headset hook button and play/pause both map to togglePlayPause.
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					myAction = "togglePlayPause";
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					myAction = "next";
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					myAction = "prev";
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					myAction = "stop";
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					myAction = "pause";
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					myAction = "play";
					break;
				default:
					return;
				}

				Intent myIntent = new Intent();
				myIntent.putExtra("action", myAction);
				myIntent.setAction(RECEIVER_ACTION);
				context.sendBroadcast(myIntent);
			} catch (Exception e) {
				// A missing extras bundle or key event lands here, and nothing is sent.
				e.printStackTrace();
			}
		}
	}
}
