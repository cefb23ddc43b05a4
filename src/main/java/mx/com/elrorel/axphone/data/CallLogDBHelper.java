/*
 * Stores and reads call history in the SQLite table call_log, using the DBHelper held in
 * mDbHelper. Each read method opens a readable database, runs one query, turns each row into a
 * CallLogData through createHistoryData and closes the database before returning. Every read
 * projection must list its nine columns in the order that createHistoryData reads by position. The
 * three public insert overloads all end in the eight-argument insert. resolveElrorelUsernames
 * sends the remote values of P2P rows to a web service and writes the returned phones back into
 * remote_phone.
 */
package mx.com.elrorel.axphone.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Closeable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import mx.com.elrorel.axphone.core.AxphoneCall;
import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.data.types.CallLogData;

public class CallLogDBHelper implements Closeable {
	
	protected static final String TABLE_NAME = "call_log";
	
	/**
	 * start_date holds epoch milliseconds and is UNIQUE, so a second row with the same start
	 * millisecond is rejected.
	 */
	static final String TABLE_CREATE = "CREATE TABLE [call_log] (" +
			"[_id] INTEGER PRIMARY KEY ASC, " +
			"[start_date] TIMESTAMP  NOT NULL UNIQUE, " +
			"[call_dir] INTEGER  NOT NULL, " +
			"[local_phone] TEXT  NOT NULL, " +
			"[remote_phone] TEXT  NOT NULL, " +
			"[duration] INTEGER  NOT NULL, " +
			"[status] INTEGER  NOT NULL " +
		")";
	static final String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
	
	/**
	 * Applied to an existing table, the two ADD COLUMN statements must run before the two UPDATEs,
	 * which read and write the new columns. Together they back-fill the username as empty for
	 * regular calls and as the old remote_phone value for P2P calls.
	 */
	static final String ADD_COLUMN_IS_P2P = "ALTER TABLE [call_log] ADD COLUMN isP2P INTEGER NOT NULL DEFAULT 0";
    static final String ADD_COLUMN_REMOTE_ELROREL_USERNAME = "ALTER TABLE [call_log] ADD COLUMN remote_elrorel_username TEXT NULL";
    static final String UPDATE_EMPTY_P2P_PHONE = "UPDATE [call_log] SET [remote_elrorel_username] = '' WHERE [isP2P] = 0";
    static final String UPDATE_MOVE_P2P_PHONE_TO_USERNAME = "UPDATE [call_log] SET [remote_elrorel_username] = [remote_phone] WHERE [isP2P] = 1";
    
	protected static final String KEY_ID = "_id";
	protected static final String KEY_DIRECTION = "call_dir";
	protected static final String KEY_START_DATE = "start_date";
	protected static final String KEY_LOCAL_PHONE = "local_phone";
	protected static final String KEY_REMOTE_PHONE = "remote_phone";
	protected static final String KEY_DURATION = "duration";
	protected static final String KEY_STATUS = "status";
	protected static final String KEY_IS_P2P = "isP2P";
	protected static final String KEY_REMOTE_ELROREL_USERNAME = "remote_elrorel_username";
    
	/**
	 * Resolves to "_id_count", and KEY_COUNT_ID to "COUNT([_id]) AS [_id_count]", so queries can
	 * sort and filter on the alias.
	 */
	private static final String KEY_COUNT_ID_ALIAS = String.format("%s_count", "_id");		
	private static final String KEY_COUNT_ID = String.format("COUNT([%s]) AS [%s]", "_id", KEY_COUNT_ID_ALIAS);
	
	private static final String INDEX_LOCAL_PHONE = String.format("%s_%s_IDX", TABLE_NAME, KEY_LOCAL_PHONE);
	private static final String INDEX_REMOTE_PHONE = String.format("%s_%s_IDX", TABLE_NAME, KEY_REMOTE_PHONE);
	private static final String INDEX_START_DATE = String.format("%s_%s_IDX", TABLE_NAME, KEY_START_DATE);
	/**
	 * The doubled %% survive this format as %s, leaving a template for a later format; e.g.
	 * INDEX_LOCAL_PHONE_CREATE becomes "CREATE INDEX IF NOT EXISTS call_log_local_phone_IDX ON
	 * call_log(local_phone);".
	 */
	static final String INDEX_CREATE_TEMPLATE = String.format("CREATE INDEX IF NOT EXISTS %%s ON %s(%%s);", TABLE_NAME);
	
