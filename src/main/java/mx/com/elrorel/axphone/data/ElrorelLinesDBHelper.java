/*
 * Stores SIP line configurations in the sip_config SQLite table and merges them with the lines
 * returned by TestManager.getTestLines(). Reads go through PROJECTION and createElrorelLineData,
 * and queries and inserts open a database from DBHelper and close it when done, while close()
 * releases the DBHelper itself. Updates and deletes find rows by their SIP phone number, so that
 * column acts as the key for changes even though the table declares _id as its primary key.
 */
package mx.com.elrorel.axphone.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.io.Closeable;

import mx.com.elrorel.axphone.core.TestManager;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;

public class ElrorelLinesDBHelper implements Closeable {

	public static final String KEY_ID = BaseColumns._ID;
	public static final String KEY_SIP_PHONE_NUMBER = "sip_phone_number";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_DOMAIN = "domain";
	public static final String KEY_ELROREL_KEY = "elrorel_key";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_IS_DEFAULT = "is_default";
	public static final String KEY_INCOMING_CALL = "incoming_call";
	public static final String KEY_SIP_PROXY = "sip_proxy";
	public static final String KEY_AREA_CODE = "area_code";

	/**
	 * Column order here does not matter to reads, which depend only on PROJECTION; booleans are
	 * stored as the integers 1 and 0, which is why reads compare with 1.
	 */
	static final String TABLE_CREATE = "CREATE TABLE [sip_config] (" + //
			"[_id] INTEGER PRIMARY KEY ASC, " + //
			"[description] TEXT NOT NULL, " + //
			"[username] TEXT NOT NULL, " + //
			"[password] TEXT NOT NULL, " + //
			"[domain] TEXT NOT NULL, " + //
			"[elrorel_key] TEXT NULL, " + //
			"[is_default] BOOLEAN NOT NULL, " + //
			"[incoming_call] BOOLEAN NOT NULL, " + //
			"[sip_proxy] TEXT NULL, " + //
			"[area_code] TEXT NULL, " + //
			"[sip_phone_number] TEXT NULL )";
	
	static final String TABLE_DROP = "DROP TABLE IF EXISTS sip_config";

	private static final String TABLE_NAME = "sip_config";
	/**
	 * The order of these columns must match the indexes 0..9 read in createElrorelLineData(). _id is
	 * not included.
	 */
	private static final String[] PROJECTION = new String[] {
		//
		KEY_DESCRIPTION, KEY_SIP_PHONE_NUMBER, KEY_USERNAME, KEY_PASSWORD, //
			KEY_DOMAIN, KEY_ELROREL_KEY, KEY_IS_DEFAULT, KEY_INCOMING_CALL,
			KEY_SIP_PROXY, KEY_AREA_CODE, };

	/**
	 * Every method gets its database from this helper.
	 */
	private final DBHelper mDbHelper;

	public ElrorelLinesDBHelper(Context context) {
		mDbHelper = new DBHelper(context);
	}

	public int getElrorelLinesCount() {
		// The count starts from the test lines, so two test lines and three stored rows give 5; if
		// no database can be opened, only the test line count is returned.
		int result = TestManager.getTestLines().length;

		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		if (db != null) {
			String countColumn = String.format("COUNT(%s)", KEY_ID);
			String[] columns = new String[] { countColumn };
			// COUNT(_id) with no selection returns a single row holding the number of stored
			// lines.
			Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result += cursor.getInt(0);
				}

				cursor.close();
			}

