/*
 * Serves contact data to the rest of the app from two sources: the Android contacts provider and a
 * local SQLite table of per-contact flags. The contact queries turn each row into a ContactData
 * through createContact, and createContact reads that contact's flag back through
 * containsElrorelContacts. As a result, a list of N contacts makes N separate reads of the local
 * database. Phone queries go through createContactPhone, which turns the numeric type into a
 * localized label. Raw-contact queries keep only rows of the account type named in a string
 * resource, and createElrorelContact maps them by the fixed column order _ID, SYNC1 to SYNC4. The
 * flag table is written by setContactContainsElrorelContacts and emptied by the clear and truncate
 * methods; every one of these opens and closes its own DBHelper.
 */
package mx.com.elrorel.axphone.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Contactables;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.data.types.ElrorelContactData;
import mx.com.elrorel.axphone.data.types.ContactData;
import mx.com.elrorel.axphone.data.types.ContactPhoneData;
import mx.com.elrorel.axphone.util.Log;

/**
 * Reads contacts, phones and account-type raw contacts from the contacts provider, and keeps a
 * per-contact flag in a local SQLite table. The provider query methods are synchronized on this
 * instance. The photo methods, queryContactId, getContactIdsWithElrorelRawContacts and the
 * flag-table methods are not.
 */
public final class ContactsDBHelper {
	private static final String LOG_TAG = "ContactsDbHelper";
	private final Context mContext;
	/**
	 * Decoded lazily by getDefaultPicture and then shared by every contact that has no photo.
	 * Access to it is not synchronized.
	 */
	private Bitmap mDefaultPicture;

	public ContactsDBHelper(Context context) {
		this.mContext = context;
	}

	public Context getContext() {
		return this.mContext;
	}

	/**
	 * Passes the contact's ids to the overload below, so contact must not be null.
	 */
	public Bitmap loadContactPhoto(ContactData contact) {
		return loadContactPhoto(contact.getContactId(), contact.getPhotoId());
	}

	/**
	 * Tries up to two sources in order and then the shared default picture. The first source is
	 * the contact's photo stream, used only when contactId > 0. The second is the DATA15 blob of
	 * Data row photoId, used only when photoId > 0. For example, contactId 0 and photoId 12 skip
	 * the stream and read Data row 12. A zero or negative value for both ids goes straight to the
	 * default picture.
	 */
	public Bitmap loadContactPhoto(long contactId, long photoId) {
		ContentResolver cr = getContext().getContentResolver();

		if (contactId > 0) {
			Uri contactUri = ContentUris.withAppendedId(
					Contacts.CONTENT_URI, contactId);
			InputStream photoDataStream = Contacts.openContactPhotoInputStream(
					cr, contactUri);
			if (photoDataStream != null) {
				// Whatever decodeStream yields is returned at once, so the photoId path is not
				// tried once a stream has been opened.
				Bitmap photo = BitmapFactory.decodeStream(photoDataStream);
				try {
					// The bitmap is already decoded at this point, so a failure while closing the
					// stream is ignored.
					photoDataStream.close();
				} catch (IOException e) {
				}
				return photo;
			}
		}

		if (photoId > 0) {
			byte[] photoData = null;

			Uri photoUri = ContentUris.withAppendedId(
					ContactsContract.Data.CONTENT_URI, photoId);
			// DATA15 is the column that holds the photo blob in a photo data row.
			final String[] projection = { ContactsContract.Data.DATA15 };
			Cursor c = cr.query(photoUri, projection, null, null, null);
			if (c != null) {
				// The Data row URI names a single row, so only the first row is read.
				if (c.moveToFirst())
					photoData = c.getBlob(0);
				c.close();
			}

			if (photoData != null) {
				return BitmapFactory.decodeByteArray(photoData, 0,
						photoData.length);
			}
		}

		// Return the default picture
		return getDefaultPicture();
	}

