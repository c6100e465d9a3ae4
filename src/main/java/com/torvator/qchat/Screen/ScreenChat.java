/*
 * Shows one conversation with the partner whose id arrives in the launching Intent's "id" extra.
 * onCreate binds the views and builds a QChatManager for that partner, then
 * ScreenChatProcessor.initScreen marks unseen messages as seen, fills the MessageAdapter from
 * QHistoryService through loadListData and registers the message, typing and connection receivers.
 * Older history pages load through the scroll listener, which passes the adapter's current count
 * as the skip offset. Sending stores the message locally, sends a message broadcast and hands the
 * text to the chat manager. The static currentChattingId holds the partner id while the screen is
 * resumed and is reset to "" on pause and destroy.
 */
package com.torvator.qchat.Screen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torvator.qchat.Adapter.MessageAdapter;
import com.torvator.qchat.Core.ChatEngine;
import com.torvator.qchat.Core.QChatManager;
import com.torvator.qchat.FMessenger;
import com.torvator.qchat.Global;
import com.torvator.qchat.Model.QContact;
import com.torvator.qchat.Model.QMessage;
import com.torvator.qchat.R;
import com.torvator.qchat.Service.QContactService;
import com.torvator.qchat.Service.QHistoryService;
import com.torvator.qchat.Utils.GlobalBroadcast;
import com.torvator.qchat.Utils.GlobalUtils;
import com.torvator.qchat.Utils.InfinitiveScroll;
import com.torvator.qchat.Utils.StringUtils;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.ArrayList;

public class ScreenChat extends Activity {
	private static final String TAG = ScreenChat.class.getCanonicalName();

	/**
	 * Set only by the emoji popup's keyboard open/close listener.
	 */
	boolean isKeyboardShowed = false;

	/**
	 * Public and static, so any code can read which partner is on screen; it is "" when no chat
	 * screen is resumed.
	 */
	public static String currentChattingId = "";

	/* GLOBAL VIEWS */
	EmojiconEditText edtChatContent;
	ImageView ivEmotion;
	ImageView ivSend;
	TextView tvTyping;
	ImageButton btnBack;

	/* USEFUL HANDLERS */
	MessageAdapter mAdapter;
	QChatManager chatManager;

	/* OTHER GLOBAL VARIABLES */
	Context mContext;
	String partnerDisplayName;
	String partnerId;
	EmojiconsPopup emotionPopup;
	BroadcastReceiver messageReceiver;
	BroadcastReceiver connectionReceiver;

	TextView tvStatus;
	TextView tvPresence;

	/* SCROLL LISTENER */
	InfinitiveScroll scrollListener;

	TextView tvDisplayName;