			db.close();
		}

		return result;
	}

	public ElrorelLineData[] getElrorelLines() {
		// If the database or cursor is null, only the test lines are returned.
		ElrorelLineData[] result = TestManager.getTestLines();

		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		if (db != null) {
			Cursor cursor = db.query(TABLE_NAME, PROJECTION, null, null, null, null, null);
			int idx = 0;

			if (cursor != null) {
				ElrorelLineData[] testLines = result;
				// Stored rows fill the front of the array and test lines follow; with 3 rows and 2
				// test lines, indexes 0 to 2 come from the database and 3 to 4 from TestManager.
				result = new ElrorelLineData[cursor.getCount() + testLines.length];

				while (cursor.moveToNext()) {
					result[idx] = createElrorelLineData(cursor);
					idx++;
				}

				cursor.close();

				// After the loop, idx equals the number of rows read, which is where the test
				// lines begin.
				for (int i = 0; i < testLines.length; i++) {
					result[i + idx] = testLines[i];
				}
			}

			db.close();
		}

		return result;
	}

	public ElrorelLineData getDefaultSipConfiguration() {
		ElrorelLineData result = null;

		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		if (db != null) {

			String selection = String.format("%s = ?", KEY_IS_DEFAULT);
			// The string "1" matches the stored value of true; if several rows are flagged, only
			// the first one the cursor returns is used, and null is returned when none is.
			String[] selectionArgs = new String[] { "1" };

			Cursor cursor = db.query(TABLE_NAME, PROJECTION, selection, selectionArgs, null, null,
					null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					result = createElrorelLineData(cursor);
				}

				cursor.close();
			}

			db.close();
		}

		return result;
	}

	private ElrorelLineData createElrorelLineData(Cursor cursor) {
		// Indexes follow PROJECTION, but the constructor takes the phone number before the
		// description, so indexes 1 and 0 swap places in the call below.
		String description = cursor.getString(0);
		String phoneNumber = cursor.getString(1);
		String username = cursor.getString(2);
		String password = cursor.getString(3);
		String domain = cursor.getString(4);
		String elrorelKey = cursor.getString(5);
		// Any value other than 1, including 0 or a null column read as 0, gives false.
		boolean isDefault = cursor.getInt(6) == 1;
		boolean incomingCall = cursor.getInt(7) == 1;
		String sipProxy = cursor.getString(8);
		String areaCode = cursor.getString(9);

		return new ElrorelLineData(phoneNumber, description, username, password,
				domain, elrorelKey, isDefault, incomingCall, sipProxy, areaCode);
	}

	public void insertSipConfiguration(ElrorelLineData elrorelLine) {
		String description = elrorelLine.getDescription();
		String phoneNumber = elrorelLine.getPhoneNumber();
		String username = elrorelLine.getUsername();
		String password = elrorelLine.getPassword();
		String domain = elrorelLine.getDomain();
		String elrorelKey = elrorelLine.getElrorelKey();
		boolean isDefault = elrorelLine.isDefault();
		boolean incomingCall = elrorelLine.isIncomingCall();
		String sipProxy = elrorelLine.getProxy();
		String areaCode = elrorelLine.getAreaCode();

		// Unpacks the line object so both insert overloads share a single write path.
		insertSipConfiguration(description, phoneNumber, username, password, domain, elrorelKey,
				isDefault, incomingCall, sipProxy, areaCode);
	}

	public void insertSipConfiguration(String description, String sipPhoneNumber, String username,
			String password, String domain, String elrorelKey, boolean isDefault,
			boolean incomingCall, String proxyServer, String areaCode) {
		// Writes all ten columns, including the phone number that updates and deletes match on;
		// inserting the same number twice leaves two rows that those calls would both affect.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		if (db != null) {
			ContentValues values = new ContentValues(10);
			values.put(KEY_DESCRIPTION, description);
			values.put(KEY_SIP_PHONE_NUMBER, sipPhoneNumber);
			values.put(KEY_USERNAME, username);
			values.put(KEY_PASSWORD, password);
			values.put(KEY_DOMAIN, domain);
			values.put(KEY_ELROREL_KEY, elrorelKey);
			values.put(KEY_IS_DEFAULT, isDefault);
			values.put(KEY_INCOMING_CALL, incomingCall);
			values.put(KEY_SIP_PROXY, proxyServer);
			values.put(KEY_AREA_CODE, areaCode);
			db.insert(TABLE_NAME, null, values);
			db.close();
		}
	}

	public void updateSipConfiguration(ElrorelLineData elrorelLine) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		if (db != null) {
			String table = TABLE_NAME;

			// The phone number is left out because it selects the row, so this call cannot change
			// a line's number; the other nine columns are overwritten.
			ContentValues values = new ContentValues(9);
			values.put(KEY_DESCRIPTION, elrorelLine.getDescription());
			values.put(KEY_USERNAME, elrorelLine.getUsername());
			values.put(KEY_PASSWORD, elrorelLine.getPassword());
			values.put(KEY_DOMAIN, elrorelLine.getDomain());
			values.put(KEY_ELROREL_KEY, elrorelLine.getElrorelKey());
			values.put(KEY_IS_DEFAULT, elrorelLine.isDefault());
			values.put(KEY_INCOMING_CALL, elrorelLine.isIncomingCall());
			values.put(KEY_SIP_PROXY, elrorelLine.getProxy());
			values.put(KEY_AREA_CODE, elrorelLine.getAreaCode());

			String whereClause = String.format("%s = ?", KEY_SIP_PHONE_NUMBER);
			String[] whereArgs = new String[] { elrorelLine.getPhoneNumber() };
			
			// Every row whose sip_phone_number equals the line's number is updated; if none
			// matches, nothing changes.
			db.update(table, values, whereClause, whereArgs);
		}
	}

	public void deleteSipConfiguration(ElrorelLineData elrorelLine) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		if (db != null) {
			String table = TABLE_NAME;

			String whereClause = String.format("%s = ?", KEY_SIP_PHONE_NUMBER);
			String[] whereArgs = new String[] { elrorelLine.getPhoneNumber() };

			// Removes every row carrying this phone number; a number with no stored row deletes
			// nothing.
			db.delete(table, whereClause, whereArgs);
		}
	}

	@Override
	public void close() {
		mDbHelper.close();
	}
}
