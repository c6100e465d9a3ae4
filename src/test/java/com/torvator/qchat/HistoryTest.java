/*
 * Tests QHistoryService directly, without signing in, on one user's history at a time. message
 * builds a text QMessage whose unique id is content@partner, so two messages with the same content
 * and partner share an id. reopen destroys the singleton and builds a new one, so assertions after
 * it read what was actually stored. The sleeps give stored updates and deletes time to finish
 * before reopen.
 */
package com.torvator.qchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvator.qchat.Model.QMessage;
import com.torvator.qchat.Service.QHistoryService;

import java.util.ArrayList;

import org.junit.Test;

/** The per-user history, as the service keeps it. */
public class HistoryTest extends AppTestCase {

	static QMessage message(String content, String partner, long time, QMessage.Status status, boolean seen) {
		QMessage m = new QMessage();
		m.setContent(content);
		m.setPartnerId(partner);
		// Outgoing messages get the signed-in resource as sender; incoming ones get the partner.
		m.setSender(status == QMessage.Status.Outgoing ? "ann@localhost/QChat" : partner);
		m.setSenderDisplayName(partner);
		m.setUniqueId(content + "@" + partner);
		m.setTimeStamp(time);
		m.setStatus(status);
		m.setType(QMessage.Type.Text);
		m.setSeen(seen);
		return m;
	}

	private static QHistoryService reopen(String user) {
		QHistoryService.destroyInstance();
		return QHistoryService.getInstance(org.robolectric.RuntimeEnvironment.getApplication(), user);
	}

	@Test
	public void conversationPagesBy25NewestFirstPage() {
		QHistoryService history = QHistoryService.getInstance(app, "ann");
		// Sixty messages alternate between the two partners with timestamp i, so ben@localhost
		// gets m0, m2 and so on up to m58, thirty in all.
		for (int i = 0; i < 60; i++) {
			history.addMessage(message("m" + i, i % 2 == 0 ? "ben@localhost" : "cat@localhost", i,
					QMessage.Status.Incomming, true));
		}
		history = reopen("ann");
		// Offset 0 gives the newest 25 of those 30, oldest first: indices 5 to 29, which are m10
		// to m58.
		ArrayList<QMessage> page = history.getListMessage("ben@localhost", 0);
		assertEquals(25, page.size());
		assertEquals("m10", page.get(0).getContent());
		assertEquals("m58", page.get(24).getContent());
		// Offset 25 gives the remaining 5, m0 to m8, and offset 30 gives none.
		page = history.getListMessage("ben@localhost", 25);
		assertEquals(5, page.size());
		assertEquals("m0", page.get(0).getContent());
		assertEquals(0, history.getListMessage("ben@localhost", 30).size());
		// Holds the last message of each conversation, newest first: m59 for the cat conversation,
		// then m58.
		assertEquals("m59", history.getListLastMessage().get(0).getContent());
		assertEquals("m58", history.getListLastMessage().get(1).getContent());
	}

	@Test
	public void unseenCountsIncomingSinceTheLastSeenAndMarkingSeenIsKept() throws Exception {
		QHistoryService history = QHistoryService.getInstance(app, "ann");
		history.addMessage(message("a", "ben@localhost", 1, QMessage.Status.Incomming, false));
		history.addMessage(message("b", "ben@localhost", 2, QMessage.Status.Incomming, true));
		history.addMessage(message("c", "ben@localhost", 3, QMessage.Status.Incomming, false));
		history.addMessage(message("d", "ben@localhost", 4, QMessage.Status.Outgoing, true));
		history.addMessage(message("e", "ben@localhost", 5, QMessage.Status.Incomming, false));
		// a is older than the seen b, and d is outgoing, so only c and e count, giving 2.
		assertEquals(2, history.getNumberUnseenMessageByFriendId("ben@localhost"));
		assertEquals(0, history.getNumberUnseenMessageByFriendId("cat@localhost"));

		// The change is checked only after a reopen, so it must have reached storage.
		history.updateSeenMessage(history.getUnseenMessagesByFriendId("ben@localhost"));
		Thread.sleep(500);
		assertEquals(0, reopen("ann").getNumberUnseenMessageByFriendId("ben@localhost"));
	}

	@Test
	public void updatingAndDeletingMessagesAndConversationsOutgoingIncluded() throws Exception {
		QHistoryService history = QHistoryService.getInstance(app, "ann");
		QMessage outgoing = message("out", "ben@localhost", 1, QMessage.Status.Outgoing, true);
		history.addMessage(outgoing);
		history.addMessage(message("in", "ben@localhost", 2, QMessage.Status.Incomming, true));
		history.addMessage(message("other", "cat@localhost", 3, QMessage.Status.Incomming, true));

		// Same content and partner give the same unique id, so this updates the stored outgoing
		// message to unseen.
		history.updateMessage(message("out", "ben@localhost", 1, QMessage.Status.Outgoing, false));
		Thread.sleep(300);
		assertFalse(history.getMessagesByFriendID("ben@localhost").get(0).isSeen());

		// Deleted through the originally added object.
		history.deleteMessage(outgoing);
		Thread.sleep(300);
		assertEquals(1, history.getMessagesByFriendID("ben@localhost").size());
		assertEquals(1, reopen("ann").getMessagesByFriendID("ben@localhost").size());

		// Passing nulls returns the instance that the reopen above built.
		history = QHistoryService.getInstance(null, null);
		history.addMessage(message("out2", "ben@localhost", 4, QMessage.Status.Outgoing, true));
		// The whole conversation is deleted, including the outgoing message added just before; the
		// other partner's message stays.
		history.deleteMessagesByFriendId("ben@localhost");
		Thread.sleep(300);
		assertTrue(history.getMessagesByFriendID("ben@localhost").isEmpty());
		history = reopen("ann");
		assertTrue(history.getMessagesByFriendID("ben@localhost").isEmpty());
		assertEquals(1, history.getMessagesByFriendID("cat@localhost").size());
		// User ben@localhost's history is separate from ann's and holds nothing.
		assertTrue(reopen("ben").getAllMessagesFromDB().isEmpty());
	}
}