	public Bitmap getDefaultPicture() {
		// The resource is decoded on the first call only, and later calls reuse the same Bitmap.
		if (mDefaultPicture == null) {
			mDefaultPicture = BitmapFactory.decodeResource(getContext()
					.getResources(), R.drawable.ic_no_pic_avatar_1);
		}

		return mDefaultPicture;
	}

	/**
	 * Returns only contacts that are in a visible group and have at least one phone number, sorted
	 * by display name using localized collation. The projection order _ID, DISPLAY_NAME, PHOTO_ID
	 * matches the column indexes 0 to 2 that createContact reads.
	 */
	protected synchronized ContactData[] getContacts() {
		Uri uri = Contacts.CONTENT_URI;
		ContentResolver cr = getContext().getContentResolver();
		final String[] projection = new String[] { Contacts._ID,
				Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };
		// (HAS NUMBERS) AND (is in visible group)
		String selection = String.format("%s = ? AND %s = ?",
				Contacts.IN_VISIBLE_GROUP, Contacts.HAS_PHONE_NUMBER);
		// The two "1" arguments bind IN_VISIBLE_GROUP = 1 and HAS_PHONE_NUMBER = 1, in the same
		// order as the placeholders in the selection.
		String[] params = new String[] { "1", "1" };
		String sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

		Cursor cursor = cr.query(uri, projection, selection, params, sortOrder);
		ArrayList<ContactData> contacts = new ArrayList<ContactData>();
		if (cursor != null) {
			// Presizes the list to the row count so the loop does not need to grow it.
			contacts.ensureCapacity(cursor.getCount());
			while (cursor.moveToNext()) {
				ContactData contact = createContact(cursor);
				contacts.add(contact);
			}
			cursor.close();
		}

		// A null cursor leaves the list empty, so callers get a zero-length array and never null.
		return contacts.toArray(new ContactData[contacts.size()]);
	}

