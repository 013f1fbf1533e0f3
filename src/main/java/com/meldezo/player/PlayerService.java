/*
 * Plays audio as an Android service with two players: a MultiPlayer for live streams and a shared
 * MediaPlayer for on-demand and sleep-timer files. onCreate requests audio focus once and builds
 * both players and a Wi-Fi lock. onStartCommand reads streamSrc, streamType and streamPos from the
 * intent and starts the matching player, gated by canStart and by the focus result saved at
 * creation. The focus listener and the player callbacks keep the static isPlaying flag and
 * canStart in step. Failures reach the UI as a PLAYERSERVICE_RESULT broadcast built by sendResult.
 */
package com.meldezo.player;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service implements PlayerCallback, OnPreparedListener, OnBufferingUpdateListener, OnErrorListener, OnCompletionListener {
	/**
	 * Static so other classes can reach the live player; onDestroy sets it to null, which the null
	 * checks in the focus listener and onStartCommand rely on.
	 */
	public static MultiPlayer multiPlayer;
	public static AudioManager audioManager;
	/**
	 * Result of the single focus request made in onCreate; both start paths play only if it equals
	 * AUDIOFOCUS_REQUEST_GRANTED, and it is never requested again.
	 */
	public static int audioFocusRequest;

	private static MediaPlayer odPlayer = null;

	/**
	 * Set by onPrepared; until then getFileDuration returns 0 instead of asking an unprepared
	 * player.
	 */
	private static boolean isPrepared;
	public static boolean isPlaying = false;

	/**
	 * True when a new start may be issued: set in onCreate and on focus loss, cleared once a
	 * player has been started or prepared.
	 */
	private boolean canStart = false;
	/**
	 * Marks that the focus listener, not the user, paused the on-demand player, so focus gain
	 * resumes only that case.
	 */
	private boolean odPausedByFocusLoss = false;

	private static String streamSrc;
	private String streamType;
	/**
	 * Start offset in milliseconds, passed to MediaPlayer.seekTo in onPrepared; 0 means play from
	 * the beginning.
	 */
	private int streamPos;

    private WifiLock mWifiLock;

    @Override
    public void onCreate() {
        BugSenseHandler.initAndStartSession(this, "fec33ea0");
        BugSenseHandler.addCrashExtraData("stationCallSign", ActivityPlayer.config_myCallSign);

		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		audioFocusRequest = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		multiPlayer = new MultiPlayer(this, 1500, 700);

		// URL.setURLStreamHandlerFactory may be set only once per process and throws an Error on a
		// second call, so the catch lets a recreated service carry on; the factory sends icy URLs
		// to IcyURLStreamHandler and returns null so other protocols keep their default handlers.
		try {
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				public URLStreamHandler createURLStreamHandler(String protocol) {
					if ("icy".equals(protocol))	return new IcyURLStreamHandler();
					return null;
				}
			});
		}
		catch (Throwable t) {}

		odPlayer = new MediaPlayer();
		canStart = true;

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "g6_lock");
        // Not reference counted, so the repeated acquire calls in onStartCommand are undone by the
        // single release in onDestroy.
        mWifiLock.setReferenceCounted(false);
	}

	/**
	 * Transient loss stops the live stream but leaves isPlaying as is, so a later gain restarts it
	 * only once isPlaying has been cleared, for example by playerStopped; full loss clears
	 * isPlaying directly, so gain restarts from streamSrc.
	 */
	OnAudioFocusChangeListener afChangeListener = new OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				if (multiPlayer != null) {
					multiPlayer.stop();
					canStart = true;
				}

				if (odPlayer != null && odPlayer.isPlaying()) {
					odPlayer.pause();
					odPausedByFocusLoss = true;
				}
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (multiPlayer != null && canStart && !isPlaying) {
					multiPlayer.playAsync(streamSrc);
					isPlaying = true;
				}

				// Resumes the on-demand player only if this listener paused it, leaving a user
				// pause alone.
				if (odPlayer != null && odPausedByFocusLoss) {
					odPausedByFocusLoss = false;
					odPlayer.start();
				}
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				if (multiPlayer != null) {
					multiPlayer.stop();
					isPlaying = false;
					canStart = true;
				}

				if (odPlayer != null && odPlayer.isPlaying()) {
					odPlayer.pause();
					odPausedByFocusLoss = true;
				}
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getStringExtra("streamSrc") != null) {
            mWifiLock.acquire();
			isPlaying = true;
			streamSrc = intent.getStringExtra("streamSrc");
			streamType = intent.getStringExtra("streamType");
			streamPos = intent.getIntExtra("streamPos", 0);

			// Check if the stream is streaming live or playing on demand, as well as valid source exists
			if (streamType.equals("live") && streamSrc.length() > 0) {
				// do nothing if the live player isn't initialized
				if (multiPlayer != null) {
					// Any current live stream is stopped before the new one starts; playAsync is
					// called on a worker thread and a failure there is broadcast with the
					// cannot-connect text.
					multiPlayer.stop();
					if (canStart) {
						new Thread(new Runnable() { 
							public void run() { 
								if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
									try {
										multiPlayer.setResponseCodeCheckEnabled(true);
										multiPlayer.playAsync(streamSrc);
										canStart = false;
									}
									catch (Exception e) {
										e.printStackTrace();
										sendResult(getResources().getString(R.string.text_cant_connect_2));
									}
								}
							} 
						}).start();
					}
				}		
			}
			// Otherwise, try playing on demand
			else {
				// The sleeptimer type uses the same on-demand player but loops the file.
				if ((streamType.equals("ondemand") || streamType.equals("sleeptimer")) && odPlayer != null) {
					if (odPlayer.isPlaying()) {
						odPlayer.stop();
						isPlaying = false;
					}

					// Prepare the on-demand player after a one second delay
					if (canStart) {
						// The Handler is bound to the thread running onStartCommand, the main
						// thread for a service, so the setup after the 1000 ms Timer delay runs
						// there rather than on the Timer thread.
						final Handler handler = new Handler();
						Timer t = new Timer();
						t.schedule(new TimerTask() {
							@Override
							public void run() {
								handler.post(new Runnable() {
									public void run() {
										if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
											try {
												odPlayer.setDataSource(streamSrc);

												if (streamType.equals("sleeptimer")) {
													odPlayer.setLooping(true);
												}

												// Prepare player to play and monitor its status
												odPlayer.setOnPreparedListener(PlayerService.this);
												odPlayer.setOnBufferingUpdateListener(PlayerService.this);
												odPlayer.setOnErrorListener(PlayerService.this);
												odPlayer.setOnCompletionListener(PlayerService.this);

												// prepareAsync returns at once; onPrepared then
												// seeks and starts, while onError and onCompletion
												// handle the end states.
												odPlayer.prepareAsync();

												canStart = false;
											}
											catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
							}
						}, 1000);  
					}
				}
			}
		}
		else {
			// Reached for a null intent or one without a streamSrc extra.
			sendResult(getResources().getString(R.string.text_cant_connect_2));
		}

		// With START_NOT_STICKY the system does not recreate the service after the process is
		// killed until another start command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (multiPlayer != null) {
			multiPlayer.stop();
			multiPlayer = null;
		}

		if (odPlayer != null) {
			odPlayer.stop();
			odPlayer.reset();
			odPlayer.release();

			isPlaying = false;
		}
		audioManager.abandonAudioFocus(afChangeListener);

        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
	}

	public void playerAudioTrackCreated(AudioTrack audioTrack) {
	}

	public void playerMetadata(String key, String value) {
	}

	/**
	 * The isPlaying parameter shadows the static field; the toast shows while the live decoder is
	 * still filling its buffer.
	 */
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
		if (!isPlaying) {
			Toast.makeText(this, "Buffering, please wait...", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * MultiPlayer callback once audio starts; clearing canStart blocks another start until a focus
	 * loss sets it again.
	 */
	public void playerStarted() {
		canStart = false;
		isPlaying = true;
	}

	public void playerStopped(int perf) {
		isPlaying = false;
	}

	public void playerException(Throwable t) {
		sendResult(getResources().getString(R.string.text_cant_connect_2));
		isPlaying = false;
	}

	/**
	 * Broadcasts PLAYERSERVICE_RESULT and adds PLAYERSERVICE_MESSAGE only for a non-null message,
	 * so receivers must handle a missing extra.
	 */
	public void sendResult(String message) {
		Log.w(ActivityPlayer.TAG, "PlayerService sending result");

		Intent intent = new Intent(PLAYERSERVICE_RESULT);
		if (message != null) {
			intent.putExtra("PLAYERSERVICE_MESSAGE", message);
		}

		sendBroadcast(intent);
	}

	public static final String PLAYERSERVICE_RESULT = "com.meldezo.player.PlayerService.PLAYERSERVICE_RESULT";

	/**
	 * isPlaying is set even when focus was not granted and the player was not started.
	 */
	public void onPrepared(MediaPlayer player) {
		isPrepared = true;

		if (streamPos > 0) {
			player.seekTo(streamPos);
		}

		if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			player.start();
		}

		isPlaying = true;
	}

	public void stop() {
		if (odPlayer.isPlaying()) {
			odPlayer.stop();
			isPlaying = false;
		}
	}

	/**
	 * Duration in milliseconds from MediaPlayer, or 0 before the first prepare; the int from
	 * getDuration is widened to long.
	 */
	public static long getFileDuration() {
		return (odPlayer != null && isPrepared ? odPlayer.getDuration() : 0);
	}

	/**
	 * With looping on, as for sleeptimer, MediaPlayer does not call onCompletion, so this runs
	 * only for one-shot on-demand files.
	 */
	public void onCompletion(MediaPlayer player) {
		stop();
		isPlaying = false;
	}

	/**
	 * Builds a text holding the code and extra and broadcasts it; returning true tells MediaPlayer
	 * the error was handled, so it does not also call onCompletion.
	 */
	public boolean onError(MediaPlayer mediaPlayer, int code, int extra) {
		String message = "Media Player Error: ";

		message += " Non standard (" + code + ")";
		message += " (" + code + ") ";
		message += extra;
		isPlaying = false;
		sendResult(message);

		return true;  // True if the method handled the error, false if it didn't.
	}
	
	public void onBufferingUpdate(MediaPlayer thePlayer, int percent) { }
}
