/*
 * Holds one process-wide XMPP connection through Smack. connect builds a TLS-required
 * configuration and opens the connection, and login then authenticates on it, recreates the
 * per-user services and announces presence. Calls must go in that order, because login does
 * nothing unless the connection is already up. The public isLogged and isLogging flags are read by
 * other classes. Chats are cached per partner id and dropped whenever a new connection object is
 * built. disconnect resets the flags and clears the static instance, so the next getInstance gives
 * a new engine.
 */
package com.torvator.qchat.Core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.torvator.qchat.Service.QContactService;
import com.torvator.qchat.Service.QHistoryService;
import com.torvator.qchat.Service.SettingService;
import com.torvator.qchat.Utils.GlobalBroadcast;
import com.torvator.qchat.Utils.QConnectionListener;

import java.io.File;
import java.nio.channels.AlreadyConnectedException;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.provider.VCardProvider;

public class ChatEngine {

	private final String TAG = ChatEngine.class.getCanonicalName();

	private ConnectionConfiguration mConfig;
	private XMPPConnection mConnection;

	public Connection getConnection() {
		return mConnection;
	}

	/**
	 * Host and port can be overridden through system properties; without them the defaults apply,
	 * 5222 being the usual XMPP client port.
	 */
	private final String FB_XMPP_HOST = System.getProperty("qchat.xmpp.host", "chat.facebook.com");
	private final int FB_XMPP_PORT = Integer.getInteger("qchat.xmpp.port", 5222);

	private static ChatEngine chatEngine = null;

	/**
	 * Lazily creates the engine; synchronized so concurrent first calls get the same instance.
	 */
	public static synchronized ChatEngine getInstance() {
		if (chatEngine == null)
			chatEngine = new ChatEngine();
		return chatEngine;
	}

	public static synchronized void destroyInstance() {
		chatEngine.mConnection = null;
		chatEngine = null;
	}

	public ChatEngine() {
		isLogged = false;
		isLogging = false;
	}

	public boolean isLogged = false;
	public boolean isLogging = false;

	private HashMap<String, Chat> hashChatInstance = new HashMap<String, Chat>();

	public synchronized boolean connect(final Context context) {
		GlobalBroadcast.sendGeneralBroadCast(context, GlobalBroadcast.KEY_LOGIN_LOGGING);
		mConfig = new ConnectionConfiguration(FB_XMPP_HOST, FB_XMPP_PORT);
		// Puts PLAIN at index 0 of Smack's preferred SASL mechanisms, so it is tried first.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		mConfig.setSASLAuthenticationEnabled(true);
		// With TLS required, the connection fails if the server cannot negotiate it.
		mConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		mConfig.setReconnectionAllowed(true);
		mConfig.setSendPresence(false);
		// On Ice Cream Sandwich and later the system CA store is used. Older devices read a BKS
		// file from the javax.net.ssl.trustStore property, or else from
		// java.home/etc/security/cacerts.bks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// we are getting an Ice Cream Sandwich or newer device
			mConfig.setTruststoreType("AndroidCAStore");
			mConfig.setTruststorePassword(null);
			mConfig.setTruststorePath(null);
		} else {
			mConfig.setTruststoreType("BKS");
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null)
				path = System.getProperty("java.home") + File.separator + "etc"
						+ File.separator + "security" + File.separator
						+ "cacerts.bks";
			mConfig.setTruststorePath(path);
		}
		// Starts as true, so a connection that is already live is reported as a success without
		// connecting again.
		boolean status = true;

		// A fresh XMPPConnection is built only when none exists or the old one dropped; a live
		// connection is reused as is. Chats of an old connection are dropped with it.
		if (mConnection == null || !mConnection.isConnected()) {
			mConnection = new XMPPConnection(mConfig);
			hashChatInstance.clear();
			ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp",
					new VCardProvider());
		}
		if (!mConnection.isConnected()) {
			try {
				mConnection.connect();
				Log.d(TAG, "XMPP connected = " + mConnection.isConnected());
				// Listeners are added only right after a successful connect of a new connection
				// object, so a reused live connection does not get them a second time.
				mConnection.addConnectionListener(new QConnectionListener());
				mConnection
						.addPacketListener(new QMessageListener(context), null);
			} catch (AlreadyConnectedException e) {
				status = true;
			} catch (Exception e) {
				status = false;
				e.printStackTrace();
			}
		}

		return status;
	}

	/**
	 * The flags and the static instance are cleared before the socket closes. Callers still
	 * holding this engine keep using it, but getInstance will return a new one. When no connection
	 * exists, the disconnect call throws; the exception is logged and false is returned.
	 */
	public boolean disconnect() {
		boolean status = false;
		try {
			isLogged = false;
			isLogging = false;

			XMPPConnection connection = mConnection;
			mConnection = null;
			chatEngine = null;

			Log.d(TAG, "@Do logout");
			connection.disconnect();
			status = true;
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		return status;
	}

	/**
	 * Returns true at once when already logged in. isLogging stays true during the attempt, so
	 * AsynConnectAndLogin skips its own tries meanwhile. Without a live connection it gives false,
	 * and the session resource is fixed to "QChat".
	 */
	public synchronized boolean login(final Context context, String userName,
			String password) throws XMPPException {
		if (!isLogged) {
			Log.d(TAG, "@Do Login");
			isLogging = true;
			if (mConnection != null && mConnection.isConnected()) {
				try {
					mConnection.login(userName, password, "QChat");

					// The history, contact and setting services are destroyed and recreated for the user
					// just logged in, so no data from a previous account remains.
					QHistoryService.destroyInstance();
					QContactService.destroyInstance();
					SettingService.destroyInstance();

					QHistoryService.getInstance(context, userName);
					SettingService.getInstance();
					QContactService.getInstance();

					// Presence goes out only now (the configuration sends none at login), so the
					// contacts' presence replies find the new contact list.
					Presence p = new Presence(Presence.Type.available);
					mConnection.sendPacket(p);

					isLogged = true;
					isLogging = false;

					return true;
				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
					// Smack keeps a failed login's state on the connection and may revive it without
					// the app's listeners: the engine drops it, so the next attempt connects afresh.
					disconnect();
				}
			}

			isLogging = false;
			return false;
		}

		return true;
	}

	/**
	 * A cached chat is returned even if its connection has since dropped; the cache is only
	 * cleared in connect. With no cached chat and no live connection, the result is null. New
	 * chats get no listener, so their messages reach the app through the packet listener.
	 */
	public Chat getChatInstance(final String userId) {

		Chat chat = null;
		if (hashChatInstance.keySet().contains(userId))
			chat = hashChatInstance.get(userId);
		else if (this.getConnection() != null
				&& this.getConnection().isConnected()) {
			ChatManager chatManager = this.getConnection().getChatManager();
			chat = chatManager.createChat(userId, null);
			hashChatInstance.put(userId, chat);
		}
		return chat;
	}

	public void sendMessage(final Chat chat, final String message)
			throws XMPPException {
		// Does nothing when there is no live connection or the chat is null. Send errors are
		// logged, not passed on to the caller.
		if (mConnection != null && mConnection.isConnected() && chat != null) {
			try {
				chat.sendMessage(message);
				Log.d(TAG, "@@sent message to " + chat.getParticipant());
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
	}
}
