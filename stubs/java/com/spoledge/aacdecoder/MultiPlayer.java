/*
 * Stand-in for the AAC decoder library's MultiPlayer, which no registry serves. It really opens
 * the stream URL on its own thread and reads it until stopped or the stream ends, reporting to
 * its callback; the audio itself is not decoded (there is no audio device here).
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MultiPlayer {
	private final PlayerCallback callback;
	private boolean responseCodeCheckEnabled;
	private volatile Thread reader;

	/**
	 * Buffer capacities are ignored, unlike the library.
	 */
	public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		this.callback = callback;
	}

	public void setResponseCodeCheckEnabled(boolean enabled) {
		responseCodeCheckEnabled = enabled;
	}

	public void playAsync(final String url) {
		Thread thread = new Thread("MultiPlayer") {
			@Override
			public void run() {
				play(url, this);
			}
		};
		reader = thread;
		thread.start();
	}

	/** Stops the reader and reports it at once; a stopped reader reports nothing more, so a late one can't undo a newer start. */
	public synchronized void stop() {
		Thread thread = reader;
		reader = null;
		if (thread != null) {
			thread.interrupt();
			// Perf is always 100 here, unlike the library.
			callback.playerStopped(100);
		}
	}

	private void play(String url, Thread self) {
		InputStream in = null;
		try {
			URLConnection connection = new URL(url).openConnection();
			if (responseCodeCheckEnabled && connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("Invalid response code " + code + " for " + url);
				}
			}
			in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			int n = in.read(buffer);
			if (n < 0) {
				throw new IOException("Empty stream " + url);
			}
			synchronized (this) {
				if (reader != self) {
					return;
				}
				callback.playerStarted();
			}
			while (n >= 0 && reader == self) {
				n = in.read(buffer);
			}
		}
		catch (Throwable t) {
			synchronized (this) {
				if (reader == self) {
					reader = null;
					callback.playerException(t);
				}
			}
			return;
		}
		finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
		}
		synchronized (this) {
			if (reader == self) {
				reader = null;
				callback.playerStopped(100);
			}
		}
	}
}