	public synchronized ContactData[] getContactsByPhoneNumber(
			String phoneNumber) {
		ContactData[] result;
		// A null or empty number returns an empty array without running any query.
		if (phoneNumber == null || phoneNumber.isEmpty()) {
			result = new ContactData[0];
		} else {
			// look up the name associated with the number
			ContentResolver cr = this.mContext.getContentResolver();
			// The number is URI-encoded so that characters such as '+' or '#' stay inside a single
			// path segment of the PhoneLookup filter URI.
			Uri uri = Uri.withAppendedPath(
					PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			// The column order must match what createContact reads: id, then name, then photo id.
			final String[] projection = new String[] { Contacts._ID,
					Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };
			Cursor lookupResults = cr.query(uri, projection, null, null, null);

			ArrayList<ContactData> contacts = new ArrayList<ContactData>();
			if (lookupResults != null) {
				contacts.ensureCapacity(lookupResults.getCount());
				while (lookupResults.moveToNext()) {
					ContactData contact = createContact(lookupResults);
					contacts.add(contact);
				}
				lookupResults.close();
			}

			result = contacts.toArray(new ContactData[contacts.size()]);
		}

		return result;
	}

	/**
	 * Runs the same lookup as getContactsByPhoneNumber but builds only the first matching row. It
	 * returns null both for a null or empty number and when nothing matches.
	 */
	public synchronized ContactData getFirstContactsByPhoneNumber(
			String phoneNumber) {
		if (phoneNumber == null || phoneNumber.isEmpty()) {
			return null;
		} else {
			// look up the name associated with the number
			ContentResolver cr = this.mContext.getContentResolver();
			Uri uri = Uri.withAppendedPath(
					PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			final String[] projection = new String[] { Contacts._ID,
					Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };
			Cursor lookupResults = cr.query(uri, projection, null, null, null);

			ContactData result = null;
			if (lookupResults != null) {
				if (lookupResults.moveToFirst()) {
					result = createContact(lookupResults);
				}
				lookupResults.close();
			}

			return result;
		}
	}

	/**
	 * Appends the id as a path segment to Contacts.CONTENT_URI, giving the single-contact URI; for
	 * example, id 42 becomes .../contacts/42. It returns null when no row comes back.
	 */
	public synchronized ContactData getContactById(long contactId) {
		// look up the contact with the given id
		ContentResolver cr = this.mContext.getContentResolver();
		Uri uri = Uri.withAppendedPath(
				Contacts.CONTENT_URI,
				Uri.encode(String.valueOf(contactId)));
		final String[] projection = new String[] { Contacts._ID,
				Contacts.DISPLAY_NAME, Contacts.PHOTO_ID };
		Cursor lookupResults = cr.query(uri, projection, null, null, null);

		ContactData result = null;
		if (lookupResults != null) {
			if (lookupResults.moveToFirst()) {
				result = createContact(lookupResults);
			}
			lookupResults.close();
		}

		return result;
	}

	/**
	 * Returns the COMPANY value of the first organization data row for the contact. If there is no
	 * such row, it returns the empty string.
	 */
	public synchronized String getContactOrganization(long contactId) {
		final Context context = getContext();
		ContentResolver cr = context.getContentResolver();
		Uri uri = ContactsContract.Data.CONTENT_URI;
		final String[] projection = new String[] { ContactsContract.CommonDataKinds.Organization.COMPANY };

		// The MIMETYPE condition is needed because the Data table mixes every kind of data row.
		// COMPANY is a generic data column, so without this condition the query could return phone
		// numbers or names stored in the same column.
		String where = String.format("%s = ? AND %s = ?",
				ContactsContract.CommonDataKinds.Organization.CONTACT_ID,
				ContactsContract.Data.MIMETYPE);
		String[] params = new String[] {
				String.valueOf(contactId),
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

		String result = "";
		Cursor cursor = cr.query(uri, projection, where, params, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				result = cursor.getString(0);
			}
			cursor.close();
		}

		return result;
	}

	/**
	 * Reads fixed column indexes: 0 is the contact id, 1 the display name and 2 the photo id.
	 * Every caller's projection must list these columns in that order. A null PHOTO_ID is read as
	 * 0, which later makes loadContactPhoto skip the Data-row lookup.
	 */
	private ContactData createContact(Cursor cursor) {
		long id = cursor.getLong(0);
		String name = cursor.getString(1);
		long photoId = cursor.getLong(2);

		Log.d(LOG_TAG, "CreateContact",
				"Searching elrorel contacts for rawId: %d - %s",
				id, name);
		// Check the local flag telling whether the contact has Elrorel contacts
		boolean containsElrorelContacts = containsElrorelContacts(id);
		return new ContactData(id, name, photoId, containsElrorelContacts);
	}

	/**
	 * Maps a raw contact id to the id of its aggregate contact, or returns 0 when no raw contact
	 * row matches. The projection also lists _ID, but only column 0 is read.
	 */
	public long queryContactId(long rawContactId) {
		long result = 0;
		final ContentResolver cr = this.mContext.getContentResolver();

		final Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		final String[] columns = new String[] {
				ContactsContract.RawContacts.CONTACT_ID,
				ContactsContract.RawContacts._ID };

		final String selection = String.format("%s = ?",
				ContactsContract.RawContacts._ID);
		final String[] selectionArgs = new String[] { String
				.valueOf(rawContactId) };

		final Cursor cursor = cr.query(uri, columns, selection,
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getLong(0);
			}
			cursor.close();
		}

		return result;
	}

	/**
	 * Get all the available phones for a contact
	 * 
	 * @param contactId
	 *            The unique ID of a contact.
	 * @return The phones of the contact.
	 */
	public synchronized ContactPhoneData[] getContactPhones(
			long contactId) {
		final Context context = getContext();
		ContentResolver cr = context.getContentResolver();
		Resources res = context.getResources();

		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		final String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Contactables.CONTACT_ID,
				ContactsContract.CommonDataKinds.Contactables.RAW_CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.LABEL, };

		// The contact id is bound as a string selection argument against Contactables.CONTACT_ID.
		String[] params = { String.valueOf(contactId) };

		Cursor cursor = cr
				.query(uri,
						projection,
						ContactsContract.CommonDataKinds.Contactables.CONTACT_ID
								+ " = ?", params, "");

		ContactPhoneData[] result;
		if (cursor != null) {
			// The array is sized from the row count up front and filled in cursor order.
			result = new ContactPhoneData[cursor.getCount()];
			int index = 0;
			while (cursor.moveToNext()) {
				ContactPhoneData phoneData = createContactPhone(res,
						cursor);
				result[index] = phoneData;
				index++;
			}
			cursor.close();
		} else {
			result = new ContactPhoneData[0];
		}

		return result;
	}

