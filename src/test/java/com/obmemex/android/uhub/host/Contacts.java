/*
 * Stands in for the contacts provider with an in-memory SQLite database of raw contacts and data
 * rows. URIs whose path starts with /raw_contacts go to the raw_contacts table, and every other
 * URI goes to the data rows. Queries on data rows read a view that joins each row with its
 * contact's display name and sort key and hides deleted contacts. Inserting a structured-name row
 * copies the name onto its raw contact, so rows made by add() can be queried and sorted by name.
 */
package com.obmemex.android.uhub.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * Host: the device's contacts provider. Raw contacts and their data rows (names, e-mail addresses)
 * in a database; a name row sets its raw contact's display name and sort key, as on a device.
 */
public class Contacts extends ContentProvider {

	private SQLiteDatabase db;

	/** Registers the provider for the contacts authority; returns it to add contacts. */
	public static Contacts install() {
		return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact "given family" with its e-mail addresses; returns its raw contact id. */
	public long add(String given, String family, String... emails) {
		// The raw contact is inserted with empty values and its new id is read back from the
		// returned URI; the name row and one row per e-mail address then point at that id.
		long id = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues name = new ContentValues();
		name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, given);
		name.put(StructuredName.FAMILY_NAME, family);
		insert(ContactsContract.Data.CONTENT_URI, name);
		for (String email : emails) {
			ContentValues mail = new ContentValues();
			mail.put(ContactsContract.Data.RAW_CONTACT_ID, id);
			mail.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			mail.put(Email.DATA, email);
			insert(ContactsContract.Data.CONTENT_URI, mail);
		}
		return id;
	}

	@Override
	public boolean onCreate() {
		// create(null) opens a database held in memory only, so each provider instance starts
		// empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
				+ " account_name TEXT, display_name TEXT, sort_key TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
		// Queries on data URIs read this view, so they get display_name and sort_key and skip
		// every row whose contact has deleted set to anything but 0.
		db.execSQL("CREATE VIEW data_view AS SELECT data.*, display_name, sort_key FROM data"
				+ " JOIN raw_contacts ON raw_contacts._id = raw_contact_id WHERE deleted = 0");
		return true;
	}

	private static boolean raw(Uri uri) {
		return uri.getPath().startsWith("/raw_contacts");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(raw(uri) ? "raw_contacts" : "data_view", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (raw(uri)) {
			// account_type is the null-column hack: it lets add() insert an empty ContentValues,
			// which SQLite cannot insert with no column named.
			return ContentUris.withAppendedId(uri, db.insert("raw_contacts", "account_type", values));
		}
		long id = db.insert("data", null, values);
		if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
			// With given Ann and family Lee, both the display name and the sort key become Ann
			// Lee; trim() drops the joining space when the family name is an empty string.
			String name = (String.valueOf(values.getAsString(StructuredName.GIVEN_NAME)) + " "
					+ values.getAsString(StructuredName.FAMILY_NAME)).trim();
			ContentValues v = new ContentValues();
			v.put("display_name", name);
			v.put("sort_key", name);
			db.update("raw_contacts", v, "_id = ?", new String[] {values.getAsString(ContactsContract.Data.RAW_CONTACT_ID)});
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Updates and deletes on data URIs act on the data table itself, because the view cannot
		// be written.
		return db.update(raw(uri) ? "raw_contacts" : "data", values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(raw(uri) ? "raw_contacts" : "data", selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
