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
	 * The chat is fetched here and again at each send, so a message goes over the engine's
	 * current connection; with no live connection mChat is null and sendMessage returns false.
	 */
	public QChatManager(Context context, String id) {
		partnerId = id;
		mContext = context;
		mChat = ChatEngine.getInstance().getChatInstance(partnerId);
	}

	public boolean sendMessage(String content) {
		boolean status = false;
		try {
			mChat = ChatEngine.getInstance().getChatInstance(partnerId);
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
