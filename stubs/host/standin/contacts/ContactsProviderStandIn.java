/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric lacks.
 * A plain SQLite-backed ContentProvider answering the URIs, columns and batches the app uses; runs
 * register it with register(). Simplified: no automatic name aggregation, no groups (every contact
 * is in a visible group), phone matching by PhoneNumberUtils.compare.
 */
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Keeps contacts, raw contacts, data rows and aggregation exceptions in four SQLite tables, with
 * two views that work out each contact's display name, photo and phone flag from its data rows.
 * query reads the views or tables for the matched URI. insert, update and delete write the tables
 * and mark raw contacts dirty unless the caller is a sync adapter. They report through changed and
 * flush, so a batch run by applyBatch notifies observers once, after it commits.
 */
public class ContactsProviderStandIn extends ContentProvider {
	private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_PHOTO = 3, RAW = 4, RAW_ID = 5,
			DATA = 6, DATA_ID = 7, PHONES = 8, PHONES_ID = 9, LOOKUP = 10, AGG = 11;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW);
		MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/#", PHONES_ID);
		MATCHER.addURI(a, "phone_lookup/*", LOOKUP);
		MATCHER.addURI(a, "aggregation_exceptions", AGG);
	}
	/** Observers are matched by exact path under Robolectric, so each change is told to all of these. */
	private static final Uri[] NOTIFY = { ContactsContract.AUTHORITY_URI, Contacts.CONTENT_URI,
			RawContacts.CONTENT_URI, Data.CONTENT_URI, Phone.CONTENT_URI };
	private static final String NAME = StructuredName.CONTENT_ITEM_TYPE, PHONE = Phone.CONTENT_ITEM_TYPE;
	/** Display-name source of a data row, as DisplayNameSources: name, nickname, organization, phone, email. */
	private static final String RANK = "CASE d.mimetype WHEN '" + NAME + "' THEN 40 WHEN '" + Nickname.CONTENT_ITEM_TYPE
			+ "' THEN 35 WHEN '" + Organization.CONTENT_ITEM_TYPE + "' THEN 30 WHEN '" + PHONE + "' THEN 20 WHEN '"
			+ Email.CONTENT_ITEM_TYPE + "' THEN 10 ELSE 0 END";
	private static final String OF_CONTACT = " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id";
	/** StructuredName.DISPLAY_NAME made from prefix, given, middle, family and suffix. */
	private static final String COMPOSE_NAME = "UPDATE data SET data1 = NULLIF(TRIM(COALESCE(data4 || ' ', '')"
			+ " || COALESCE(data2 || ' ', '') || COALESCE(data5 || ' ', '') || COALESCE(data3, '')"
			+ " || COALESCE(', ' || data6, ''), ' ,'), '') WHERE mimetype = ? AND _id IN ";
	private static final String[] SCHEMA = {
			"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)",
			"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
					+ " account_type TEXT, sourceid TEXT, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
					+ " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
			"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
					+ " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT,"
					+ " data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
					+ " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT)",
			"CREATE TABLE aggregation_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL,"
					+ " raw_contact_id1 INTEGER NOT NULL, raw_contact_id2 INTEGER NOT NULL, UNIQUE (raw_contact_id1, raw_contact_id2))",
			"CREATE VIEW view_contacts AS SELECT _id, display_name, photo_id, CAST(has_phone_number AS INTEGER) AS has_phone_number,"
					+ " CAST(1 AS INTEGER) AS in_visible_group,"
					+ " CASE WHEN photo_id IS NULL THEN NULL ELSE 'content://com.android.contacts/contacts/' || _id || '/photo' END AS photo_thumb_uri"
					+ " FROM (SELECT c._id AS _id,"
					+ " (SELECT d.data1" + OF_CONTACT + " AND " + RANK + " > 0 AND d.data1 <> ''"
					+ " ORDER BY " + RANK + " DESC, r._id, d.is_super_primary DESC, d._id LIMIT 1) AS display_name,"
					+ " CAST((SELECT d._id" + OF_CONTACT + " AND d.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND d.data15 IS NOT NULL"
					+ " ORDER BY d.is_super_primary DESC, d._id LIMIT 1) AS INTEGER) AS photo_id,"
					+ " EXISTS (SELECT 1" + OF_CONTACT + " AND d.mimetype = '" + PHONE + "' AND d.data1 <> '') AS has_phone_number"
					+ " FROM contacts c)",
			// Inner joins: data of a deleted raw contact (contact_id NULL) is not shown, as on Android.
			"CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
					+ " r.account_type AS account_type, c.display_name AS display_name, c.photo_id AS photo_id,"
					+ " c.has_phone_number AS has_phone_number, c.in_visible_group AS in_visible_group"
					+ " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN view_contacts c ON c._id = r.contact_id",
	};

	private SQLiteOpenHelper mHelper;
	private boolean mInBatch;
	/** Bit 1: a sync adapter changed something; bit 2: anyone else did (sync to network). */
	private int mPending;

	/** Creates the provider and registers it with Robolectric's ContentResolver under com.android.contacts. */
	public static ContactsProviderStandIn register() {
		return Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// With no file name, SQLiteOpenHelper makes an in-memory database, so each provider
		// instance starts empty and nothing lasts past it, unlike Android's contacts provider,
		// which keeps its data in a file.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA)
					db.execSQL(sql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int from, int to) {
			}
		};
		return true;
	}

	private SQLiteDatabase db() {
		return mHelper.getWritableDatabase();
	}

	private static boolean isSyncAdapter(Uri uri) {
		return uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
	}

	private static String and(String a, String b) {
		return b == null || b.isEmpty() ? a : a == null ? b : "(" + a + ") AND (" + b + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String table, where = null;
		// The values bound to the table's and the where's placeholders, in their order.
		List<String> bind = new ArrayList<String>();
		int match = MATCHER.match(uri);
		switch (match) {
		case CONTACTS_ID:
			where = "_id = ?";
			bind.add(uri.getLastPathSegment());
		case CONTACTS:
			table = "view_contacts";
			break;
		case CONTACTS_PHOTO:
			table = "view_data";
			where = "_id = (SELECT photo_id FROM view_contacts WHERE _id = ?)";
			bind.add(uri.getPathSegments().get(1));
			break;
		case RAW_ID:
			where = "_id = ?";
			bind.add(uri.getLastPathSegment());
		case RAW:
			table = "raw_contacts";
			break;
		case PHONES_ID:
		case DATA_ID:
			where = "_id = ?";
			bind.add(uri.getLastPathSegment());
		case PHONES:
		case DATA:
			table = "view_data";
			if (match == PHONES || match == PHONES_ID) {
				where = and(where, "mimetype = ?");
				bind.add(PHONE);
			}
			break;
		case LOOKUP:
			Ids ids = lookup(uri.getLastPathSegment());
			table = "(SELECT contact_id AS _id, contact_id, display_name, photo_id, has_phone_number, in_visible_group,"
					+ " data1 AS number, data2 AS type, data3 AS label, data4 AS normalized_number, MIN(_id) AS data_id FROM view_data"
					+ " WHERE _id IN " + ids.in + " GROUP BY contact_id ORDER BY data_id)";
			bind.addAll(0, Arrays.asList(ids.args));
			break;
		case AGG:
			table = "aggregation_exceptions";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (args != null)
			bind.addAll(Arrays.asList(args));
		Cursor c = db().query(table, projection, and(where, selection), bind.toArray(new String[bind.size()]), null, null,
				sortOrder == null || sortOrder.isEmpty() ? null : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	/** PhoneLookup: the phone rows whose number equals the given one. */
	private Ids lookup(String number) {
		List<String> ids = new ArrayList<String>();
		Cursor c = db().rawQuery("SELECT _id, data1 FROM view_data WHERE mimetype = ?", new String[] { PHONE });
		try {
			while (c.moveToNext())
				if (PhoneNumberUtils.compare(number, c.getString(1)))
					ids.add(c.getString(0));
		} finally {
			c.close();
		}
		return new Ids(ids);
	}

	/** The ids of the rows the uri and selection address, or null when none. */
	private Ids ids(Uri uri, String selection, String[] args) {
		Ids ids = new Ids(query(uri, new String[] { "_id" }, selection, args, null));
		return ids.args.length == 0 ? null : ids;
	}

	/** The first column of the rows that sql returns. */
	private Ids idsOf(String sql, String[] args) {
		return new Ids(db().rawQuery(sql, args));
	}

	/** A set of row ids: "(?,?)" for the SQL, and the ids bound to it. */
	private static final class Ids {
		final String in;
		final String[] args;

		Ids(List<String> ids) {
			args = ids.toArray(new String[ids.size()]);
			StringBuilder in = new StringBuilder("(");
			for (int i = 0; i < args.length; i++)
				in.append(i == 0 ? "?" : ",?");
			this.in = in.append(')').toString();
		}

		/** Reads and closes the cursor. */
		Ids(Cursor c) {
			this(column(c));
		}

		private static List<String> column(Cursor c) {
			List<String> ids = new ArrayList<String>();
			try {
				while (c.moveToNext())
					ids.add(c.getString(0));
			} finally {
				c.close();
			}
			return ids;
		}

		/** These ids after the given values, for a statement that binds those first. */
		String[] after(String... values) {
			String[] all = Arrays.copyOf(values, values.length + args.length);
			System.arraycopy(args, 0, all, values.length, args.length);
			return all;
		}
	}

	private long newContact() {
		return db().insertOrThrow("contacts", "_id", new ContentValues());
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		boolean sync = isSyncAdapter(uri);
		SQLiteDatabase db = db();
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		v.remove("_id");
		Uri base;
		long id;
		// Only raw contacts and data rows can be inserted here, and any other URI, groups
		// included, throws UnsupportedOperationException; Android's provider also accepts inserts
		// on those other tables.
		switch (MATCHER.match(uri)) {
		case RAW:
			// Each new raw contact gets its own contact; an aggregation exception may join it to another.
			v.remove(RawContacts.DELETED);
			v.remove(RawContacts.CONTACT_ID);
			if (!sync)
				v.put(RawContacts.DIRTY, 1);
			id = db.insertOrThrow("raw_contacts", null, v);
			db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?", new Object[] { newContact(), id });
			base = RawContacts.CONTENT_URI;
			break;
		case DATA:
			Long raw = v.getAsLong(Data.RAW_CONTACT_ID);
			if (raw == null || v.getAsString(Data.MIMETYPE) == null)
				throw new IllegalArgumentException("raw_contact_id and mimetype are required");
			if (DatabaseUtils.queryNumEntries(db, "raw_contacts", "_id = ?", new String[] { raw.toString() }) == 0)
				throw new IllegalArgumentException("No raw contact " + raw);
			id = db.insertOrThrow("data", null, v);
			if (v.get(StructuredName.DISPLAY_NAME) == null)
				db.execSQL(COMPOSE_NAME + "(?)", new Object[] { NAME, id });
			if (!sync)
				db.execSQL("UPDATE raw_contacts SET dirty = 1 WHERE _id = ?", new Object[] { raw });
			base = Data.CONTENT_URI;
			break;
		default:
			throw new UnsupportedOperationException("Insert not supported on " + uri);
		}
		changed(sync);
		return ContentUris.withAppendedId(base, id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
		boolean sync = isSyncAdapter(uri);
		SQLiteDatabase db = db();
		int match = MATCHER.match(uri);
		if (match == AGG)
			return aggregationException(values, sync);
		ContentValues v = new ContentValues(values);
		v.remove("_id");
		v.remove(RawContacts.CONTACT_ID);
		Ids ids;
		if (match == RAW || match == RAW_ID) {
			v.remove(RawContacts.DELETED);
			if (!sync && !v.containsKey(RawContacts.DIRTY))
				v.put(RawContacts.DIRTY, 1);
			if ((ids = ids(uri, selection, args)) == null)
				return 0;
			db.update("raw_contacts", v, "_id IN " + ids.in, ids.args);
		} else if (match == DATA || match == DATA_ID || match == PHONES || match == PHONES_ID) {
			v.remove(Data.RAW_CONTACT_ID);
			if ((ids = ids(uri, selection, args)) == null)
				return 0;
			db.update("data", v, "_id IN " + ids.in, ids.args);
			if (!v.containsKey(StructuredName.DISPLAY_NAME))
				for (String part : new String[] { "data2", "data3", "data4", "data5", "data6" })
					if (v.containsKey(part)) {
						db.execSQL(COMPOSE_NAME + ids.in, ids.after(NAME));
						break;
					}
			if (!sync)
				db.execSQL("UPDATE raw_contacts SET dirty = 1 WHERE _id IN (SELECT raw_contact_id FROM data WHERE _id IN " + ids.in + ")", ids.args);
		} else {
			// Contacts URIs cannot be updated here, whereas Android lets callers change contact
			// columns such as STARRED through them.
			throw new UnsupportedOperationException("Update not supported on " + uri);
		}
		changed(sync);
		return ids.args.length;
	}

	/** Records the exception; KEEP_TOGETHER moves the first raw contact's contact into the second's. */
	private int aggregationException(ContentValues v, boolean sync) {
		Integer type = v.getAsInteger(AggregationExceptions.TYPE);
		Long r1 = v.getAsLong(AggregationExceptions.RAW_CONTACT_ID1), r2 = v.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
		if (type == null || r1 == null || r2 == null)
			throw new IllegalArgumentException("type, raw_contact_id1 and raw_contact_id2 are required");
		SQLiteDatabase db = db();
		db.delete("aggregation_exceptions", "raw_contact_id1 = ? AND raw_contact_id2 = ?",
				new String[] { String.valueOf(Math.min(r1, r2)), String.valueOf(Math.max(r1, r2)) });
		if (type == AggregationExceptions.TYPE_AUTOMATIC) {
			changed(sync);
			return 1;
		}
		ContentValues row = new ContentValues();
		row.put("type", type);
		row.put("raw_contact_id1", Math.min(r1, r2));
		row.put("raw_contact_id2", Math.max(r1, r2));
		db.insertOrThrow("aggregation_exceptions", null, row);
		long c1 = contactOf(r1), c2 = contactOf(r2);
		if (c1 != 0 && c2 != 0) {
			if (type == AggregationExceptions.TYPE_KEEP_TOGETHER && c1 != c2)
				db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE contact_id = ?", new Object[] { c2, c1 });
			else if (type == AggregationExceptions.TYPE_KEEP_SEPARATE && c1 == c2)
				db.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?", new Object[] { newContact(), r1 });
			dropEmptyContacts();
		}
		changed(sync);
		return 1;
	}

	private long contactOf(long rawContactId) {
		return DatabaseUtils.longForQuery(db(),
				"SELECT IFNULL((SELECT contact_id FROM raw_contacts WHERE _id = ?), 0)", new String[] { String.valueOf(rawContactId) });
	}

	private void dropEmptyContacts() {
		db().execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts WHERE contact_id IS NOT NULL)");
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] args) {
		boolean sync = isSyncAdapter(uri);
		SQLiteDatabase db = db();
		int match = MATCHER.match(uri);
		Ids ids = ids(uri, selection, args);
		if (ids == null)
			return 0;
		if (match == CONTACTS || match == CONTACTS_ID) {
			deleteRawContacts(idsOf("SELECT _id FROM raw_contacts WHERE contact_id IN " + ids.in, ids.args), sync);
		} else if (match == RAW || match == RAW_ID) {
			deleteRawContacts(ids, sync);
		} else if (match == DATA || match == DATA_ID || match == PHONES || match == PHONES_ID) {
			if (!sync)
				db.execSQL("UPDATE raw_contacts SET dirty = 1 WHERE _id IN (SELECT raw_contact_id FROM data WHERE _id IN " + ids.in + ")", ids.args);
			db.delete("data", "_id IN " + ids.in, ids.args);
		} else {
			throw new UnsupportedOperationException("Delete not supported on " + uri);
		}
		changed(sync);
		return ids.args.length;
	}

	/**
	 * As on Android: a sync adapter, or a raw contact with no account, removes the rows; anyone else
	 * only marks an account's raw contact deleted (dirty, out of its contact, data hidden) for its sync
	 * adapter to remove, so RawContacts queries still return it with deleted = 1.
	 */
	private void deleteRawContacts(Ids ids, boolean sync) {
		SQLiteDatabase db = db();
		Ids gone = idsOf("SELECT _id FROM raw_contacts WHERE _id IN " + ids.in + (sync ? "" : " AND account_type IS NULL"), ids.args);
		db.delete("data", "raw_contact_id IN " + gone.in, gone.args);
		db.delete("aggregation_exceptions", "raw_contact_id1 IN " + gone.in + " OR raw_contact_id2 IN " + gone.in, gone.after(gone.args));
		db.delete("raw_contacts", "_id IN " + gone.in, gone.args);
		db.execSQL("UPDATE raw_contacts SET deleted = 1, dirty = 1, contact_id = NULL WHERE _id IN " + ids.in, ids.args);
		dropEmptyContacts();
	}

	/** Runs the batch in one transaction; observers hear of it once, after it commits. */
	@Override
	public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = db();
		boolean ok = false;
		db.beginTransaction();
		mInBatch = true;
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			ok = true;
			return results;
		} finally {
			db.endTransaction();
			mInBatch = false;
			if (!ok)
				mPending = 0;
			flush();
		}
	}

	private void changed(boolean syncAdapter) {
		mPending |= syncAdapter ? 1 : 2;
		if (!mInBatch)
			flush();
	}

	private void flush() {
		if (mPending == 0)
			return;
		boolean toNetwork = (mPending & 2) != 0;
		mPending = 0;
		ContentResolver cr = getContext().getContentResolver();
		for (Uri uri : NOTIFY)
			cr.notifyChange(uri, null, toNetwork);
	}

	/** The app asks no types. */
	@Override
	public String getType(Uri uri) {
		// Every URI gives null here, unlike Android's provider, which returns the MIME type of its
		// contact, raw contact and data URIs.
		return null;
	}
}
