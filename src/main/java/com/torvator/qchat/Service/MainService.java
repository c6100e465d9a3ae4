/*
 * Runs as a long-lived background service that keeps the chat session alive and turns new-message
 * broadcasts into status-bar notifications. onCreate registers receivers for network changes,
 * login and logout actions, new messages and notification cancelling, then starts a thread that
 * retries login on a fixed period. The network receiver and that thread call callLogin only when
 * ChatEngine reports it is neither logged in nor logging in, and callLogin passes the saved
 * credentials on as a login broadcast. showNotification and cancelNotification share
 * hashNotificationId and notifId, so each chat partner keeps one notification id for the life of
 * the service.
 */
package com.torvator.qchat.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.torvator.qchat.Core.ChatEngine;
import com.torvator.qchat.Global;
import com.torvator.qchat.Model.QContact;
import com.torvator.qchat.Model.QMessage;
import com.torvator.qchat.R;
import com.torvator.qchat.Screen.ScreenChat;
import com.torvator.qchat.Utils.GlobalBroadcast;
import com.torvator.qchat.Utils.GlobalUtils;
import com.torvator.qchat.Utils.NetworkStatus;
import com.torvator.qchat.Utils.StringEncryption;
import com.torvator.qchat.Utils.StringUtils;

import java.util.HashMap;

public class MainService extends Service {
	/**
	 * Set true at the end of onCreate and false in onDestroy, so other code can tell whether a
	 * service instance currently exists.
	 */
	public static boolean isRunning = false;
	private final IBinder mBinder = new MyBinder();
	
	/**
	 * Maps a partner id to the notification id it was given. showNotification fills it and
	 * cancelNotification reads it; no entry is ever removed, so a partner keeps its id.
	 */
	private HashMap<String, Integer> hashNotificationId = new HashMap<String, Integer>();
	/**
	 * Last notification id handed out: the first partner gets 1, the next gets 2, and so on.
	 */
	private int notifId = 0;
	private Thread mCheckLoginThread;
	
