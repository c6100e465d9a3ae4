/*
 * Keeps one SQLite file per user with three tables: messages keyed by unique id, favourite contact
 * ids, and settings rows that target one contact or none. Messages are written through the column
 * mapping in toValues and read back through the reverse mapping in getAllMessages, so the two must
 * name the same columns. Enums are stored by constant name. Every read closes its cursor in a
 * finally block, and each write opens the writable database on demand through the helper.
 */
package com.torvator.qchat.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torvator.qchat.Global;
import com.torvator.qchat.Model.QMessage;
import com.torvator.qchat.Model.QSetting;

import java.util.ArrayList;

/**
 * One SQLite database per user: the message history, the favourite contacts and the settings.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;

	private static final String TABLE_MESSAGE = "message";
	private static final String TABLE_FAVORITE = "favorite";
	private static final String TABLE_SETTING = "setting";

	public DBHelper(Context context, String userId) {
		// User id "u1" opens "qchat_u1.db", so switching user switches to another file.
		super(context, "qchat_" + userId + ".db", null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// uniqueId is the primary key, so a second row with the same id is refused.
		db.execSQL("CREATE TABLE " + TABLE_MESSAGE + " (uniqueId TEXT PRIMARY KEY, content TEXT, sender TEXT,"
				+ " senderDisplayName TEXT, partnerId TEXT, timeStamp INTEGER, status TEXT, type TEXT, seen INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_FAVORITE + " (contactId TEXT PRIMARY KEY)");
		// This table has no key, so updateSetting does its own update-or-insert to avoid adding a
		// row that already exists.
		db.execSQL("CREATE TABLE " + TABLE_SETTING + " (id TEXT, value TEXT, applyFor TEXT)");
		// Seeds the four global switches as "1" with applyFor left null, which is the row
		// updateSetting's IS NULL branch later finds.
		String[] globalSettings = { Global.SETTING_NOTIFICATION, Global.SETTING_SOUND, Global.SETTING_VIBRATE,
				Global.SETTING_SHOW_CONTENT };
		for (String id : globalSettings) {
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("value", "1");
			db.insert(TABLE_SETTING, null, values);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/*********
	 * Messages
	 *********/

	private ContentValues toValues(QMessage message) {
		ContentValues values = new ContentValues();
		values.put("uniqueId", message.getUniqueId());
		values.put("content", message.getContent());
		values.put("sender", message.getSender());
		values.put("senderDisplayName", message.getSenderDisplayName());
		values.put("partnerId", message.getPartnerId());
		values.put("timeStamp", message.getTimeStamp());
		// Status and type must be non-null; name() is what valueOf reads back, so renaming an enum
		// constant makes older rows unreadable.
		values.put("status", message.getStatus().name());
		values.put("type", message.getType().name());
		// Stored as 1 or 0; getAllMessages treats only 1 as seen.
		values.put("seen", message.isSeen() ? 1 : 0);
		return values;
	}

	public void addNewMessage(QMessage message) {
		// On a unique id that is already stored, insert returns -1 and the stored row is kept.
		getWritableDatabase().insert(TABLE_MESSAGE, null, toValues(message));
	}

	public void updateMessage(QMessage message) {
		// Rewrites every column of the row with this unique id; nothing changes if the message was
		// never added.
		getWritableDatabase().update(TABLE_MESSAGE, toValues(message), "uniqueId = ?",
				new String[] { message.getUniqueId() });
	}

	public void deleteMessage(QMessage message) {
		getWritableDatabase().delete(TABLE_MESSAGE, "uniqueId = ?", new String[] { message.getUniqueId() });
	}

	public void deleteMessagesByFriendId(String friendId) {
		// Removes the whole conversation with that partner.
		getWritableDatabase().delete(TABLE_MESSAGE, "partnerId = ?", new String[] { friendId });
	}

	/**
	 * All messages of the user, oldest first.
	 */
	public ArrayList<QMessage> getAllMessages() {
		ArrayList<QMessage> messages = new ArrayList<QMessage>();
		// rowid breaks timestamp ties, so messages with the same timestamp come back in insertion
		// order.
		Cursor c = getReadableDatabase().query(TABLE_MESSAGE, null, null, null, null, null, "timeStamp, rowid");
		try {
			while (c.moveToNext()) {
				QMessage message = new QMessage();
				message.setUniqueId(c.getString(c.getColumnIndexOrThrow("uniqueId")));
				message.setContent(c.getString(c.getColumnIndexOrThrow("content")));
				message.setSender(c.getString(c.getColumnIndexOrThrow("sender")));
				message.setSenderDisplayName(c.getString(c.getColumnIndexOrThrow("senderDisplayName")));
				message.setPartnerId(c.getString(c.getColumnIndexOrThrow("partnerId")));
				message.setTimeStamp(c.getLong(c.getColumnIndexOrThrow("timeStamp")));
				// valueOf throws on a name that is not a constant, which ends the read; the
				// finally block still closes the cursor.
				message.setStatus(QMessage.Status.valueOf(c.getString(c.getColumnIndexOrThrow("status"))));
				message.setType(QMessage.Type.valueOf(c.getString(c.getColumnIndexOrThrow("type"))));
				message.setSeen(c.getInt(c.getColumnIndexOrThrow("seen")) == 1);
				messages.add(message);
			}
		} finally {
			c.close();
		}
		return messages;
	}

	/*********
	 * Favorites
	 *********/

	public void addNewFavorite(String contactId) {
		ContentValues values = new ContentValues();
		values.put("contactId", contactId);
		// CONFLICT_IGNORE makes adding an existing favourite a no-op.
		getWritableDatabase().insertWithOnConflict(TABLE_FAVORITE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void deleteFavorite(String contactId) {
		getWritableDatabase().delete(TABLE_FAVORITE, "contactId = ?", new String[] { contactId });
	}

	public ArrayList<String> getListFavorites() {
		ArrayList<String> ids = new ArrayList<String>();
		Cursor c = getReadableDatabase().query(TABLE_FAVORITE, new String[] { "contactId" }, null, null, null,
				null, null);
		try {
			while (c.moveToNext()) {
				// Index 0 is contactId, the only projected column.
				ids.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/*********
	 * Settings
	 *********/

	public ArrayList<QSetting> getListSettings() {
		ArrayList<QSetting> settings = new ArrayList<QSetting>();
		Cursor c = getReadableDatabase().query(TABLE_SETTING, new String[] { "id", "value", "applyFor" }, null,
				null, null, null, null);
		try {
			while (c.moveToNext()) {
				QSetting setting = new QSetting();
				// Indexes 0 to 2 follow the projection order above.
				setting.setId(c.getString(0));
				setting.setValue(c.getString(1));
				setting.setApplyFor(c.getString(2));
				settings.add(setting);
			}
		} finally {
			c.close();
		}
		return settings;
	}

	/**
	 * Updates the setting, or inserts it when the user has none of that id for applyFor yet.
	 */
	public void updateSetting(String id, String value, String applyFor) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("value", value);
		values.put("applyFor", applyFor);
		// SQL's = never matches NULL, so a global setting (applyFor null) needs IS NULL and one
		// fewer argument.
		String where = applyFor == null ? "id = ? AND applyFor IS NULL" : "id = ? AND applyFor = ?";
		String[] args = applyFor == null ? new String[] { id } : new String[] { id, applyFor };
		SQLiteDatabase db = getWritableDatabase();
		// update returns the number of rows changed; zero means no such setting exists yet, for
		// example the first per-contact setting for a contact.
		if (db.update(TABLE_SETTING, values, where, args) == 0) {
			db.insert(TABLE_SETTING, null, values);
		}
	}
}
