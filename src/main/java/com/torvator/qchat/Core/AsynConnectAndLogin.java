/*
 * Runs a connect-and-login on the shared ChatEngine off the main thread, trying at most twice, and
 * reports the outcome to the app as a general broadcast of login success or failure. On success it
 * also sets the static isLogged flag, which nothing in this class resets.
 */
package com.torvator.qchat.Core;

import android.content.Context;
import android.os.AsyncTask;

import com.torvator.qchat.Utils.GlobalBroadcast;

public class AsynConnectAndLogin extends AsyncTask<Void, Void, Void> {

	/**
	 * *********************************************************************
	 * *** ***** AsynConnectAndLogin *
	 * *************************************************************
	 * *
	 * 
	 * This class will auto re-login if cannot connect to xmpp server directly *
	 * ***************************************************************
	 */

	public static boolean isLogged = false;
	Context mContext;
	String mUsername = "";
	String mPassword = "";

	public AsynConnectAndLogin(Context context, String username,
			String password) {
		mContext = context;
		mUsername = username;
		mPassword = password;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The else branch is a single retry: if the second attempt also fails, only the failure
		// broadcast is sent and isLogged keeps its old value.
		if (doConnectNLogin()) {
			GlobalBroadcast.sendGeneralBroadCast(mContext, GlobalBroadcast.KEY_LOGIN_SUCCESS);
			isLogged = true;
		} else {
			if (doConnectNLogin()) {
				GlobalBroadcast.sendGeneralBroadCast(mContext,
						GlobalBroadcast.KEY_LOGIN_SUCCESS);
				isLogged = true;
			} else {
				GlobalBroadcast.sendGeneralBroadCast(mContext, GlobalBroadcast.KEY_LOGIN_FAILED);
			}
		}
		return null;
	}

	/**
	 * Gives false without trying when the engine is already logging in, so a login running
	 * elsewhere makes both attempts here fail at once. Login exceptions are printed and count as
	 * failure.
	 */
	private boolean doConnectNLogin() {
		ChatEngine chatEngine = ChatEngine.getInstance();
		if (!chatEngine.isLogging) {
			if (chatEngine.connect(mContext)) {
				try {
					if (chatEngine.login(mContext, mUsername, mPassword)) {
						isLogged = true;
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

}
