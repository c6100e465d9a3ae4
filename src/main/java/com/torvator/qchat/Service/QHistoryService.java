/*
 * Holds the signed-in user's message history and settings, loaded through a per-user DBHelper. In
 * memory it keeps a list of all messages, a map from partner id to that partner's messages, and a
 * list of each partner's latest message. getInstance builds the single instance on its first call
 * and ignores its arguments after that, so the first caller must pass a real context and user id.
 * addMessage runs on the caller's thread and notifies Observers, while updates and deletes write
 * the database and then the in-memory views on a new thread. getListMessage pages backwards
 * through a partner's messages using the shared latestEventPosition.
 */
package com.torvator.qchat.Service;

import android.content.Context;
import android.util.Log;

import com.torvator.qchat.DB.DBHelper;
import com.torvator.qchat.Model.QMessage;
import com.torvator.qchat.Model.QSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;

public class QHistoryService extends Observable {
	private static QHistoryService mQHistory;
	public DBHelper mDBHelper;
	
	private ArrayList<QMessage> listAllMessages;
	private ArrayList<QMessage> listLastMessage;
	private HashMap<String, ArrayList<QMessage>> hashMessagesByFriendID;
	
	Context mContext;
	
	private ArrayList<QSetting> lstSetting;
	
	public QHistoryService(Context context, String userId) {
		mDBHelper = new DBHelper(context, userId);
		mContext = context;
		listAllMessages = new ArrayList<QMessage>();
		hashMessagesByFriendID = new HashMap<String, ArrayList<QMessage>>();
		listLastMessage = new ArrayList<QMessage>();
		// listAllMessages is empty at this point, so this loads every stored message. The loop
		// then builds the per-partner map and the last-message list in load order.
		getAllMessagesFromDB();
		for (QMessage message : listAllMessages) {
			addMessageToHashMap(message);
			addMessageToListLastMessage(message);
		}
		getListSetting();
	}
	
	public static QHistoryService getInstance(Context context, String userId) {
		if (mQHistory == null) {
			mQHistory = new QHistoryService(context, userId);
		}
		return mQHistory;
	}
	
	public static void destroyInstance() {
		mQHistory = null;
	}
	
	/**
	 * The in-memory lists change under this object's lock, since messages are added, updated and
	 * deleted from the connection's thread, the main thread and background threads.
	 */
	public synchronized void addMessage(QMessage message) {
		mDBHelper.addNewMessage(message);
		addMessageToHashMap(message);
		addMessageToListLastMessage(message);
		listAllMessages.add(message);
		this.setChanged();
		// setChanged must come first, or notifyObservers skips the observers. Each observer
		// receives the added message.
		this.notifyObservers(message);
	}
	