	/* LIST VIEW */
	ListView lvMessages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Initialization
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_chat);

		// Setting the ad banner
		if (FMessenger.isAllowToShowAds) {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}

		// Scren analytic
		Tracker t = ((FMessenger) getApplication())
				.getTracker(FMessenger.TrackerName.APP_TRACKER);
		t.setScreenName("Screen Chat");
		t.send(new HitBuilders.AppViewBuilder().build());

		// Initialization
		mContext = this;
		// Must be assigned before initScreen runs and before any send click, because both go
		// through this processor.
		mProcessor = new ScreenChatProcessor();
		tvStatus = (TextView) findViewById(R.id.screenchat_tvStatus);
		tvPresence = (TextView) findViewById(R.id.screenchat_tvPresence);
		tvTyping = (TextView) findViewById(R.id.screenchat_tvTyping);
		ivEmotion = (ImageView) findViewById(R.id.screenchat_btnEmotion);
		ivSend = (ImageView) findViewById(R.id.screenchat_btnSend);
		edtChatContent = (EmojiconEditText) findViewById(R.id.screenchat_edtContent);
		lvMessages = (ListView) findViewById(R.id.screenchat_listView);
		tvDisplayName = (TextView) findViewById(R.id.screenchat_tvDisplayName);
		btnBack = (ImageButton) findViewById(R.id.screenchat_btnBack);

		// Auto request focus to the list
		lvMessages.requestFocus();

		// Set the font for the TextField
		Typeface rLight = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/light.ttf");
		edtChatContent.setTypeface(rLight);

		// Setting "Back" button
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Retrieve the partner ID(In this case, the "Sender" is the current
		// user in this phone)
		partnerId = getIntent().getExtras().getString("id");
		// A precondition is that the launching Intent carries extras with an "id" string;
		// partnerId keys every history, contact and broadcast check below.
		Log.d(TAG, "@Screenchat: Partner ID = " + partnerId);

		// Mark this conversation as the one currently shown
		currentChattingId = partnerId;

		// Initialize the Chat Manager
		chatManager = new QChatManager(mContext, partnerId);

		// Cancel the notification
		GlobalBroadcast.sendCancelNotifBroadCast(mContext, partnerId);

		// Settting "Send" button
		ivSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is trimmed, so a whitespace-only entry counts as empty and is never
				// sent.
				String content = edtChatContent.getText().toString().trim();

				if (!StringUtils.isNullOrEmpty(content)) {
					mProcessor.sendMessage(content);
				}
			}
		});

		// Initialize the scroll listener
		scrollListener = new InfinitiveScroll() {

			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// The adapter's count becomes the skip offset, so the next page starts after what
				// is already shown; with 20 messages loaded, history is asked for messages from
				// offset 20. mAdapter exists because initScreen runs before this listener is
				// attached.
				loadListData(mAdapter.getCount());
			}
		};

		// Initialize ListView
		mProcessor.initScreen();

		// Attach scroll listener with ListView
		lvMessages.setOnScrollListener(scrollListener);

		lvMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG,
						"@@@Delete message: "
								+ mAdapter.getItem(position).getContent());
				// The message is deleted at once with no confirmation; returning true consumes the
				// long press so no normal click follows.
				mAdapter.deleteMessage(mAdapter.getItem(position));
				return true;
			}
		});
	}

	/* PROCESSORS */
	ScreenChatProcessor mProcessor;

	/**
	 * Works directly on the activity's fields, so it must be used from this activity after the
	 * views are bound in onCreate.
	 */
	public class ScreenChatProcessor {

		public void initScreen() {
			// Get the display name (The name of the other person who is talking
			// with that)
			partnerDisplayName = null;
			QContact qContact = null;
			// A failed contact lookup is ignored and leaves the display name null, which the
			// fallback further down handles.
			try {
				qContact = QContactService.getInstance().getContactByID(partnerId);
			} catch (Exception e) {

			}

			if (qContact != null) {
				partnerDisplayName = qContact.getDisplayName();
			}

			// Update for unseen message
			ArrayList<QMessage> unseenMessages = QHistoryService.getInstance(
					null, null).getUnseenMessagesByFriendId(partnerId);
			// Every message from this partner that was unseen is marked seen as soon as the screen
			// opens.
			QHistoryService.getInstance(null, null).updateSeenMessage(
					unseenMessages);

			// Initialize the MessageAdapter
			mAdapter = new MessageAdapter(mContext, new ArrayList<QMessage>());

			// Let's set it to the List
			lvMessages.setAdapter(mAdapter);

			// Load data
			loadListData(0);

			// Refresh the FIRST time
			if (mAdapter.getCount() > 0)
				lvMessages.setSelection(mAdapter.getCount() - 1);

			// Without a contact name, the sender display name of the last loaded message is used;
			// outgoing messages store the partner's name there, so either direction works. With no
			// messages the literal "Facebook User" is shown.
			if (StringUtils.isNullOrEmpty(partnerDisplayName)) {
				ArrayList<QMessage> listMessages = mAdapter.getListItems();
				if (listMessages.size() > 0) {
					partnerDisplayName = listMessages.get(
							listMessages.size() - 1).getSenderDisplayName();
				} else {
					partnerDisplayName = "Facebook User";
				}
			}

			// Show display name
			tvDisplayName.setText(partnerDisplayName);

			// Register the broadcastreceivers
			registerBroadCastReceiver();

			edtChatContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// Once the input gains focus, the window is asked to keep the soft
						// keyboard visible.
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

			// Initialize the emotion popup
			emotionPopup = new EmojiconsPopup(btnBack, mContext);

			// Setting the view for the emoji
			emotionPopup.setSizeForSoftKeyboard();

			// If the emoji is pressed
			emotionPopup
					.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

						@Override
						public void onEmojiconClicked(Emojicon emojicon) {
							// Appends at the end of the text, not at the cursor, followed by a
							// space.
							edtChatContent.append(emojicon.getEmoji() + " ");
						}
					});

			emotionPopup
					.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

						@Override
						public void onEmojiconBackspaceClicked(View v) {
							// Builds a key-down event (action 0) for the delete key and dispatches
							// it to the input, so the last character is removed just as the
							// hardware delete key would remove it.
							KeyEvent event = new KeyEvent(0, 0, 0,
									KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
									KeyEvent.KEYCODE_ENDCALL);
							edtChatContent.dispatchKeyEvent(event);
						}
					});

			// If the soft keyboard is ON/OFF
			emotionPopup
					.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

						@Override
						public void onKeyboardOpen(int keyBoardHeight) {
							isKeyboardShowed = true;
						}

						@Override
						public void onKeyboardClose() {
							// The popup sits in the keyboard's space, so it is closed whenever the
							// keyboard closes.
							isKeyboardShowed = false;
							if (emotionPopup.isShowing()) {
								emotionPopup.dismiss();
							}
						}
					});

			// If the emotion is pressed
			ivEmotion.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles the popup; opening it also asks for the soft keyboard so the popup
					// has room.
					if (!emotionPopup.isShowing()) {
						// Show the popup and ask for the soft keyboard
						emotionPopup.showAtBottom();
						InputMethodManager imm = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(edtChatContent,
								InputMethodManager.SHOW_IMPLICIT);
					} else {
						emotionPopup.dismiss();
					}
				}
			});

			// Hide emotion popup when EditText is touched
			edtChatContent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (emotionPopup.isShowing()) {
						emotionPopup.dismiss();
					}
				}
			});
		}

		/**
		 * When the chat manager refuses, only a toast is shown and the typed text stays in the
		 * field. Otherwise the message is saved to history before the broadcast and the network
		 * send, and the field is cleared only on this path.
		 */
		public void sendMessage(String content) {
			if (!chatManager.canSendMessage()) {
				showToast(getString(R.string.can_not_send_message));
			} else {
				// Let's add this message to my local database
				QMessage myMessage = new QMessage();
				myMessage.setContent(content);
				myMessage.setPartnerId(partnerId);
				// Own messages are stored as already seen, so they never count as unseen for this
				// partner.
				myMessage.setSeen(true);
				myMessage.setSender(ChatEngine.getInstance().getConnection()
						.getUser());
				// The partner's name is stored even on outgoing messages; initScreen's name
				// fallback reads this field.
				myMessage.setSenderDisplayName(partnerDisplayName);
				myMessage.setStatus(QMessage.Status.Outgoing);
				myMessage.setTimeStamp(System.currentTimeMillis());
				myMessage.setType(QMessage.Type.Text);
				myMessage.setUniqueId(GlobalUtils.getUID());

				// Add this message to database
				QHistoryService.getInstance(null, null).addMessage(myMessage);

				// Send a broadcast to update the UI
				GlobalBroadcast.sendMessageBroadCast(mContext, myMessage);

				// Send this message to the partner
				chatManager.sendMessage(content);

				// Scroll to the last message
				lvMessages.setSelection(mAdapter.getCount() - 1);

				// Clear the input field
				edtChatContent.setText("");
			}
		}

		/**
		 * One receiver handles both new-message and typing actions; the connection receiver is
		 * registered at the end, so both are set up by this single call.
		 */
		public void registerBroadCastReceiver() {
			// New-Message IntentFilter
			IntentFilter message_filter = new IntentFilter();
			message_filter.addAction(GlobalBroadcast.KEY_NEW_MESSAGE);
			message_filter.addAction(GlobalBroadcast.KEY_TYPING_MESSAGE);

			messageReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();

					try {
						// If it's the new-message
						if (action
								.equals(GlobalBroadcast.KEY_NEW_MESSAGE)) {

							// Only messages whose partner id matches this screen are added and
							// marked seen; others are ignored. Missing extras or a null message
							// throw and are swallowed by the catch below.
							final QMessage message = (QMessage) intent
									.getExtras().get(Global.KEY_GET_MESSAGE);
							if (mAdapter != null) {
								// Now, update the ListView also
								if (message.getPartnerId().equals(partnerId)) {
									((Activity) mContext)
											.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													mAdapter.addMessage(message);
													lvMessages
															.setSelection(mAdapter
																	.getCount() - 1);
												}
											});

									// Update the message as seen
									ArrayList<QMessage> unseenMessages = new ArrayList<QMessage>();
									unseenMessages.add(message);
									QHistoryService.getInstance(null, null)
											.updateSeenMessage(unseenMessages);
								}
							}
						}
						// If it's the typing-message
						else if (action
								.equals(GlobalBroadcast.KEY_TYPING_MESSAGE)) {
							// Receive the data from event
							final String id = (String) intent.getExtras().get(
									GlobalBroadcast.KEY_TYPING_TYPING_ID);
							// Unboxing throws if the flag is absent; the outer catch then drops
							// the event.
							final boolean isTyping = (Boolean) intent
									.getExtras().get(
											GlobalBroadcast.KEY_TYPING_IS_TYPING);

							if (id.equals(partnerId)) {
								((Activity) mContext).runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (isTyping) {

											// Shows the formatted typing string with the partner's
											// name plus "..."; a false flag clears the line.
											tvTyping.setText(getString(
													R.string.typing,
													partnerDisplayName)
													+ "...");
										} else {
											tvTyping.setText("");
										}
									}
								});
							}
						}
					} catch (Exception e) {
					}
				}
			};

			// Register it!
			GlobalUtils.registerAppReceiver(mContext, messageReceiver, message_filter);

			// Register connection receiver
			registerConnectionReceiver();
		}

		public void registerConnectionReceiver() {
			// Connection-status IntentFilter
			IntentFilter login_filter = new IntentFilter();
			login_filter.addAction(GlobalBroadcast.KEY_LOGIN_FAILED);
			login_filter
					.addAction(GlobalBroadcast.KEY_LOGIN_SUCCESS);
			login_filter
					.addAction(GlobalBroadcast.KEY_LOGIN_LOGGING);
			login_filter
					.addAction(GlobalBroadcast.KEY_LOGIN_NODATA);
			login_filter
					.addAction(GlobalBroadcast.KEY_NETWORK_DISCONNECTED);

			// Every matching action first makes the status bar visible, then the branch sets its
			// text and colour.
			connectionReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();

					tvStatus.setVisibility(View.VISIBLE);

					if (action
							.equals(GlobalBroadcast.KEY_LOGIN_SUCCESS)) {
						tvStatus.setText(getString(R.string.login_success));
						// On success the bar turns green and is hidden again 2000 ms later, so
						// only a brief confirmation stays on screen.
						tvStatus.setBackgroundColor(Color.parseColor("#14e715"));

						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								tvStatus.setVisibility(View.GONE);
							}
						}, 2000);

					} else if (action
							.equals(GlobalBroadcast.KEY_LOGIN_FAILED)) {
						tvStatus.setText(getString(R.string.login_failed));
						// Login failure and lost network share the same red; logging in shows
						// amber.
						tvStatus.setBackgroundColor(Color.parseColor("#e51c23"));
					} else if (action
							.equals(GlobalBroadcast.KEY_LOGIN_LOGGING)) {
						tvStatus.setText(getString(R.string.login_logging));
						tvStatus.setBackgroundColor(Color.parseColor("#ffc107"));
					} else if (action
							.equals(GlobalBroadcast.KEY_NETWORK_DISCONNECTED)) {
						tvStatus.setText(getString(R.string.login_no_network));
						tvStatus.setBackgroundColor(Color.parseColor("#e51c23"));
					}
				}
			};

			// Register it!
			GlobalUtils.registerAppReceiver(mContext, connectionReceiver, login_filter);
		}
	}

	/* OTHER SUBFUNCTIONS */
	private void showToast(String content) {
		Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A skip of 0 means a fresh load, so the adapter's list is cleared before history is read; any
	 * other value appends the page at that offset.
	 */
	private void loadListData(int skipNumber) {
		// Delete all old list items, if this is first time loading
		if (skipNumber == 0) {
			mAdapter.getListItems().clear();
		}
		ArrayList<QMessage> messages = QHistoryService.getInstance(null, null)
				.getListMessage(partnerId, skipNumber);

		// An empty page changes nothing. Otherwise the selection moves forward by the page size,
		// e.g. first visible 0 with 20 loaded selects position 20.
		if (messages.size() > 0) {
			mAdapter.addAll(messages);
			lvMessages
					.setSelection(lvMessages.getFirstVisiblePosition()
							+ messages.size());
		}
	}

	/* OVERRIDE SECTION */
	@Override
	protected void onStart() {
		super.onStart();

		// Analytics start and stop are paired with onStart and onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared id so other code no longer treats this partner as on screen.
		currentChattingId = "";

		try {
			// Exceptions from unregistering are ignored; if the first call throws, the second
			// receiver is not unregistered.
			unregisterReceiver(messageReceiver);
			unregisterReceiver(connectionReceiver);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause and restored in onResume, so the id is set only while this screen is in
		// the foreground.
		currentChattingId = "";
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentChattingId = partnerId;

		// Re-finds the presence view if the field is null before updating it.
		if (tvPresence == null) {
			tvPresence = (TextView) findViewById(R.id.screenchat_tvPresence);
		}
		try {
			tvPresence.setVisibility(View.VISIBLE);

			QContactService contactService = QContactService.getInstance();
			// The lookup uses the id just restored; a missing contact or any other failure hides
			// the presence line instead of showing online or offline.
			QContact contact = contactService.getContactByID(currentChattingId);
			String s = contact.isOnline() ? getString(R.string.online)
					: getString(R.string.offline);
			tvPresence.setText(s);
		} catch (Exception e) {
			tvPresence.setVisibility(View.GONE);
		}

	}

	@Override
	public void onBackPressed() {

		// A first back press only closes an open emoji popup; the next one leaves the screen. The
		// popup always exists here because initScreen creates it during onCreate.
		if (emotionPopup.isShowing()) {
			emotionPopup.dismiss();
		} else {
			super.onBackPressed();
		}
	}
}
