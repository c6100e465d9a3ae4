/*
 * Binds the roster list to a ContactAdapter over QContactService's contacts and routes input into
 * it. Search text and the radio filter both re-filter the adapter, a tap starts ScreenChat, and a
 * long press changes the favourite mark in the adapter and the service. A receiver live from
 * onCreate to onDestroy passes presence changes of known contacts to the adapter.
 */
package com.torvator.qchat.Screen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.torvator.qchat.Adapter.ContactAdapter;
import com.torvator.qchat.Model.QContact;
import com.torvator.qchat.R;
import com.torvator.qchat.Service.QContactService;
import com.torvator.qchat.Utils.GlobalBroadcast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The roster: search by name, show all / online / offline / favourites, long-press toggles a
 * favourite, tap opens the chat.
 */
public class ContactActivity extends Activity {

	/**
	 * Set to this activity so the anonymous listeners can use it as a Context.
	 */
	Context mContext;
	EditText edtSearch;
	RadioGroup rgFilter;
	StickyListHeadersListView lvContacts;
	ContactAdapter mAdapter;
	BroadcastReceiver presenceReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_contact);
		mContext = this;

		edtSearch = (EditText) findViewById(R.id.contact_edtSearch);
		rgFilter = (RadioGroup) findViewById(R.id.contact_rgFilter);
		lvContacts = (StickyListHeadersListView) findViewById(R.id.contact_list);

		mAdapter = new ContactAdapter(mContext, QContactService.getInstance().getContacts());
		lvContacts.setAdapter(mAdapter);

		edtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, so each keystroke re-filters the list.
				mAdapter.filterContact(s.toString());
			}
		});

		// The radio buttons stand in the adapter's mode order: all, online, offline, favourites.
		rgFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// indexOfChild counts every child of the group, so a non-button child placed
				// before a button shifts the mode numbers.
				int mode = group.indexOfChild(group.findViewById(checkedId));
				// The current search text goes along, so the presence filter and the search apply
				// together.
				mAdapter.filterContactByPresence(mode, edtSearch.getText().toString());
			}
		});

		lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent scrChat = new Intent(mContext, ScreenChat.class);
				// The chat screen gets only the contact id, under the key "id".
				scrChat.putExtra("id", mAdapter.getItem(position).getId());
				startActivity(scrChat);
			}
		});

		lvContacts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				QContact contact = mAdapter.getItem(position);
				mAdapter.setFavorite(contact);
				// The flag is read after the adapter's call, so that call decides whether the
				// service adds or removes the favourite.
				if (contact.isFavorite()) {
					QContactService.getInstance().addContactToFavorite(contact.getId());
				} else {
					QContactService.getInstance().removeContactFromFavorite(contact.getId());
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		IntentFilter filter = new IntentFilter(GlobalBroadcast.KEY_PRESENCE_STATUS);
		presenceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				QContact contact = QContactService.getInstance().getContactByID(intent.getStringExtra("contactId"));
				// An id the service does not know yields null and is ignored.
				if (contact != null) {
					mAdapter.changeContactStatus(contact);
				}
			}
		};
		// Registered here and unregistered in onDestroy, so updates also arrive while the screen
		// is stopped; the two calls must stay paired.
		registerReceiver(presenceReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(presenceReceiver);
	}
}