	/**
	 * Setting values are stored as the strings "1" and "0", and are compared against these.
	 */
	private final String STRING_TRUE = "1";
	private final String STRING_FALSE = "0";
	

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, instead of
		// leaving it stopped.
		return START_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Resets the notification bookkeeping for this instance before any receiver is registered
		// and can deliver a message.
		hashNotificationId = new HashMap<String, Integer>();
		notifId = 0;
		registerLoginStatus();
		registerNetworkStatus();
		registerMessage();
		registerCancelNotification();
		registerCheckLoginByTime(); // Schedule Task: Check login every 15 mins
		isRunning = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		// Interrupting ends the login thread's sleep with InterruptedException, which exits its
		// loop. onCreate always assigns the thread before the service can be destroyed.
		mCheckLoginThread.interrupt();
	}
	
	/**
	 * Register network status broadcast
	 * 
	 */
	private void registerNetworkStatus() {
		// Wi-Fi state and network state changes both arrive here. The receiver asks NetworkStatus
		// for the actual connectivity rather than reading the intent.
		IntentFilter filters = new IntentFilter();
		filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (NetworkStatus.getNetworkStatus(context) != NetworkStatus.TYPE_NOT_CONNECTED) {
					Global.isHaveInternetConnection = true;
					// Skips login while a session exists or an attempt is under way, so network
					// broadcasts don't start a login on top of a live or pending one.
					if (!ChatEngine.getInstance().isLogged && !ChatEngine.getInstance().isLogging) {
						callLogin();
					}
				} else {
					Global.isHaveInternetConnection = false;
					// Losing the connection announces the disconnect and then requests a logout
					// through the same broadcast channel.
					GlobalBroadcast.sendGeneralBroadCast(getApplicationContext(), GlobalBroadcast.KEY_NETWORK_DISCONNECTED);
					GlobalBroadcast.sendGeneralBroadCast(getApplicationContext(), GlobalBroadcast.KEY_DO_LOGOUT);
				}
			}
		}, filters);
	}
	
	/**
	 * Call login when auto re-login
	 * 
	 */
	private void callLogin() {
		// Credentials come from the default shared preferences, and a missing key reads as an
		// empty string.
		SharedPreferences account_info = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String username = account_info.getString(Global.KEY_SAVED_USERINFO_USERNAME, "");
		
		String password = account_info.getString(Global.KEY_SAVED_USERINFO_PASSWORD, "");
		// If either value is empty there is nothing to log in with, so KEY_LOGIN_NODATA is
		// broadcast instead of a login attempt.
		if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(password)) {
			GlobalBroadcast.sendGeneralBroadCast(getApplicationContext(), GlobalBroadcast.KEY_LOGIN_NODATA);
		} else {
			// The saved password is stored encrypted and is decrypted before it is sent on with
			// the login broadcast.
			password = StringEncryption.decrypt(password, "ENCRYPTION_KEY_PLACEHOLDER");
			GlobalBroadcast.sendLoginBroadCast(getApplicationContext(), username, password);
		}
	}
	
	/**
	 * Register broadcast to receive Login status
	 * 
	 */
	private void registerLoginStatus() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalBroadcast.KEY_DO_LOGIN);
		filter.addAction(GlobalBroadcast.KEY_TEST);
		filter.addAction(GlobalBroadcast.KEY_DO_LOGOUT);
		// A GlobalBroadcast instance handles the login, test and logout actions itself.
		registerReceiver(new GlobalBroadcast(), filter);
	}
	
	/**
	 * Register broadcast to receive newmessage
	 * 
	 */
	private void registerMessage() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalBroadcast.KEY_NEW_MESSAGE);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras= intent.getExtras();
				// The message travels as an extra under KEY_GET_MESSAGE. Only incoming messages
				// can raise a notification.
				QMessage message = (QMessage) extras.get(Global.KEY_GET_MESSAGE);
				if (message.getStatus() == QMessage.Status.Incomming) {
					// No notification is shown while ScreenChat.currentChattingId shows the user
					// is already in the chat with this partner.
					if (!StringUtils.isNullOrEmpty(ScreenChat.currentChattingId)
							&& ScreenChat.currentChattingId.equals(message.getPartnerId())) {
						return;
					}
					// If building or posting the notification throws, this broadcast ends without
					// a notification.
					try {
						showNotification(message);
					} catch (Exception e) {}
				}
			}
		};
		// Unlike the other receivers, this one is registered through
		// GlobalUtils.registerAppReceiver.
		GlobalUtils.registerAppReceiver(this, receiver, filter);
	}
	
	private void registerCancelNotification() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(GlobalBroadcast.KEY_CANCEL_NOTIFICATION);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				String partnerId = (String) extras.get(Global.KEY_GET_PARTNER_ID);
				// An empty or missing partner id leaves all notifications as they are.
				if (!StringUtils.isNullOrEmpty(partnerId)) {
					cancelNotification(partnerId);
				}
			}
		}, filter);
	}
	
	/**
	 * Show notification for a message
	 * 
	 * @param message
	 */
	private void showNotification(QMessage message) {
		HashMap<String, String> hashNotif = SettingService.getInstance().hashGlobalSetting;
		// A missing notification setting counts as enabled. Only an explicit "0" suppresses the
		// notification.
		if (hashNotif.get(Global.SETTING_NOTIFICATION) != null) {
			if (hashNotif.get(Global.SETTING_NOTIFICATION).equals(STRING_FALSE)) {
				return;
			}
		}
		
		// Each of these options is on only when its stored value is exactly "1".
		boolean showContent = hashNotif.get(Global.SETTING_SHOW_CONTENT).equals(STRING_TRUE);
		boolean enableVibrate = hashNotif.get(Global.SETTING_VIBRATE).equals(STRING_TRUE);
		boolean enableSound = hashNotif.get(Global.SETTING_SOUND).equals(STRING_TRUE);
		
		String partnerId = message.getPartnerId();
		
		int id;
		// Reusing the partner's id makes a newer message replace that partner's notification
		// instead of adding another. For example, messages from A, then B, then A post with ids 1,
		// 2, 1.
		if (hashNotificationId.keySet().contains(partnerId)) {
			id = hashNotificationId.get(partnerId);
		} else {
			notifId++;
			id = notifId;
			hashNotificationId.put(partnerId, notifId);
		}
		Intent chatIntent = new Intent(MainService.this, ScreenChat.class);
		chatIntent.putExtra("id", partnerId);
		// The id also serves as the request code, so each partner gets its own PendingIntent.
		// FLAG_CANCEL_CURRENT replaces an earlier one with the same code, so the intent carries
		// this call's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(MainService.this, id, chatIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		// A sender missing from the contacts goes by the name the message was stored with.
		QContact contact = QContactService.getInstance().getContactByID(partnerId);
		String senderName = contact != null ? contact.getDisplayName() : message.getSenderDisplayName();
		String messageContent = message.getContent();
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher)
		.setContentIntent(pendingIntent).setWhen(System.currentTimeMillis())
		.setDefaults(Notification.DEFAULT_LIGHTS);
		
		// Set title and content of this notification
		if (showContent) {
			builder.setContentText(messageContent)
			.setTicker(senderName + ": " + messageContent);
			builder.setContentTitle(senderName);
		} else {
			builder.setContentText(getApplicationContext().getString(R.string.new_message))
			.setTicker(getApplicationContext().getString(R.string.user_sent_you_a_message, senderName));
			builder.setContentTitle(getApplicationContext().getString(R.string.app_name));
		}
		
		// Enable sound and vibrate
		if (enableVibrate) {
			builder.setVibrate(new long[] {
				1000
			});
		} else {
			builder.setVibrate(new long[] {});
		}
		// When sound is off it is cleared with null; otherwise the default notification tone plays
		// on the system stream.
		if (!enableSound) {
			builder.setSound(null);
		} else {
			builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_SYSTEM);
		}
		
		Notification n = builder.getNotification();
		
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		// The light blinks blue, 300 ms on and 300 ms off.
		n.ledARGB = Color.BLUE;
		n.ledOffMS = 300;
		n.ledOnMS = 300;
		
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Posting with an id that is already shown updates that notification in place.
		nm.notify(id, n);
	}
	
	/**
	 * Cancel a notification by partner's Id
	 * 
	 * @param partnerId
	 */
	private void cancelNotification(String partnerId) {
		// A partner that was never notified has no entry, so cancel is called with -1.
		int id = -1;
		if (hashNotificationId.keySet().contains(partnerId)) {
			id = hashNotificationId.get(partnerId);
		}
		NotificationManager nMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		nMgr.cancel(id);
	}
	
	/**
	 * @category Schedule Task
	 * 
	 * Log in again every 15 mins when not logged in
	 */
	private void registerCheckLoginByTime() {
		mCheckLoginThread = new Thread() {
			@Override
			public void run() {
				try {
					// The sleep comes before the check, so the first check runs only after a full
					// CHECK_LOGIN_PERIOD.
					while (!isInterrupted()) {
						Thread.sleep(Global.CHECK_LOGIN_PERIOD);
						if (!ChatEngine.getInstance().isLogged && !ChatEngine.getInstance().isLogging) {
							callLogin();
						}
					}
				} catch (InterruptedException ignore) {}
			}
		};
		mCheckLoginThread.start();
		
	}
	
	/**
	 * onBind hands this to bound clients. getService returns this service instance and is
	 * package-private, so only classes in this package can call it.
	 */
	public class MyBinder extends Binder {
		MainService getService() {
			return MainService.this;
		}
	};
}