	static final String INDEX_LOCAL_PHONE_CREATE = String.format(INDEX_CREATE_TEMPLATE, INDEX_LOCAL_PHONE, KEY_LOCAL_PHONE);
	static final String INDEX_REMOTE_PHONE_CREATE = String.format(INDEX_CREATE_TEMPLATE, INDEX_REMOTE_PHONE, KEY_REMOTE_PHONE);
	static final String INDEX_START_DATE_CREATE = String.format(INDEX_CREATE_TEMPLATE, INDEX_START_DATE, KEY_START_DATE);
			
	/**
	 * For each local/remote pair since the %d cutoff, yields the highest _id and the call count.
	 * remote_phone is aliased so that it does not clash with T1's remote_phone once the two are
	 * joined.
	 */
	static final String QRY_HISTORY_MAX_ID_GROUP_BY_PHONE = "SELECT MAX([_id]) AS [_id], " + KEY_COUNT_ID + ", [remote_phone] AS [remote_phone_TEMP] FROM [call_log] WHERE [start_date] >= '%d' GROUP BY [local_phone], [remote_phone]";
	
	private final DBHelper mDbHelper;
	
	/**
	 * A single helper per instance; every method opens and closes its database through it.
	 */
	public CallLogDBHelper(Context context) {
		this.mDbHelper = new DBHelper(context);
	}
	
	/*
	 * Query
	 */
		
	public CallLogData[] getCallLog(List<String> localPhoneNumbers) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		if (db == null) return new CallLogData[0];
		
		// Cutoff is three calendar months before now; Calendar clamps the day, so May 31 gives Feb
		// 28 or 29.
		Calendar threeMonthsAgo = Calendar.getInstance();
		long currTimeInMillis = System.currentTimeMillis();
		threeMonthsAgo.setTimeInMillis(currTimeInMillis);
		threeMonthsAgo.add(Calendar.MONTH, -3);
		String argThreeMonthsAgo = String.valueOf(threeMonthsAgo.getTimeInMillis());
				
		// The cutoff goes into the subquery as a literal and is also bound to the outer query's
		// first placeholder.
		String qryHistoryGroupByPhone = String.format(QRY_HISTORY_MAX_ID_GROUP_BY_PHONE, threeMonthsAgo.getTimeInMillis());
		
		// Joining on _id keeps only the row with the highest id of each pair, giving one row per
		// conversation that also carries that pair's count.
		String tables = String.format("[%s] AS [T1] INNER JOIN (%s) AS [T2] ON [T1].[%s] = [T2].[%s]"
				, TABLE_NAME, qryHistoryGroupByPhone, KEY_ID, KEY_ID);
		
		// Order must match the positions read in createHistoryData; the count alias comes from T2.
		String[] columns = { KEY_DIRECTION, KEY_LOCAL_PHONE, KEY_REMOTE_PHONE, 
				KEY_START_DATE, KEY_DURATION, KEY_STATUS, KEY_REMOTE_ELROREL_USERNAME, KEY_IS_P2P, KEY_COUNT_ID_ALIAS };
		
		// One bound placeholder per local phone number
		List<String> args = new ArrayList<String>();
		// Added first because it binds the first ? in the selection.
		args.add(argThreeMonthsAgo);
		String localPhoneNumbersArg = "";
		for (String localPhoneNumber : localPhoneNumbers) {
		    localPhoneNumbersArg += ",?";
		    args.add(String.valueOf(localPhoneNumber));
		}
		// Drops the leading comma, e.g. two numbers give "?,?". At least one local number is
		// required: with an empty list, substring(1) is called on an empty string and throws.
		localPhoneNumbersArg = localPhoneNumbersArg.substring(1);
		
		String selection = String.format("[%s] >= ? AND [%s] in (%s)", KEY_START_DATE, KEY_LOCAL_PHONE, localPhoneNumbersArg);
		String[] selectionArgs = args.toArray(new String[0]);
		String orderBy = String.format("%s DESC", KEY_START_DATE);
		
		// Newest first, so each conversation is ordered by when its chosen row started.
		Cursor cursor = db.query(tables, columns, selection, selectionArgs, null, null, orderBy);
		CallLogData[] data = null;
		if (cursor != null) {
			// Sized from the cursor so every slot is filled by the loop.
			data = new CallLogData[cursor.getCount()];
			int i = 0;			
			while (cursor.moveToNext()) {
				data[i] = createHistoryData(cursor);
				i++;
			}
			cursor.close();
		}
		db.close();
		
