package com.torvator.qchat.Utils;

import android.util.Log;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Logs the connection's events.
 */
public class QConnectionListener implements ConnectionListener {

	private static final String TAG = QConnectionListener.class.getCanonicalName();

	@Override
	public void connectionClosed() {
		Log.d(TAG, "connection closed");
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		Log.d(TAG, "connection closed on error: " + e);
	}

	@Override
	public void reconnectingIn(int seconds) {
		Log.d(TAG, "reconnecting in " + seconds + " s");
	}

	@Override
	public void reconnectionSuccessful() {
		Log.d(TAG, "reconnection successful");
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.d(TAG, "reconnection failed: " + e);
	}
}