	/**
	 * Returns every phone row on the device, with no filter, sorted by display name in ascending
	 * order. If the query returns a null cursor, the list is empty.
	 */
	public synchronized List<ContactPhoneData> getPhones() {
		final Context context = getContext();
		ContentResolver cr = context.getContentResolver();
		Resources res = context.getResources();

		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		final String[] projection = new String[] {
				Contactables.CONTACT_ID,
				Contactables.RAW_CONTACT_ID,
				Phone._ID,
				Phone.NUMBER,
				Phone.TYPE,
				Phone.LABEL, };

		String selection = null;
		String[] params = null;
		String sortOrder = String.format("%s ASC", Contacts.DISPLAY_NAME);

		Cursor cursor = cr.query(uri, projection, selection, params, sortOrder);

		ArrayList<ContactPhoneData> result = new ArrayList<ContactPhoneData>();
		if (cursor != null) {
			result.ensureCapacity(cursor.getCount());
			while (cursor.moveToNext()) {
				ContactPhoneData phoneData = createContactPhone(res,
						cursor);
				result.add(phoneData);
			}
			cursor.close();
		}

		return result;
	}

	/**
	 * Reads fixed column indexes: 0 contact id, 1 raw contact id, 2 data id, 3 number, 4 type, 5
	 * label. Both getContactPhones and getPhones use this projection order.
	 */
	private ContactPhoneData createContactPhone(Resources res,
			Cursor cursor) {
		final long contactId = cursor.getLong(0);
		final long rawContactId = cursor.getLong(1);
		final long dataId = cursor.getLong(2);
		final String number = cursor.getString(3);
		final int type = cursor.getInt(4);
		final String customType = cursor.getString(5);

		// getTypeLabel turns the type code into a localized string and uses customType when the
		// type is the custom type. For example, TYPE_MOBILE becomes "Mobile" on an English device.
		final String typeStr = Phone.getTypeLabel(res, type,
				customType).toString();

		return new ContactPhoneData(contactId, rawContactId,
				dataId, number, typeStr);
	}

	/**
	 * Get all the Elrorel contacts associated with a contact.
	 * 
	 * @param contactId
	 *            The unique ID of a contact.
	 * 
	 */
	public synchronized ArrayList<ElrorelContactData> getElrorelContacts(
			long contactId) {
		final Context context = getContext();
		final ContentResolver cr = context.getContentResolver();
		// The account type comes from a string resource, so it has to equal the type stored on the
		// raw contacts or nothing matches.
		final String accountType = context.getString(R.string.account_type);

		final Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		final String[] columns = new String[] { ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.SYNC1,
				ContactsContract.RawContacts.SYNC2,
				ContactsContract.RawContacts.SYNC3,
				ContactsContract.RawContacts.SYNC4 };

		// Matches SYNC1 against the contact id given as text; SYNC1 is the column that
		// createElrorelContact reads as contactId.
		final String selection = String.format("%s = ? AND %s = ?",
				ContactsContract.RawContacts.ACCOUNT_TYPE,
				ContactsContract.RawContacts.SYNC1);
		final String[] selectionArgs = new String[] { accountType,
				String.valueOf(contactId) };

		final Cursor cursor = cr.query(uri, columns, selection,
				selectionArgs, null);

		ArrayList<ElrorelContactData> elrorelContacts = new ArrayList<ElrorelContactData>();
		if (cursor != null) {
			elrorelContacts.ensureCapacity(cursor.getCount());
			while (cursor.moveToNext()) {
				ElrorelContactData contact = createElrorelContact(cursor);
				// Verify the username and phone is not null
				if (contact.getUsername() != null
						&& contact.getPhoneNumber() != null) {
					elrorelContacts.add(contact);
				}
			}
			cursor.close();
		}

		return elrorelContacts;
	}

