package com.torvator.qchat.Core;

import android.content.Context;

import com.torvator.qchat.Utils.NetworkStatus;

import org.jivesoftware.smack.Chat;

public class QChatManager {

	/**
	 * *********************************************************************
	 * *** ***** QChatManager *
	 * *************************************************************
	 * *
	 * 
	 * This class will depend on ChatEngine class for using Chat instance ***
	 * ***************************************************************
	 */

	private Chat mChat;
	private Context mContext;
	private String partnerId;

	/**
	 * The chat is fetched once here; if the engine was offline then, mChat stays null and
	 * sendMessage returns false.
	 */
	public QChatManager(Context context, String ID) {
		partnerId = ID;
		mContext = context;
		mChat = ChatEngine.getInstance().getChatInstance(partnerId);
	}

	public boolean sendMessage(String content) {
		boolean status = false;
		try {
			mChat.sendMessage(content);
			status = true;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Needs both a network connection and a completed login on the current engine.
	 */
	public boolean canSendMessage() {
		return (NetworkStatus.getNetworkStatus(mContext) != NetworkStatus.TYPE_NOT_CONNECTED && ChatEngine
				.getInstance().isLogged);
	}

}
