/*
 * Tests the status-bar notifications raised for incoming chat messages while "ann" is signed in.
 * Partner connections send to ann, and each send waits until ann's history grows before checking
 * the notification manager. Each partner gets one notification showing its latest text, and
 * tapping it opens that partner's chat. An open chat removes its partner's notification and keeps
 * new ones away. A sender missing from the contacts is titled by its ID, and the saved settings
 * decide the text, vibration, sound and whether anything is posted.
 */
package com.torvator.qchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.torvator.qchat.Screen.ScreenChat;
import com.torvator.qchat.Screen.ScreenSetting;
import com.torvator.qchat.Service.QHistoryService;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTest extends AppTestCase {

	private XMPPConnection ben;
	private XMPPConnection cat;


	private NotificationManager manager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Scans the active notifications for one whose title equals the given text and returns null
	 * when none matches; the tests use that null to mean "no notification". String.valueOf turns a
	 * missing title into "null" instead of throwing.
	 */
	private Notification notificationFrom(String title) {
		for (StatusBarNotification sbn : manager().getActiveNotifications()) {
			if (title.equals(String.valueOf(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return sbn.getNotification();
			}
		}
		return null;
	}

	/** Ben sends a message; returns when ann's history holds it and the broadcasts are done. */
	private void benSends(final String body) throws Exception {
		// Counts ben's stored messages first, so the wait ends on this message even when earlier
		// ones from ben are already in the history (as with "one" then "two").
		final int before = QHistoryService.getInstance(null, null).getMessagesByFriendID("ben@localhost").size();
		ben.sendPacket(ChatTest.newMessage("ann@localhost", body));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return QHistoryService.getInstance(null, null).getMessagesByFriendID("ben@localhost").size() > before;
			}
		});
		idle();
	}

	@Test
	public void onePerPartnerTapOpensTheChatAndOpenChatCancelsIt() throws Exception {
		signIn(ACCOUNTS[0]);
		ben = connectPartner(ACCOUNTS[1]);
		cat = connectPartner(ACCOUNTS[2]);
		benSends("one");
		benSends("two");
		// Cat's message is not waited for by history; waiting for exactly two notifications proves
		// that ben's two messages share one notification and cat has his own.
		cat.sendPacket(ChatTest.newMessage("ann@localhost", "hey"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return manager().getActiveNotifications().length == 2;
			}
		});
		Notification fromBen = notificationFrom("Ben Brown");
		// Shows that ben's notification now carries his latest message, "two", rather than the
		// first.
		assertEquals("two", fromBen.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The shadow gives back the intent the notification's PendingIntent would send, so the tap
		// can be checked and replayed without the system.
		Intent tapped = shadowOf(fromBen.contentIntent).getSavedIntent();
		assertOpensChat(tapped, "ben@localhost");

		// Starting the chat with the tapped intent is what cancels ben's notification; cat's
		// notification stays, hence one left at the end.
		Robolectric.buildActivity(ScreenChat.class, tapped).setup();
		idle();
		assertNull(notificationFrom("Ben Brown"));
		benSends("while open");
		assertNull(notificationFrom("Ben Brown"));
		assertEquals(1, manager().getActiveNotifications().length);
	}

	@Test
	public void senderMissingFromTheContactsIsNamedByItsId() throws Exception {
		signIn(ACCOUNTS[0]);
		// This account is not in ann's contacts, so the notification's title falls back to the
		// sender's bare ID.
		connectPartner(ACCOUNTS[3]).sendPacket(ChatTest.newMessage("ann@localhost", "from outside"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return notificationFrom("fbu@localhost") != null;
			}
		});
	}

	@Test
	public void savedSettingsDecideTheNotification() throws Exception {
		signIn(ACCOUNTS[0]);
		ben = connectPartner(ACCOUNTS[1]);
		// With no settings saved, the notification has content, a one-element vibrate pattern and
		// the default notification sound.
		benSends("full");
		Notification full = notificationFrom("Ben Brown");
		assertEquals("full", full.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, full.vibrate.length);
		assertEquals(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION),
				full.sound);

		ScreenSetting setting = Robolectric.buildActivity(ScreenSetting.class).setup().get();
		// Each click turns off a box that starts checked: content, vibration and sound. Saving
		// stores the change.
		click(setting, R.id.cbContent);
		click(setting, R.id.cbVibrate);
		click(setting, R.id.cbSound);
		click(setting, R.id.screensetting_tvSave);
		benSends("hidden");
		// With content hidden, the title becomes the app name and the text a generic new-message
		// string instead of the sender and body.
		Notification plain = notificationFrom(app.getString(R.string.app_name));
		assertEquals(app.getString(R.string.new_message), plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(0, plain.vibrate.length);
		assertNull(plain.sound);

		// Clears what is shown, so the zero count below reflects only the next message.
		manager().cancelAll();
		setting = Robolectric.buildActivity(ScreenSetting.class).setup().get();
		// Turning off the main notification switch and saving means the following message posts
		// nothing at all.
		click(setting, R.id.cbNotif);
		click(setting, R.id.screensetting_tvSave);
		benSends("silent");
		assertEquals(0, manager().getActiveNotifications().length);
	}
}