	/**
	 * Find an Elrorel contact using a phone number.
	 * 
	 * @param phoneNumber
	 *            The phone number to search
	 * @return The first matching Elrorel contact, or null if none is found.
	 */
	public synchronized ElrorelContactData getElrorelContactByPhoneNumber(
			String phoneNumber) {
		final Context context = getContext();
		final ContentResolver cr = context.getContentResolver();
		final String accountType = context.getString(R.string.account_type);

		final Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		final String[] columns = new String[] { ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.SYNC1,
				ContactsContract.RawContacts.SYNC2,
				ContactsContract.RawContacts.SYNC3,
				ContactsContract.RawContacts.SYNC4 };

		// SYNC3 is compared to phoneNumber as an exact text match, so the same number written in a
		// different format does not match. Unlike getElrorelContacts(long), this method keeps a
		// row even when its username is null.
		final String selection = String.format("%s = ? AND %s = ?",
				ContactsContract.RawContacts.ACCOUNT_TYPE,
				ContactsContract.RawContacts.SYNC3);
		final String[] selectionArgs = new String[] { accountType,
				phoneNumber };

		ElrorelContactData contact = null;
		final Cursor cursor = cr.query(uri, columns, selection,
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contact = createElrorelContact(cursor);
			}
			cursor.close();
		}

