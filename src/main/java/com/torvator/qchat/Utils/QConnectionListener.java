package com.torvator.qchat.Utils;

import android.util.Log;

import com.torvator.qchat.Core.ChatEngine;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.packet.Presence;

/**
 * Logs the connection's events and sends the user's presence again after a reconnection.
 */
public class QConnectionListener implements ConnectionListener {

	private static final String TAG = QConnectionListener.class.getCanonicalName();

	@Override
	public void connectionClosed() {
		Log.d(TAG, "connection closed");
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// The exception appears only through its toString.
		Log.d(TAG, "connection closed on error: " + e);
	}

	@Override
	public void reconnectingIn(int seconds) {
		Log.d(TAG, "reconnecting in " + seconds + " s");
	}

	@Override
	public void reconnectionSuccessful() {
		Log.d(TAG, "reconnection successful");
		// The configuration sends no presence at login, so the reconnected user is shown online here
		// (Smack also reports an unauthenticated connection revived after a failed login).
		Connection connection = ChatEngine.getInstance().getConnection();
		// The connection is null until one exists; only a logged-in connection gets the presence.
		if (connection != null && connection.isAuthenticated()) {
			connection.sendPacket(new Presence(Presence.Type.available));
		}
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.d(TAG, "reconnection failed: " + e);
	}
}
