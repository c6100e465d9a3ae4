/*
 * Keeps a cached list of the signed-in user's roster contacts, built from the chat connection's
 * roster and marked with favourites stored in the database. getInstance creates the single
 * instance, which borrows its DBHelper from QHistoryService, so that service must already have
 * been created with a real context. Favourite changes update the cached list at once and write to
 * the database on a new thread.
 */
package com.torvator.qchat.Service;

import com.torvator.qchat.Core.ChatEngine;
import com.torvator.qchat.DB.DBHelper;
import com.torvator.qchat.Model.QContact;
import com.torvator.qchat.Utils.GlobalUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class QContactService {
	private static QContactService mContactService;
	DBHelper mDBHelper;
	
	public static QContactService getInstance() {
		if (mContactService == null) {
			mContactService = new QContactService();
			// The list is static, so it is reset here to make getContacts rebuild it from the
			// roster.
			lstAllContacts = new ArrayList<QContact>();
			mContactService.getListFavoriteContacts();
			mContactService.getContacts();
		}
		return mContactService;
	}
	
	public static void destroyInstance() {
		mContactService = null;
	}
	
	public QContactService() {
		mDBHelper = QHistoryService.getInstance(null, null).mDBHelper;
	}

	private static ArrayList<QContact> lstAllContacts;
	
	public ArrayList<QContact> getContacts() {
		// An empty list is treated as not yet loaded, so a user with no contacts queries the
		// roster on every call.
		if (lstAllContacts == null || lstAllContacts.size() == 0) {
			lstAllContacts = getFriends();
		}
		return lstAllContacts;
	}
	
	private ArrayList<QContact> getFriends() {
		ArrayList<String> favoriteIds = getListFavoriteContacts();
		
		Roster roster = ChatEngine.getInstance().getConnection().getRoster();
		Collection<RosterEntry> entries = roster.getEntries();
		ArrayList<QContact> lstContacts = new ArrayList<QContact>();
		for (RosterEntry entry : entries) {
			Presence presence = roster.getPresence(entry.getUser());
			// An entry without a nickname is shown under its id.
			String name = entry.getName() != null ? entry.getName() : entry.getUser();
			// Entries whose name is "facebook user", in any letter case, are left out.
			if (!name.toLowerCase().equals("facebook user")) {
				// Online status is the roster presence's availability at load time; later changes
				// go through changeContactStatus.
				QContact qContact = new QContact(entry.getUser(), name, presence.isAvailable());
				
				if (favoriteIds.contains(qContact.getId())) {
					qContact.setFavorite(true);
				}
				
				lstContacts.add(qContact);
			}
		}
		return lstContacts;
	}
	
	/**
	 * Get contact by ID
	 * 
	 * @param id
	 */
	public QContact getContactByID(String id) {
		ArrayList<QContact> qContacts = getContacts();
		for (QContact qContact: qContacts) {
			// Both ids pass through GlobalUtils.getIdWithoutResource before they are compared. The
			// first match is returned, and null means there is no such contact.
			if (GlobalUtils.getIdWithoutResource(qContact.getId()).equals(GlobalUtils.getIdWithoutResource(id))) {
				return qContact;
			}
		}
		return null;
	}
	
	public void changeContactStatus(QContact contact, boolean isOnline) {
		// indexOf relies on QContact.equals, and a contact not in the list is ignored.
		int idx = lstAllContacts.indexOf(contact);
		if (idx > -1) {
			lstAllContacts.get(idx).setOnline(isOnline);
		}
	}
	
	/**
	 * Add contact to favorite list
	 * 
	 * @param contactId
	 */
	public void addContactToFavorite(final String contactId) {
		QContact contact = getContactByID(contactId);
		if (contact != null) {
			int idx = lstAllContacts.indexOf(contact);
			if (idx > -1) {
				lstAllContacts.get(idx).setFavorite(true);
			}
		}
		
		// The database write runs off the calling thread, and it runs even when the contact is not
		// in the cached list.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mDBHelper.addNewFavorite(contactId);
			}
		}).start();
	}
	
	/**
	 * Remove contact from favorite list
	 * 
	 * @param contactId
	 */
	public void removeContactFromFavorite(final String contactId) {
		QContact contact = getContactByID(contactId);
		if (contact != null) {
			int idx = lstAllContacts.indexOf(contact);
			if (idx > -1) {
				lstAllContacts.get(idx).setFavorite(false);
			}
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				mDBHelper.deleteFavorite(contactId);
			}
		}).start();
	}
	
	public ArrayList<String> getListFavoriteContacts() {
		return mDBHelper.getListFavorites();
	}
	
}
