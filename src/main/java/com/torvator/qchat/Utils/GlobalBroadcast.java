/*
 * Carries this app's own broadcasts for login, logout and chat events. The static send helpers
 * build an intent whose action is one of the key constants, limit it to this package with
 * setPackage, attach extras and send it. onReceive acts only on the login, logout and test
 * actions. Login starts a connect-and-login task with the credentials from the extras, and logout
 * disconnects the ChatEngine singleton. The message, presence, typing and cancel-notification
 * actions are sent here but are ignored by onReceive.
 */
package com.torvator.qchat.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.torvator.qchat.Core.AsynConnectAndLogin;
import com.torvator.qchat.Core.ChatEngine;
import com.torvator.qchat.Global;
import com.torvator.qchat.Model.QMessage;

public class GlobalBroadcast extends BroadcastReceiver{
	/*
	 * Login-logout service, 
	 * test demo
	 */
	public static final String KEY_DO_LOGIN = "com.torvator.qchat.doLogin";
	public static final String KEY_LOGIN_NODATA = "doLogin.nosaveddata";
	public static final String KEY_LOGIN_SUCCESS = "doLogin.success";
	/**
	 * The username and password keys are the extra names written by sendLoginBroadCast and read
	 * back in onReceive, so both sides must use these same constants.
	 */
	public static final String KEY_LOGIN_USERNAME = "username";
	public static final String KEY_LOGIN_PASSWORD = "password";
	public static final String KEY_LOGIN_FAILED = "doLogin.failed";
	public static final String KEY_LOGIN_LOGGING = "doLogin.logging";
	public static final String KEY_DO_LOGOUT = "com.torvator.qchat.doLogout";
	public static final String KEY_NETWORK_DISCONNECTED = "com.torvator.qchat.network.disconnected";
	public static final String KEY_TEST = "com.torvator.qchat.test";
	
	/*
	 * Chat service
	 * message - new message
	 * presence - online/offline
	 * typing - isTyping
	 * cancel - cancel notification
	 * 
	 */
	public static final String KEY_NEW_MESSAGE = "com.torvator.qchat.newmessage";
	public static final String KEY_PRESENCE_STATUS = "com.torvator.qchat.presence";
	public static final String KEY_TYPING_MESSAGE = "com.torvator.qchat.typingmessage";
	/**
	 * The typing id and typing flag are extra names, not actions; sendTypingBroadCast attaches
	 * both to the typing-message intent.
	 */
	public static final String KEY_TYPING_TYPING_ID = "com.torvator.qchat.typing_typingid";
	public static final String KEY_TYPING_IS_TYPING = "com.torvator.qchat.typing_istyping";
	public static final String KEY_CANCEL_NOTIFICATION = "com.torvator.qchat.cancelnotification";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Actions are matched by string equality, and any action other than the three below passes
		// through with no effect.
		String intentAction = intent.getAction();
		if(intentAction.equals(KEY_DO_LOGIN)){
			// If a credential extra is missing, the login task gets an empty string rather than
			// null.
			String username = intent.getExtras().getString(KEY_LOGIN_USERNAME, "");
			String password = intent.getExtras().getString(KEY_LOGIN_PASSWORD, "");

			// The connect and login work is handed to AsynConnectAndLogin through
			// AsyncHelper.executeParallel, with null as the second argument, rather than being run
			// inline here.
			AsyncHelper.executeParallel(new AsynConnectAndLogin(context, username, password), null);

		}else if(intentAction.equals(KEY_DO_LOGOUT)){
			ChatEngine.getInstance().disconnect();
		}else if(intentAction.equals(KEY_TEST)){
			Toast.makeText(context, "Received test", Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
	 * No added info, just fire broadcast
	 */
	public static void sendGeneralBroadCast(Context mCtx, String broadCastKey){
		Intent i = new Intent(broadCastKey);
		// setPackage restricts delivery to receivers in this app's own package.
		i.setPackage(mCtx.getPackageName());
		mCtx.sendBroadcast(i);
	}
	
	public static void sendPresenceBroadcast(Context ctx, String contact, boolean isOnline){
		Intent i = new Intent(KEY_PRESENCE_STATUS);
		i.setPackage(ctx.getPackageName());
		// Presence uses the literal extra names "contactId" and "isOnline", which receivers must
		// match exactly.
		i.putExtra("contactId", contact);
		i.putExtra("isOnline", isOnline);
		ctx.sendBroadcast(i);
	}
	
	public static void sendLoginBroadCast(Context mCtx, String username, String password){
		// The login broadcast is sent only when the engine is neither logging in nor logged in.
		// Otherwise the request is dropped with a "BUSY LOGIN" log, so repeated calls during a
		// login do not queue a second attempt.
		if(!ChatEngine.getInstance().isLogging && !ChatEngine.getInstance().isLogged){
			Intent i = new Intent(GlobalBroadcast.KEY_DO_LOGIN);
			i.setPackage(mCtx.getPackageName());
			i.putExtra(GlobalBroadcast.KEY_LOGIN_USERNAME, username);
			i.putExtra(GlobalBroadcast.KEY_LOGIN_PASSWORD, password);
			mCtx.sendBroadcast(i);
		}else{
			Log.d("@@@", "BUSY LOGIN");
		}
	}
	
	public static void sendMessageBroadCast(Context mCtx, QMessage message){
		Intent i = new Intent(KEY_NEW_MESSAGE);
		i.setPackage(mCtx.getPackageName());
		// The message goes in as a single extra under Global.KEY_GET_MESSAGE, so QMessage must fit
		// one of Intent's putExtra overloads.
		i.putExtra(Global.KEY_GET_MESSAGE, message);
		mCtx.sendBroadcast(i);
	}
	
	public static void sendTypingBroadCast(Context mCtx, String typingId, boolean istyping){
		Intent i = new Intent(KEY_TYPING_MESSAGE);
		i.setPackage(mCtx.getPackageName());
		i.putExtra(KEY_TYPING_TYPING_ID, typingId);
		i.putExtra(KEY_TYPING_IS_TYPING, istyping);
		mCtx.sendBroadcast(i);
	}
	
	public static void sendCancelNotifBroadCast(Context mCtx, String partnerId){
		Intent i = new Intent(KEY_CANCEL_NOTIFICATION);
		i.setPackage(mCtx.getPackageName());
		// The partner id travels under Global.KEY_GET_PARTNER_ID.
		i.putExtra(Global.KEY_GET_PARTNER_ID, partnerId);
		mCtx.sendBroadcast(i);
	}
}
