/*
 * Handles every packet of the connection, since ChatEngine.connect registers it with no filter.
 * Presence packets update the matching contact's status and are broadcast. Message packets with a
 * body become stored incoming history entries and are broadcast. Messages without a body are
 * checked for typing notices, which are broadcast as typing on or off. The chat-state callbacks
 * only log, and processMessage is empty.
 */
package com.torvator.qchat.Core;

import android.content.Context;
import android.util.Log;

import com.torvator.qchat.Model.QContact;
import com.torvator.qchat.Model.QMessage;
import com.torvator.qchat.Service.QContactService;
import com.torvator.qchat.Service.QHistoryService;
import com.torvator.qchat.Utils.GlobalBroadcast;
import com.torvator.qchat.Utils.GlobalUtils;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateListener;

public class QMessageListener implements PacketListener, ChatStateListener {

	/**
	 * *********************************************************************
	 * *** ***** QMessageListener *
	 * *************************************************************
	 * *
	 * 
	 * This class will be used to implement the Message/Event from another user
	 * to current user *
	 * ***************************************************************
	 */

	final String TAG = QMessageListener.class.getCanonicalName();
	Context mContext;

	public QMessageListener(final Context context) {
		mContext = context;
	}

	@Override
	public void processPacket(Packet packet) {

		if (packet instanceof Presence) {

			// Searches the contacts in order and stops at the first one whose id, after
			// getIdWithoutResource, equals the sender's. Presence from senders that are not
			// contacts is ignored.
			ArrayList<QContact> qContacts = QContactService.getInstance().getContacts();
			for (int i = 0; i < qContacts.size(); i++) {
				String id = GlobalUtils.getIdWithoutResource(packet.getFrom());

				if (id.equals(GlobalUtils.getIdWithoutResource(qContacts.get(i).getId()))) {
					QContactService.getInstance().changeContactStatus(qContacts.get(i),
							((Presence) packet).isAvailable());
					GlobalBroadcast.sendPresenceBroadcast(mContext, id, ((Presence) packet).isAvailable());
					break;
				}
			}
		} else if (packet instanceof Message) {
			Message msg = (Message) packet;

			// Only messages with a body are stored; bodiless ones reach the typing check below.
			if (msg.getBody() != null) {

				QMessage qMessage = new QMessage();
				qMessage.setContent(msg.getBody());
				// The same id is used as both sender and partner, so the entry files under the
				// conversation with that sender. Senders who are not contacts get the id itself as
				// display name.
				String id = GlobalUtils.getIdWithoutResource(msg.getFrom());
				qMessage.setSender(id);
				QContact qContact = QContactService.getInstance().getContactByID(id);
				if (qContact != null)
					qMessage.setSenderDisplayName(qContact.getDisplayName());
				else
					qMessage.setSenderDisplayName(id);
				qMessage.setPartnerId(id);
				qMessage.setUniqueId(GlobalUtils.getUID());
				// The timestamp is the local time of receipt, not a time carried in the packet.
				qMessage.setTimeStamp(System.currentTimeMillis());
				qMessage.setStatus(QMessage.Status.Incomming);
				qMessage.setType(QMessage.Type.Text);
				qMessage.setSeen(false);

				// The history service is fetched here with null arguments; ChatEngine.login is
				// where it is created with the context and user name.
				QHistoryService.getInstance(null, null).addMessage(qMessage);

				GlobalBroadcast.sendMessageBroadCast(mContext, qMessage);
			} else {
				// Typing state is found by searching the lowercased XML for the chat-state tags
				// instead of parsing chat-state extensions.
				String xmlPacket = packet.toXML().toString().toLowerCase();
				// "<composing" is checked first, so a packet holding both tags reports typing on.
				// Other states such as paused or gone send no broadcast.
				if (xmlPacket.contains("<composing")) {
					Log.d(TAG, GlobalUtils.getIdWithoutResource(msg.getFrom())
							+ " composing...");
					GlobalBroadcast.sendTypingBroadCast(mContext,
							GlobalUtils.getIdWithoutResource(msg.getFrom()), true);
				} else if (xmlPacket.contains("<active")) {
					Log.d(TAG, GlobalUtils.getIdWithoutResource(msg.getFrom())
							+ " STOP composing...");
					GlobalBroadcast.sendTypingBroadCast(mContext,
							GlobalUtils.getIdWithoutResource(msg.getFrom()), false);
				}
			}
			// These logs run for every message, bodiless ones included, which log a null body.
			Log.d(TAG, "@@new message: " + msg.getBody());
			Log.d(TAG, "@@context = null?? => "
					+ ((mContext == null) ? "true" : "false"));
		}
	}

	/**
	 * Left empty; incoming messages are handled in processPacket instead.
	 */
	@Override
	public void processMessage(Chat chat, Message message) {
	}

	/**
	 * Only logs, under the literal tag "TAG" rather than the TAG field.
	 */
	@Override
	public void stateChanged(Chat chat, ChatState state) {
		if (ChatState.composing.equals(state)) {
			Log.d("TAG", "@@" + chat.getParticipant() + " is typing..");
		} else if (ChatState.active.equals(state)) {
			Log.d("TAG", "@@" + chat.getParticipant() + " is active");
		}

	}

}
