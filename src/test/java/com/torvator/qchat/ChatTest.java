/*
 * Tests the chat screen against the running server. In most tests the first account signs in and
 * ScreenChat is opened with the partner's JID in the "id" extra, while a partner connection from
 * connectPartner plays the other side. Each test checks outcomes in two places: the screen's
 * ListView adapter and the stored history in QHistoryService. The tests cover sending, receiving
 * typing states and messages, the presence label, reconnecting after the network returns, refusal
 * to send while logged out, long-press delete and the emoji popup.
 */
package com.torvator.qchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvator.qchat.Model.QMessage;
import com.torvator.qchat.Screen.ScreenChat;
import com.torvator.qchat.Service.QContactService;
import com.torvator.qchat.Service.QHistoryService;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTestCase {

	/**
	 * setup() takes the screen through create, start and resume; the partner JID travels in the
	 * "id" extra.
	 */
	private ScreenChat openChat(String partnerId) {
		return Robolectric.buildActivity(ScreenChat.class, new Intent(app, ScreenChat.class).putExtra("id", partnerId))
				.setup().get();
	}

	private static ListView messages(ScreenChat chat) {
		return (ListView) chat.findViewById(R.id.screenchat_listView);
	}

	private void send(ScreenChat chat, String text) {
		((TextView) chat.findViewById(R.id.screenchat_edtContent)).setText(text);
		click(chat, R.id.screenchat_btnSend);
	}

	/**
	 * A chat message to the signed-in user that carries only a chat-state extension and no body.
	 */
	private static void partnerSendsState(XMPPConnection partner, ChatState state) {
		Message message = new Message("ann@localhost", Message.Type.chat);
		message.addExtension(new ChatStateExtension(state));
		partner.sendPacket(message);
	}

	@Test
	public void sentMessageIsStoredShownAndReachesThePartner() throws Exception {
		XMPPConnection partner = connectPartner(ACCOUNTS[1]);
		// The collector is created before signing in so no message sent to the partner can be
		// missed.
		PacketCollector received = partner.createPacketCollector(new PacketTypeFilter(Message.class));
		signIn(ACCOUNTS[0]);
		ScreenChat chat = openChat("ben@localhost");

		// Whitespace-only text must neither add a row nor be sent.
		send(chat, "   ");
		assertEquals(0, messages(chat).getAdapter().getCount());

		send(chat, "hello ben");
		assertEquals(1, messages(chat).getAdapter().getCount());
		assertEquals("", text(chat, R.id.screenchat_edtContent));
		// Passing nulls relies on the instance that the sign-in already created.
		QMessage stored = QHistoryService.getInstance(null, null).getMessagesByFriendID("ben@localhost").get(0);
		assertEquals("hello ben", stored.getContent());
		assertEquals(QMessage.Status.Outgoing, stored.getStatus());
		assertEquals("hello ben", nextBody(received));
	}

	/**
	 * Skips packets with no body, such as chat-state notifications, waiting up to 10 s for each
	 * packet. It returns null if nothing arrives in time.
	 */
	private static String nextBody(PacketCollector received) {
		Message message;
		do {
			message = (Message) received.nextResult(10000);
		} while (message != null && message.getBody() == null);
		return message == null ? null : message.getBody();
	}

	@Test
	public void partnerTypingAndMessagesShowLiveAndAreMarkedSeen() throws Exception {
		signIn(ACCOUNTS[0]);
		XMPPConnection partner = connectPartner(ACCOUNTS[1]);
		final ScreenChat chat = openChat("ben@localhost");

		partnerSendsState(partner, ChatState.composing);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The label starts with the partner's roster display name followed by "is typing".
				return text(chat, R.id.screenchat_tvTyping).startsWith("Ben Brown is typing");
			}
		});
		// The active state must clear the typing label again.
		partnerSendsState(partner, ChatState.active);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(chat, R.id.screenchat_tvTyping).isEmpty();
			}
		});

		partner.sendPacket(newMessage("ann@localhost", "hi ann"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return messages(chat).getAdapter().getCount() == 1;
			}
		});
		assertEquals("hi ann", ((QMessage) messages(chat).getAdapter().getItem(0)).getContent());
		// The message arrived while its chat was open, so it must end up marked seen in storage.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return QHistoryService.getInstance(null, null).getNumberUnseenMessageByFriendId("ben@localhost") == 0;
			}
		});
		assertEquals(1, QHistoryService.getInstance(null, null).getMessagesByFriendID("ben@localhost").size());
	}

	@Test
	public void presenceLabelFollowsThePartner() throws Exception {
		signIn(ACCOUNTS[0]);
		ActivityController<ScreenChat> controller = Robolectric.buildActivity(ScreenChat.class,
				new Intent(app, ScreenChat.class).putExtra("id", "ben@localhost")).setup();
		// The partner has not connected yet. The label is only reread on pause and resume, which
		// is why the controller cycles through them below.
		assertEquals("Offline", text(controller.get(), R.id.screenchat_tvPresence));
		connectPartner(ACCOUNTS[1]);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return QContactService.getInstance().getContactByID("ben@localhost").isOnline();
			}
		});
		controller.pause().resume();
		assertEquals("Online", text(controller.get(), R.id.screenchat_tvPresence));
	}

	@Test
	public void statusBarFollowsConnectionEventsAndTheOpenChatSendsAfterThem() throws Exception {
		PacketCollector received = connectPartner(ACCOUNTS[1]).createPacketCollector(new PacketTypeFilter(Message.class));
		signIn(ACCOUNTS[0]);
		final ScreenChat chat = openChat("ben@localhost");
		// With the network gone, idling delivers the broadcast and the status bar shows the
		// no-network string.
		setNetwork(false);
		idle();
		assertEquals(app.getString(R.string.login_no_network), text(chat, R.id.screenchat_tvStatus));
		setNetwork(true);
		// Once the network returns, the test waits for the login-success status. The send after it
		// must reach the partner, so the already open chat uses the new session.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(chat, R.id.screenchat_tvStatus).equals(app.getString(R.string.login_success));
			}
		});
		send(chat, "after the new login");
		assertEquals("after the new login", nextBody(received));
	}

	@Test
	public void notLoggedInCannotSend() {
		// Creates the history for user "ann" without signing in, so the screen has storage but the
		// engine is not logged in.
		QHistoryService.getInstance(app, "ann");
		ScreenChat chat = openChat("ben@localhost");
		send(chat, "hello");
		assertEquals(app.getString(R.string.can_not_send_message), ShadowToast.getTextOfLatestToast());
		// The typed text stays in the field when sending is refused.
		assertEquals("hello", text(chat, R.id.screenchat_edtContent));
		assertEquals(0, messages(chat).getAdapter().getCount());
	}

	@Test
	public void longPressDeletesAMessage() throws Exception {
		QHistoryService history = QHistoryService.getInstance(app, "ann");
		for (int i = 0; i < 3; i++) {
			// Stores m0, m1 and m2 with timestamps 0, 1 and 2.
			history.addMessage(HistoryTest.message("m" + i, "ben@localhost", i, QMessage.Status.Incomming, true));
		}
		ListView list = messages(openChat("ben@localhost"));
		// A long press at position 2 removes a row at once. The sleep gives the stored delete time
		// to finish before the singleton is rebuilt from storage.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		assertEquals(2, list.getAdapter().getCount());
		Thread.sleep(300);
		QHistoryService.destroyInstance();
		assertEquals(2, QHistoryService.getInstance(app, "ann").getMessagesByFriendID("ben@localhost").size());
	}

	@Test
	public void emojiPopupInsertsEmojiAndBackspaceDeletes() {
		QHistoryService.getInstance(app, "ann");
		ScreenChat chat = openChat("ben@localhost");
		click(chat, R.id.screenchat_btnEmotion);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// In the popup's content, child 1 is the emoji grid and child 0 is the backspace view.
		GridView grid = (GridView) ((android.view.ViewGroup) popup.getContentView()).getChildAt(1);
		String emoji = (String) grid.getAdapter().getItem(0);
		grid.performItemClick(null, 0, 0);
		// Picking an emoji inserts it followed by one space.
		assertEquals(emoji + " ", text(chat, R.id.screenchat_edtContent));
		TextView content = (TextView) chat.findViewById(R.id.screenchat_edtContent);
		content.requestFocus();
		((android.widget.EditText) content).setSelection(content.getText().length());
		((android.view.ViewGroup) popup.getContentView()).getChildAt(0).performClick();
		assertEquals(emoji, text(chat, R.id.screenchat_edtContent));
		// Back closes the popup.
		chat.onBackPressed();
		assertFalse(popup.isShowing());
	}

	/**
	 * Also used by HomeTest to send from a partner connection.
	 */
	static Message newMessage(String to, String body) {
		Message message = new Message(to, Message.Type.chat);
		message.setBody(body);
		return message;
	}
}
