/*
 * Wraps a RemoteControlClient built from the given PendingIntent and forwards playback state and
 * transport flags to it. Metadata changes go through MetadataEditorCompat, a chainable wrapper
 * whose edits take effect only when apply is called.
 */
package com.meldezo.player;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The player's lock-screen controls and metadata, on Android's RemoteControlClient.
 */
public class RemoteControlClientCompat {
	private final RemoteControlClient mActualRemoteControlClient;

	public RemoteControlClientCompat(PendingIntent pendingIntent) {
		mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
	}

	public class MetadataEditorCompat {
		private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

		private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
			mActualMetadataEditor = actualMetadataEditor;
		}

		public MetadataEditorCompat putString(int key, String value) {
			mActualMetadataEditor.putString(key, value);
			return this;
		}

		public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
			mActualMetadataEditor.putBitmap(key, bitmap);
			return this;
		}

		public MetadataEditorCompat putLong(int key, long value) {
			mActualMetadataEditor.putLong(key, value);
			return this;
		}

		public void apply() {
			mActualMetadataEditor.apply();
		}
	}

	/**
	 * A startEmpty of true begins from no metadata; false keeps the values set before, as
	 * RemoteControlClient.editMetadata does.
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
	}

	public void setPlaybackState(int state) {
		mActualRemoteControlClient.setPlaybackState(state);
	}

	public void setTransportControlFlags(int transportControlFlags) {
		mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
	}

	/**
	 * Exposed so the audio manager can register the wrapped client.
	 */
	public final RemoteControlClient getActualRemoteControlClientObject() {
		return mActualRemoteControlClient;
	}
}