		return contact;
	}

	/**
	 * Find an Elrorel contact using a username.
	 * 
	 * @param username
	 *            The username to search
	 * @return The first matching Elrorel contact, or null if none is found.
	 */
	public synchronized ElrorelContactData getElrorelContactByUsername(
			String username) {
		final Context context = getContext();
		final ContentResolver cr = context.getContentResolver();
		final String accountType = context.getString(R.string.account_type);

		final Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		final String[] columns = new String[] { ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.SYNC1,
				ContactsContract.RawContacts.SYNC2,
				ContactsContract.RawContacts.SYNC3,
				ContactsContract.RawContacts.SYNC4 };

		// SYNC4 is compared to username as an exact text match, and only the first matching row is
		// turned into a contact.
		final String selection = String.format("%s = ? AND %s = ?",
				ContactsContract.RawContacts.ACCOUNT_TYPE,
				ContactsContract.RawContacts.SYNC4);
		final String[] selectionArgs = new String[] { accountType,
				username };

		ElrorelContactData contact = null;
		final Cursor cursor = cr.query(uri, columns, selection,
				selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contact = createElrorelContact(cursor);
			}
			cursor.close();
		}

		return contact;
	}

	/**
	 * Get all the Raw Contacts associated with the Elrorel account.
	 * 
	 * @return The list of the contacts associated with the Elrorel account.
	 */
	public synchronized ArrayList<ElrorelContactData> getElrorelContacts() {
		ArrayList<ElrorelContactData> elrorelContacts = new ArrayList<ElrorelContactData>();

		// Query for the base contacts
		final ContentResolver cr = this.getContext().getContentResolver();
		final String accountType = this.getContext().getString(
				R.string.account_type);

		final Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		final String[] columns = new String[] {
				ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.SYNC1,
				ContactsContract.RawContacts.SYNC2,
				ContactsContract.RawContacts.SYNC3,
				ContactsContract.RawContacts.SYNC4 };

		String selection = String.format("%s = ?",
				ContactsContract.RawContacts.ACCOUNT_TYPE);
		final String[] selectionArgs = new String[] { accountType };

		final Cursor cursor = cr.query(uri, columns, selection,
				selectionArgs, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ElrorelContactData contact = createElrorelContact(cursor);
				elrorelContacts.add(contact);
			}
			cursor.close();
		}
		Log.d(LOG_TAG, "getElrorelRawContacts",
				"Found %s elrorel contacts.", elrorelContacts.size());

		return elrorelContacts;
	}

	/**
	 * Reads fixed column indexes: 0 is _ID (the raw contact id), 1 is SYNC1 (contactId), 2 is
	 * SYNC2 (groupId), 3 is SYNC3 (phone) and 4 is SYNC4 (username). A null SYNC1 or SYNC2 is read
	 * as 0. The constructor takes these values in a different order than the columns, so keep both
	 * orders in step when editing.
	 */
	private ElrorelContactData createElrorelContact(Cursor cursor) {
		long id = cursor.getLong(0);
		long contactId = cursor.getLong(1);
		long groupId = cursor.getLong(2);
		String phoneNumber = cursor.getString(3);
		String username = cursor.getString(4);

		return new ElrorelContactData(contactId, groupId,
				id, username, phoneNumber);
	}

	/**
	 * Returns the SYNC2 column of every raw contact of the app's account type. createElrorelContact
	 * reads this same column as groupId. There is one entry per raw contact, so a value can
	 * repeat, and a null SYNC2 comes back as 0.
	 */
	public long[] getContactIdsWithElrorelRawContacts() {
		long[] contactIds;

		final ContentResolver cr = this.getContext().getContentResolver();
		final String accountType = this.getContext().getString(
				R.string.account_type);

		final Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		final String[] projection = new String[] { ContactsContract.RawContacts.SYNC2 };
		final String selection = String.format("%s = ?",
				ContactsContract.RawContacts.ACCOUNT_TYPE);
		final String[] selectionParams = new String[] { accountType };

		Cursor cursor = cr.query(uri, projection, selection,
				selectionParams, null);
		if (cursor == null) {
			contactIds = new long[0];
		} else {
			// The array is sized from the row count, and each slot is filled in cursor order.
			contactIds = new long[cursor.getCount()];
			int index = 0;
			while (cursor.moveToNext()) {
				contactIds[index] = cursor.getLong(0);
				index++;
			}
			cursor.close();
		}

		return contactIds;
	}

	/**
	 * Returns false when the database cannot be opened, when no row exists for contactId, or when
	 * the stored value is not 1. Each call builds its own DBHelper and closes both the database
	 * and the helper before returning.
	 */
	public boolean containsElrorelContacts(long contactId) {
		DBHelper dbHelper = new DBHelper(getContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		boolean hasElrorelContacts = false;
		if (db != null) {
			final String[] projection = new String[] { ContactsWithElrorelContactsTable.KEY_CONTAINS_ELROREL_CONTACTS };
			String selection = String.format("%s = ?",
					ContactsWithElrorelContactsTable.KEY_CONTACT_ID);
			String[] selectionArgs = new String[] { String
					.valueOf(contactId) };

			final Cursor cursor = db
					.query(ContactsWithElrorelContactsTable.TABLE_NAME,
							projection, selection, selectionArgs, null, null,
							null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Only an exact 1 counts as true; setContactContainsElrorelContacts stores the
					// boolean as 1 or 0.
					hasElrorelContacts = cursor.getInt(0) == 1;
				}
				cursor.close();
			}

			db.close();
		}
		dbHelper.close();

		return hasElrorelContacts;
	}

	/**
	 * Deletes every row but keeps the table. truncateContactContainsElrorelContacts does the same.
	 */
	public void clearContactContainsElrorelContacts() {
		DBHelper dbHelper = new DBHelper(getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			// A null where clause deletes every row of the table.
			db.delete(
					ContactsWithElrorelContactsTable.TABLE_NAME, null, null);
			db.close();
		}
		dbHelper.close();
	}

	/**
	 * Because contact_id is UNIQUE, CONFLICT_REPLACE deletes any existing row for this contact and
	 * inserts a fresh one, so the table keeps at most one flag per contact. The new row gets a new
	 * _id. The boolean is bound as 1 or 0, which is what containsElrorelContacts compares against.
	 */
	public void setContactContainsElrorelContacts(long contactId,
			boolean containsElrorelContacts) {
		DBHelper dbHelper = new DBHelper(getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			// The initial capacity of 2 matches the two columns written; _id is left for SQLite to
			// assign.
			ContentValues values = new ContentValues(2);
			values.put(ContactsWithElrorelContactsTable.KEY_CONTACT_ID,
					contactId);
			values.put(
					ContactsWithElrorelContactsTable.KEY_CONTAINS_ELROREL_CONTACTS,
					containsElrorelContacts);

			// The returned row id is ignored, so a failed insert goes unreported to the caller.
			db.insertWithOnConflict(
					ContactsWithElrorelContactsTable.TABLE_NAME, null,
					values, SQLiteDatabase.CONFLICT_REPLACE);

			db.close();
		}
		dbHelper.close();
	}

	/**
	 * Holds the name, columns and DDL strings of the local flag table.
	 */
	static class ContactsWithElrorelContactsTable {

		static final String TABLE_NAME = "contacts_with_elrorel_contacts";

		/**
		 * Declared below as INTEGER PRIMARY KEY, so it is SQLite's rowid alias and gets filled in
		 * automatically on insert.
		 */
		static final String KEY_ID = BaseColumns._ID;

		/**
		 * Holds the provider contact id, which is the same id that containsElrorelContacts is
		 * called with.
		 */
		static final String KEY_CONTACT_ID = "contact_id";

		/**
		 * Stores the flag as the integer 1 or 0.
		 */
		static final String KEY_CONTAINS_ELROREL_CONTACTS = "contains_elrorel_contacts";

		/**
		 * Identifiers are bracket-quoted. contact_id is NOT NULL UNIQUE, and the replace in
		 * setContactContainsElrorelContacts depends on that uniqueness.
		 */
		static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS ["
				+ TABLE_NAME + "] (" + "[" + KEY_ID + "]"
				+ " INTEGER PRIMARY KEY ASC, " + "[" + KEY_CONTACT_ID + "]"
				+ " INTEGER NOT NULL UNIQUE, " + "["
				+ KEY_CONTAINS_ELROREL_CONTACTS + "]"
				+ " INTEGER NOT NULL" + ")";

		/**
		 * IF EXISTS lets this statement run even when the table was never created.
		 */
		static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

		/**
		 * Builds the index name from the table and column names, which gives
		 * contacts_with_elrorel_contacts_contact_id_IDX.
		 */
		static final String INDEX_CONTACT_ID = String.format("%s_%s_IDX", TABLE_NAME,
				KEY_CONTACT_ID);
		
		/**
		 * IF NOT EXISTS makes it harmless to run this statement more than once.
		 */
		static final String INDEX_CONTACT_ID_CREATE = String.format(
				"CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s(%s)",
				INDEX_CONTACT_ID, TABLE_NAME, KEY_CONTACT_ID);
	}

	/**
	 * Deletes every row of the flag table and leaves the table itself in place.
	 */
	public void truncateContactContainsElrorelContacts() {
		DBHelper dbHelper = new DBHelper(getContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			db.delete(
					ContactsWithElrorelContactsTable.TABLE_NAME, null, null);
			db.close();
		}
		dbHelper.close();
	}

}