	/**
	 * Update message whose status changed
	 * 
	 * @param message
	 */
	public void updateMessage(final QMessage message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mDBHelper.updateMessage(message);
				// The map update puts the new message at the old one's position. The list below
				// removes the old copy and appends the new one, so there the message moves to the
				// end.
				updateMessageInHashMap(message);
				
				synchronized (QHistoryService.this) {
					for (int i = 0; i < listAllMessages.size(); i++) {
						if (listAllMessages.get(i).getUniqueId().equals(message.getUniqueId())){
							listAllMessages.remove(i);
							listAllMessages.add(message);
							break;
						}
					}
				}
			}
		}).start();
		
	}
	
	public void updateSeenMessage(final ArrayList<QMessage> messages) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < messages.size(); i++) {
					QMessage qMessage = messages.get(i);
					qMessage.setSeen(true);
					mDBHelper.updateMessage(qMessage);
					updateMessageInHashMap(qMessage);
					int waited = 0;
					int index = -1;
					// Waits for the message to appear in listAllMessages, checking every 100 ms
					// for up to 2000 ms (20 sleeps). If it never appears, the loop moves on with
					// only the database and map updated.
					while (index == -1 && waited < 2000) {
						index = listAllMessages.indexOf(qMessage);
						if (index > -1) {
							listAllMessages.get(index).setSeen(true);
							Log.d("Update", "@@@Update list message OK");
						} else {
							try {
								Thread.sleep(100);
								waited += 100;
							} catch (Exception e) {}
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Delete a message
	 * 
	 * @param message
	 */
	public void deleteMessage(final QMessage message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mDBHelper.deleteMessage(message);
				synchronized (QHistoryService.this) {
					deleteMessageInHashMap(message);
					listAllMessages.remove(message);
				}
			}
		}).start();
	}
	
	public void deleteMessagesByFriendId(final String friendId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mDBHelper.deleteMessagesByFriendId(friendId);
				synchronized (QHistoryService.this) {
					// Works on a copy because deleteMessageInHashMap removes from the same list
					// this loop walks. The partner's key stays in the map with an emptied list.
					ArrayList<QMessage> messages = new ArrayList<QMessage>();
					messages.addAll(getMessagesByFriendID(friendId));
					if (messages != null) {
						for (QMessage message : messages) {
							try {
								deleteMessageInHashMap(message);
								listAllMessages.remove(message);
							} catch (Exception e) {}
						}
					}
				}
			}
		}).start();
	}
	
	/**
	 * Get all message of current User
	 * 
	 * @return ArrayList of QMessage.
	 */
	public ArrayList<QMessage> getAllMessagesFromDB() {
		// Reads the database only when nothing is loaded; otherwise it returns the in-memory list
		// itself.
		if (listAllMessages == null || listAllMessages.size() == 0) {
			listAllMessages = mDBHelper.getAllMessages();
		}
		return listAllMessages;
	}
	
	/**
	 * Get all message of a Chat Friend
	 * 
	 * @param friendID
	 * @return ArrayList of QMessage
	 */
	public ArrayList<QMessage> getMessagesByFriendID(String friendID) {
		Log.d("TAG", "Get message by friend ID");
		// Returns the list held in the map. An unknown partner gets a fresh empty list that is not
		// stored.
		ArrayList<QMessage> messages = hashMessagesByFriendID.get(friendID);
		if (messages == null) {
			messages = new ArrayList<QMessage>();
		}
		return messages;
	}
	
	/**
	 * Pages backwards through a partner's messages, 25 at a time. With 60 messages and
	 * numberFromMessage 0, the position resets to 0, which means the whole list, so the page is
	 * indices 35 to 59 and the position becomes 35. A later nonzero call then returns 10 to 34 and
	 * sets 10, and the next returns 0 to 9 and sets 0.
	 */
	public ArrayList<QMessage> getListMessage(String remoteParty, int numberFromMessage) {
		ArrayList<QMessage> lstMessage = getMessagesByFriendID(remoteParty);
		
		// Zero restarts from the newest message. A nonzero value becomes the position only when
		// the stored position is 0.
		if (numberFromMessage == 0) {
			latestEventPosition = 0;
		} else if (latestEventPosition == 0) {
			latestEventPosition = numberFromMessage;
		}
		
		ArrayList<QMessage> subList  = getMessagesByRemoteParty(remoteParty, latestEventPosition, LOADMORE);
		
		if (subList.size() > 0) {
			latestEventPosition = lstMessage.indexOf(subList.get(0));
		} else if (lstMessage.size() > 0) {
			latestEventPosition = lstMessage.size() - 1;
		}
		
		return subList;
	}
	
	/**
	 * Page size used by getListMessage.
	 */
	final int LOADMORE = 25;
	/**
	 * Index of the oldest message on the last page returned. It is a single field, shared by every
	 * partner.
	 */
	int latestEventPosition;
	
	public ArrayList<QMessage> getMessagesByRemoteParty(String remoteParty, int latestPosition, int numEvents) {
		ArrayList<QMessage> lstMessage = getMessagesByFriendID(remoteParty);
		ArrayList<QMessage> pageEvents = new ArrayList<QMessage>();
		// A position at or past the end of the list gives an empty page. Position 0 stands for the
		// whole list; otherwise only messages before the position are considered.
		if (latestPosition < (lstMessage.size())) {
			ArrayList<QMessage> restEvents = new ArrayList<QMessage>();
			restEvents.addAll(lstMessage.subList(0, latestPosition == 0 ? lstMessage.size() : latestPosition));
			
			// Walks from newest to oldest and inserts each message at the front, so the page comes
			// out oldest first with at most numEvents entries.
			Collections.reverse(restEvents);
			int counter = 0;
			for (QMessage event : restEvents) {
				if (event.getPartnerId().equals(remoteParty)) {
					pageEvents.add(0, event);
					counter++;
					if (counter == numEvents) {
						break;
					}
				}
			}
		}
		return pageEvents;
	}
	
	/**
	 * Get unseen messages from a friend
	 * 
	 * @param friendID
	 * @return
	 */
	public ArrayList<QMessage> getUnseenMessagesByFriendId(String friendID) {
		ArrayList<QMessage> unseenMessages = new ArrayList<QMessage>();
		ArrayList<QMessage> messages = hashMessagesByFriendID.get(friendID);
		if (messages != null) {
			// Walks back from the newest message, collecting incoming unseen messages until it
			// meets an incoming message already seen; outgoing messages are skipped without
			// stopping. For in(seen), in(unseen), out, in(unseen) the result is the two unseen
			// messages, newest first.
			for (int i = messages.size() - 1; i >= 0; i--) {
				QMessage message = messages.get(i);
				if (message.getStatus() == QMessage.Status.Incomming) {
					if (message.isSeen()) {
						break;
					}
					unseenMessages.add(message);
				}
			}
		}
		return unseenMessages;
	}
	
	public int getNumberUnseenMessageByFriendId(String friendID) {
		return getUnseenMessagesByFriendId(friendID).size();
	}
	
	private void addMessageToHashMap(QMessage message) {
		String friendID = message.getPartnerId();
		ArrayList<QMessage> messages;
		// A partner's list is created with that partner's first message.
		if (hashMessagesByFriendID.containsKey(friendID)) {
			messages = hashMessagesByFriendID.get(friendID);
		} else {
			messages = new ArrayList<QMessage>();
		}
		messages.add(message);
		hashMessagesByFriendID.put(friendID, messages);
	}
	
	private synchronized void updateMessageInHashMap(QMessage message) {
		String friendID = message.getPartnerId();
		if (hashMessagesByFriendID.containsKey(friendID)) {
			ArrayList<QMessage> messages = hashMessagesByFriendID.get(friendID);
			for (int i = 0; i < messages.size(); i++) {
				try {
					if (messages.get(i).getUniqueId().equals(message.getUniqueId())) {
						messages.remove(i);
						// Putting the message back at the same index keeps its place in the
						// conversation.
						messages.add(i, message);
						break;
					}
				} catch (Exception e) {}
			}
			hashMessagesByFriendID.put(friendID, messages);
		}
	}
	
	private void deleteMessageInHashMap(QMessage message) {
		String friendID = message.getPartnerId();
		if (hashMessagesByFriendID.containsKey(friendID)) {
			ArrayList<QMessage> messages = hashMessagesByFriendID.get(friendID);
			messages.remove(message);
			hashMessagesByFriendID.put(friendID, messages);
		}
	}
	
	
	
	private void addMessageToListLastMessage(QMessage message) {
		for (QMessage lastMessage : listLastMessage) {
			if (message.getPartnerId().equals(lastMessage.getPartnerId())) {
				// Breaking right after the removal stops the for-each loop from going on over the
				// changed list. Each add drops the partner's earlier entry, so the newest message
				// for each partner sits at the front.
				listLastMessage.remove(lastMessage);
				break;
			}
		}
		listLastMessage.add(0, message);
	}
	
	public ArrayList<QMessage> getListLastMessage() {
		return listLastMessage;
	}
	
	public ArrayList<QSetting> getListSetting() {
		// Read from the database once and cached until saveListSetting clears the cache.
		if (lstSetting == null) {
			lstSetting = mDBHelper.getListSettings();
		}
		// DEBUG
		for (int i = 0; i < lstSetting.size(); i++) {
			Log.d("Setting", "@@@id/value/applyfor : " + lstSetting.get(i).getId() + "/" + lstSetting.get(i).getValue() + "/" + lstSetting.get(i).getApplyFor());
		}
		
		return lstSetting;
	}
	
	public void saveListSetting(ArrayList<QSetting> lstSetting) {
		// The saved list may hold only some of the settings: the cache is read again from the database.
		this.lstSetting = null;
		for (int i = 0; i < lstSetting.size(); i++) {
			QSetting setting = lstSetting.get(i);
			mDBHelper.updateSetting(setting.getId(), setting.getValue(), setting.getApplyFor());
		}
	}
}