		// With no cursor, callers still get an empty array, never null.
		if (data == null) { data = new CallLogData[0]; }
		return data;
	}
	
	public CallLogData[] getCallLogDetail(String localPhoneNumber, String remotePhoneNumber) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		if (db == null) return new CallLogData[0];

		// A missing remote number matches rows whose remote_phone is empty.
		if (remotePhoneNumber == null) remotePhoneNumber = "";
		
		Calendar threeMonthsAgo = Calendar.getInstance();
		long currTimeInMillis = System.currentTimeMillis();
		threeMonthsAgo.setTimeInMillis(currTimeInMillis);
		threeMonthsAgo.add(Calendar.MONTH, -3);
		String argThreeMonthsAgo = String.valueOf(threeMonthsAgo.getTimeInMillis());

		// A literal 1 fills position 8, so every detail row reports a count of 1.
		String[] columns = { KEY_DIRECTION, KEY_LOCAL_PHONE, KEY_REMOTE_PHONE,
				KEY_START_DATE, KEY_DURATION, KEY_STATUS, KEY_REMOTE_ELROREL_USERNAME, KEY_IS_P2P, String.format("1 AS [%s]", KEY_COUNT_ID_ALIAS) };
		
		// Lists every call between the given pair since the three-month cutoff.
		String selection = String.format("[%s] >= ? AND [%s] = ? AND [%s] = ?", KEY_START_DATE, KEY_LOCAL_PHONE, KEY_REMOTE_PHONE);
		String[] selectionArgs = { argThreeMonthsAgo, localPhoneNumber, remotePhoneNumber };
		String orderBy = String.format("%s DESC", KEY_START_DATE);
		
		Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy);
		CallLogData[] data = null;
		if (cursor != null) {
			data = new CallLogData[cursor.getCount()];
			int i = 0;			
			while (cursor.moveToNext()) {
				data[i] = createHistoryData(cursor);
				i++;
			}
			cursor.close();
		}
		db.close();
		
		if (data == null) { data = new CallLogData[0]; }
		return data;
	}
	
	public CallLogData getP2PCallLog(String remotePhoneNumber) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// Unlike the array methods, this returns null when no database or no row is found.
		if (db == null) return null;
		
		String[] columns = { KEY_DIRECTION, KEY_LOCAL_PHONE, KEY_REMOTE_PHONE,
				KEY_START_DATE, KEY_DURATION, KEY_STATUS, KEY_REMOTE_ELROREL_USERNAME, KEY_IS_P2P, String.format("1 AS [%s]", KEY_COUNT_ID_ALIAS) };
		
		// Only P2P rows that carry a non-empty username qualify.
		String selection = String.format("[%s] = ? AND [%s] = 1 AND [%s] != ''", KEY_REMOTE_PHONE, KEY_IS_P2P, KEY_REMOTE_ELROREL_USERNAME);
		String[] selectionArgs = { remotePhoneNumber };
		String orderBy = String.format("%s DESC", KEY_START_DATE);
		
		CallLogData data = null;
		Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy);
		if (cursor != null) {
			// The first row is the latest start date because of the descending order.
			if (cursor.moveToFirst()) {
				data = createHistoryData(cursor);
			}
			cursor.close();
		}
		db.close();
		
		return data;
	}
	
	public CallLogData[] getFavorites() {
	    SQLiteDatabase db = mDbHelper.getReadableDatabase();
        if (db == null) return new CallLogData[0];
        
        // Favorites use a shorter window of two months.
        Calendar twoMonthsAgo = Calendar.getInstance();
        long currTimeInMillis = System.currentTimeMillis();
        twoMonthsAgo.setTimeInMillis(currTimeInMillis);
        twoMonthsAgo.add(Calendar.MONTH, -2);
        String argTwoMonthsAgo = String.valueOf(twoMonthsAgo.getTimeInMillis());
        
        // getOutputElrorelLine() must return a line here, because its phone number is used as a bind
        // argument.
        ElrorelLineData elrorelLine = AxphoneManager.getInstance().getOutputElrorelLine();
        
        String table = TABLE_NAME;
        
        String[] columns = { KEY_DIRECTION, KEY_LOCAL_PHONE, KEY_REMOTE_PHONE, 
                KEY_START_DATE, KEY_DURATION, KEY_STATUS, KEY_REMOTE_ELROREL_USERNAME, KEY_IS_P2P, KEY_COUNT_ID };
        
        // Only outgoing calls placed from the current output line are counted.
        String selection = String.format("[%s] >= ? AND [%s] = ? AND [%s] = ?", KEY_START_DATE, KEY_LOCAL_PHONE, KEY_DIRECTION);
        String[] selectionArgs = { argTwoMonthsAgo, elrorelLine.getPhoneNumber(), String.valueOf(AxphoneCall.Direction.OUTGOING.getIntValue()) };
        
        // Grouping by isP2P as well counts P2P and regular calls to the same remote value
        // separately. The other columns are bare, so SQLite takes their values from some row of
        // each group.
        String groupBy = String.format("%s, %s", KEY_REMOTE_PHONE, KEY_IS_P2P);
        // A remote needs at least five outgoing calls in the window, e.g. four calls are excluded.
        String having = String.format("[%s] >= 5", KEY_COUNT_ID_ALIAS);
        // Most-called remote first.
        String orderBy = String.format("[%s] DESC", KEY_COUNT_ID_ALIAS);
        
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        CallLogData[] data = null;
        if (cursor != null) {
            data = new CallLogData[cursor.getCount()];
            int i = 0;          
            while (cursor.moveToNext()) {
                data[i] = createHistoryData(cursor);
                i++;
            }
            cursor.close();
        }
        db.close();
        
        if (data == null) { data = new CallLogData[0]; }
        return data;
	}
	
	public CallLogData getLastCallLogByElrorelUsername(String elrorelUsername) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
        if (db == null) return null;
        
        String[] columns = { KEY_DIRECTION, KEY_LOCAL_PHONE, KEY_REMOTE_PHONE, 
                KEY_START_DATE, KEY_DURATION, KEY_STATUS, KEY_REMOTE_ELROREL_USERNAME, KEY_IS_P2P, String.format("1 AS [%s]", KEY_COUNT_ID_ALIAS) };
        
        // Matches any row with this username, regardless of age or P2P flag.
        String selection = String.format("[%s] = ?", KEY_REMOTE_ELROREL_USERNAME);
        String[] selectionArgs = { elrorelUsername };
        
        String orderBy = String.format("%s DESC", KEY_START_DATE);
        
        CallLogData data = null;
        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy);
        if (cursor != null) {
            // Newest row wins; null when none match.
            if (cursor.moveToFirst()) {
                data = createHistoryData(cursor);
            }
            cursor.close();
        }
        
        db.close();
        
        return data;
	}
	
	/**
	 * Reads strictly by column position 0..8, so any projection passed in must follow the shared
	 * column order.
	 */
	private CallLogData createHistoryData(Cursor cursor) {
		int direction = cursor.getInt(0);
		String localPhone = cursor.getString(1);
		String remotePhone = cursor.getString(2);
		// start_date is stored as milliseconds, so it converts straight back into a Timestamp.
		Timestamp startDate = new Timestamp(cursor.getLong(3));
		int duration = cursor.getInt(4);
		int status = cursor.getInt(5);
		String remoteElrorelUsername = cursor.getString(6);
		// isP2P is stored as an integer; any value other than 1 reads as false.
		boolean isP2P = cursor.getInt(7) == 1;
		int count = cursor.getInt(8);

		// The constructor takes status before duration, the reverse of the cursor order.
		return new CallLogData(direction, localPhone, remotePhone, startDate, status, duration, remoteElrorelUsername, isP2P, count);
	}
	
	/*
	 * Insert
	 */
	public void insert(int direction, String localPhone, String remotePhone, Timestamp startDate, int duration, int status, String remoteElrorelUsername, boolean isP2P) {
		ContentValues values = new ContentValues(8);
		values.put(KEY_DIRECTION, direction);
		values.put(KEY_LOCAL_PHONE, localPhone);
		values.put(KEY_REMOTE_PHONE, remotePhone);
		// Stored as epoch milliseconds; a null startDate throws here, before any database is
		// opened.
		values.put(KEY_START_DATE, startDate.getTime());
		values.put(KEY_DURATION, duration);
		values.put(KEY_STATUS, status);
		values.put(KEY_REMOTE_ELROREL_USERNAME, remoteElrorelUsername);
		// The boolean is stored as 1 or 0, which the P2P filters compare against.
		values.put(KEY_IS_P2P, isP2P);
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		if (db != null) {
			// Insert failures are logged and swallowed, so callers get no signal that a row was
			// not stored.
			try {
				db.insert(TABLE_NAME, null, values);
			} catch (Exception e) {
				Log.e("CallLogDBHelper", "An error occurred while trying to insert call log.");
			}
			// Closed whether or not the insert succeeded.
			db.close();
		}
	}
	
	/**
	 * Keeps the status already held in the data instead of deriving it.
	 */
	public void insert(CallLogData data) {
		int direction = data.getDirection();
		String localPhone = data.getLocalPhoneNumber();
		String remotePhone = data.getRemotePhoneNumber();
		Timestamp startDate = data.getStartDate();
		int duration = data.getDuration();
		int status = data.getStatus();
		String remoteElrorelUsername = data.getRemoteElrorelUsername();
		boolean isP2P = data.isP2P();
		
		insert(direction, localPhone, remotePhone, startDate, duration, status, remoteElrorelUsername, isP2P);
	}
	
	public void insert(AxphoneCall call) {
		int direction = call.getDirection().getIntValue();
		String localPhone = call.getLocalPhone();
		String remotePhone = call.getRemotePhone();
		Timestamp startDate = call.getStartDate();
		int duration = call.getDuration();
		// Only a direction 0 call with no duration gets status 0
		int status = direction == 0 && duration == 0 ? 0 : 1;
		String remoteElrorelUsername = call.getRemoteElrorelUsername();
		boolean isP2P = call.isP2P();
		
		insert(direction, localPhone, remotePhone, startDate, duration, status, remoteElrorelUsername, isP2P);
	}
	
	public boolean resolveElrorelUsernames() {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		if (db == null) return false;
		
		boolean success = true;
		
		try {
    		// Despite the method name, these are the distinct remote_phone values of P2P rows,
    		// which are sent as usernames.
    		List<String> elrorelUsernames = this.getLogPhoneNumbers(db);
    		
    		ElrorelContactsWS ws = new ElrorelContactsWS(mDbHelper.getContext());
    		// Maps each username to a phone; a null map counts as a failed call and leaves the
    		// table unchanged.
    		Map<String, String> elrorelContacts = ws.getElrorelPhonesByUserId(elrorelUsernames);
    		if (elrorelContacts == null) {
    			Log.w("CallLogDBHelper", "A problem occurred calling the elrorel usernames web service");
    			success = false;
    		} else {
	    		// Each mapped username rewrites remote_phone on every row that still holds that
	    		// username there. remote_elrorel_username is left as it was.
	    		for (String elrorelUsername: elrorelContacts.keySet()) {
	    			String phone = elrorelContacts.get(elrorelUsername);
	    			ContentValues values = new ContentValues(1);
	    			
	    			// Update the remote phone with the contact's phone
	    	        String whereClause = String.format("[%s] = ?", KEY_REMOTE_PHONE);
	    	        String[] whereArgs = { elrorelUsername };
	    	        values.put(KEY_REMOTE_PHONE, phone);
	    	        db.update(TABLE_NAME, values, whereClause, whereArgs);
	            }
    		}
		} catch (Exception ex) {
			Log.w("CallLogDBHelper", "A problem occurred while trying to resolve the call log elrorel usernames", ex);
			success = false;
		}
		return success;
	}
	
	private List<String> getLogPhoneNumbers(SQLiteDatabase db) {
		String[] columns = { "remote_phone" };
		String selection = String.format("[%s] = 1", KEY_IS_P2P);
		
		// The first argument requests DISTINCT, so each remote value appears once.
		Cursor cursor = db.query(true, TABLE_NAME, columns, selection, null, null, null, null, null);
		
		ArrayList<String> phones = new ArrayList<String>();
		if (cursor != null) {
			// Pre-sizes the list to the row count to avoid growing it during the loop.
			phones.ensureCapacity(cursor.getCount());
			while (cursor.moveToNext()) {
				phones.add(cursor.getString(0));
			}
			cursor.close();
		}
		
		return phones;
	}	
	
	@Override
	public void close() {
		// Releases the shared helper; each query and insert has already closed the database it
		// opened.
		this.mDbHelper.close();
	}
}
