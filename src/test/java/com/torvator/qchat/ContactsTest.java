/*
 * Tests the contact list, which is reached from the home screen after signing in. The assertions
 * expect the first account's roster to hold the second and third accounts. The tests cover name
 * sorting with section headers, case-insensitive search, online, offline and favourite filters and
 * how they combine. They also cover live presence updates, opening a chat by tap and favourites
 * kept per user across sign-ins.
 */
package com.torvator.qchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvator.qchat.Adapter.ContactAdapter;
import com.torvator.qchat.Model.QContact;
import com.torvator.qchat.Screen.ContactActivity;
import com.torvator.qchat.Screen.ScreenHome;
import com.torvator.qchat.Service.QContactService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactsTest extends AppTestCase {

	private ContactActivity openContactsFromHome() throws Exception {
		signIn(ACCOUNTS[0]);
		// The home screen is built from the intent that signIn left queued.
		ScreenHome home = Robolectric.buildActivity(ScreenHome.class, nextStartedActivity()).setup().get();
		click(home, R.id.screenhome_ivContacts);
		// Clicking the contacts icon must start ContactActivity, whose intent is then used to
		// build it.
		Intent contacts = nextStartedActivity();
		assertEquals(ContactActivity.class.getName(), contacts.getComponent().getClassName());
		return Robolectric.buildActivity(ContactActivity.class, contacts).setup().get();
	}

	private static ContactAdapter adapter(ContactActivity activity) {
		return (ContactAdapter) ((StickyListHeadersListView) activity.findViewById(R.id.contact_list)).getAdapter();
	}

	private static String names(ContactAdapter adapter) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Display names are joined with commas and no spaces, so the assertions compare plain
			// strings.
			names.append(names.length() > 0 ? "," : "").append(adapter.getItem(i).getDisplayName());
		}
		return names.toString();
	}

	@Test
	public void rosterSortedWithSectionsSearchAndPresenceFilters() throws Exception {
		// The third account connects before sign-in; the test still waits below until its presence
		// reaches the contact service.
		connectPartner(ACCOUNTS[2]);
		ContactActivity contacts = openContactsFromHome();
		final ContactAdapter adapter = adapter(contacts);
		// Contacts sort by display name, and each first letter makes one section with its own
		// header id.
		assertEquals("Ben Brown,Cat Clark", names(adapter));
		assertArrayEquals(new Object[] { "B", "C" }, adapter.getSections());
		assertTrue(adapter.getHeaderId(0) != adapter.getHeaderId(1));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return QContactService.getInstance().getContactByID("cat@localhost").isOnline();
			}
		});

		((TextView) contacts.findViewById(R.id.contact_edtSearch)).setText("CAT");
		// "CAT" matches "Cat Clark", so search ignores case, and the sections shrink to the
		// letters that remain.
		assertEquals("Cat Clark", names(adapter));
		assertArrayEquals(new Object[] { "C" }, adapter.getSections());
		((TextView) contacts.findViewById(R.id.contact_edtSearch)).setText("");
		// The search is cleared first so only the presence filter applies.
		click(contacts, R.id.contact_rbOnline);
		assertEquals("Cat Clark", names(adapter));
		click(contacts, R.id.contact_rbOffline);
		assertEquals("Ben Brown", names(adapter));
		((TextView) contacts.findViewById(R.id.contact_edtSearch)).setText("cat");
		// Filters combine: offline plus "cat" leaves nothing, since that contact is online.
		assertEquals("", names(adapter));
	}

	@Test
	public void presenceShowsLiveAndTapOpensTheChat() throws Exception {
		ContactActivity contacts = openContactsFromHome();
		final ContactAdapter adapter = adapter(contacts);
		assertFalse(adapter.getItem(0).isOnline());
		// A one-element array lets the anonymous observer increment the count.
		final int[] changes = { 0 };
		adapter.registerDataSetObserver(new android.database.DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		connectPartner(ACCOUNTS[1]);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Requires both the online state and at least one data-set change, so the list was
				// told to redraw.
				return adapter.getItem(0).isOnline() && changes[0] > 0;
			}
		});

		StickyListHeadersListView list = (StickyListHeadersListView) contacts.findViewById(R.id.contact_list);
		// The sticky-header view wraps a plain ListView that holds the item listeners; position 1
		// is the third account.
		AdapterView.OnItemClickListener tap = list.getWrappedList().getOnItemClickListener();
		tap.onItemClick(list.getWrappedList(), null, 1, 1);
		assertOpensChat(nextStartedActivity(), "cat@localhost");
	}

	@Test
	public void rosterEntryWithoutANameIsListedUnderItsId() throws Exception {
		// The fourth account adds a roster entry with a null name. After signing in, its display
		// name falls back to the JID.
		connectPartner(ACCOUNTS[3]).getRoster().createEntry("dan@localhost", null, null);
		signIn(ACCOUNTS[3]);
		assertEquals("dan@localhost", QContactService.getInstance().getContactByID("dan@localhost").getDisplayName());
	}

	@Test
	public void favouriteTogglesAndIsKeptPerUser() throws Exception {
		ContactActivity contacts = openContactsFromHome();
		ContactAdapter adapter = adapter(contacts);
		StickyListHeadersListView list = (StickyListHeadersListView) contacts.findViewById(R.id.contact_list);
		AdapterView.OnItemLongClickListener hold = list.getWrappedList().getOnItemLongClickListener();
		// A long press marks position 1 as favourite, and the favourite filter then shows only
		// that contact.
		hold.onItemLongClick(list.getWrappedList(), null, 1, 1);
		assertTrue(adapter.getItem(1).isFavorite());
		click(contacts, R.id.contact_rbFavorite);
		assertEquals("Cat Clark", names(adapter));
		click(contacts, R.id.contact_rbAll);
		// Two long presses on position 0 turn favourite on and off again.
		hold.onItemLongClick(list.getWrappedList(), null, 0, 0);
		hold.onItemLongClick(list.getWrappedList(), null, 0, 0);
		assertFalse(adapter.getItem(0).isFavorite());
		// Gives the stored favourite change time to finish before the reset below.
		Thread.sleep(300);

		// Signing in again after a reset reloads contacts, so the favourite must come from
		// storage. Signing in as the second account shows that favourites are kept per user.
		resetApp();
		signIn(ACCOUNTS[0]);
		assertTrue(QContactService.getInstance().getContactByID("cat@localhost").isFavorite());
		assertFalse(QContactService.getInstance().getContactByID("ben@localhost").isFavorite());
		resetApp();
		signIn(ACCOUNTS[1]);
		for (QContact contact : QContactService.getInstance().getContacts()) {
			assertFalse(contact.isFavorite());
		}
	}
}
