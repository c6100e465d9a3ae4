/*
 * Tests the home screen. signedInHome stores a seen message from ben@localhost at time 1 and an
 * unseen one from cat@localhost at time 2, then signs in and builds the started home screen. The
 * tests check the recent-conversation list: its order, bold and gray styling, live updates and
 * opening a chat. They also cover long-press delete with confirmation and the login-gated buttons.
 * The last test checks the back-press dialog that offers rating or exit.
 */
package com.torvator.qchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.torvator.qchat.Model.QMessage;
import com.torvator.qchat.Screen.ScreenHome;
import com.torvator.qchat.Service.QHistoryService;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestCase {

	private static QMessage stored(String content, String partner, long time, boolean seen) {
		QMessage m = HistoryTest.message(content, partner, time, QMessage.Status.Incomming, seen);
		// Clearing the sender name makes the row take its name from the roster instead.
		m.setSenderDisplayName(null);
		return m;
	}

	private static TextView rowView(ListView list, int position, int id) {
		// A null convertView makes the adapter build a fresh row from its current data.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	private ScreenHome signedInHome() throws Exception {
		QHistoryService history = QHistoryService.getInstance(app, "ann");
		history.addMessage(stored("old from ben", "ben@localhost", 1, true));
		history.addMessage(stored("unseen from cat", "cat@localhost", 2, false));
		// The singleton is dropped so the sign-in reloads this history from storage.
		QHistoryService.destroyInstance();
		signIn(ACCOUNTS[0]);
		return Robolectric.buildActivity(ScreenHome.class, nextStartedActivity()).setup().get();
	}

	@Test
	public void recentConversationsNewestFirstUnseenBoldAndLive() throws Exception {
		final ScreenHome home = signedInHome();
		final ListView list = (ListView) home.findViewById(R.id.screenhome_lvMessage);
		assertEquals(2, list.getAdapter().getCount());
		// The newer, unseen cat@localhost conversation is row 0 in bold; the seen one below uses
		// the little_gray content color.
		assertEquals("Cat Clark", rowView(list, 0, R.id.messageitem_tvDisplayName).getText().toString());
		assertTrue(isBold(rowView(list, 0, R.id.messageitem_tvDisplayName)));
		assertEquals("Ben Brown", rowView(list, 1, R.id.messageitem_tvDisplayName).getText().toString());
		assertFalse(isBold(rowView(list, 1, R.id.messageitem_tvDisplayName)));
		assertEquals(home.getResources().getColor(R.color.little_gray),
				rowView(list, 1, R.id.messageitem_tvContent).getCurrentTextColor());

		XMPPConnection partner = connectPartner(ACCOUNTS[1]);
		// A new message from ben@localhost moves that conversation to row 0 in bold; the row count
		// stays 2.
		partner.sendPacket(ChatTest.newMessage("ann@localhost", "news from ben"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rowView(list, 0, R.id.messageitem_tvContent).getText().toString().equals("news from ben");
			}
		});
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(isBold(rowView(list, 0, R.id.messageitem_tvDisplayName)));

		list.performItemClick(null, 0, 0);
		assertOpensChat(nextStartedActivity(), "ben@localhost");
	}

	@Test
	public void longPressConfirmDeletesTheConversation() throws Exception {
		ScreenHome home = signedInHome();
		ListView list = (ListView) home.findViewById(R.id.screenhome_lvMessage);
		// A long press on row 1 asks for confirmation, and the positive button deletes that
		// conversation from the list and from storage.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.do_you_want_to_delete), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list.getAdapter().getCount());
		Thread.sleep(300);
		QHistoryService.destroyInstance();
		QHistoryService history = QHistoryService.getInstance(app, "ann");
		assertTrue(history.getMessagesByFriendID("ben@localhost").isEmpty());
		assertEquals(1, history.getListLastMessage().size());
	}

	@Test
	public void contactsSettingsAndEmptyLinkNeedALogin() {
		QHistoryService.getInstance(app, "ann");
		saveAccount(ACCOUNTS[0]);
		ScreenHome home = Robolectric.buildActivity(ScreenHome.class).setup().get();
		// Clears activities started during setup so the final check sees only what the clicks
		// started.
		shadowOf(app).clearNextStartedActivities();
		for (int id : new int[] { R.id.screenhome_ivContacts, R.id.screenhome_btnSetting, R.id.empty_textview }) {
			// Reset so each click is checked against its own toast.
			ShadowToast.reset();
			click(home, id);
			assertEquals(home.getString(R.string.not_yet_logged), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(null, nextStartedActivity());
	}

	@Test
	public void backAsksToRateOrExit() {
		QHistoryService.getInstance(app, "ann");
		saveAccount(ACCOUNTS[0]);
		ScreenHome home = Robolectric.buildActivity(ScreenHome.class).setup().get();
		shadowOf(app).clearNextStartedActivities();
		// The first back press shows the rate dialog; its positive button opens the app's market
		// page and leaves the activity running. The second back press is answered with the
		// negative button, which finishes the activity.
		home.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.rate_description), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.torvator.qchat", store.getDataString());
		assertFalse(home.isFinishing());

		home.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(home.isFinishing());
	}
}
