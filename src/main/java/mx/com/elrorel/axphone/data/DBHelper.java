/*
 * Opens and migrates the app's SQLite database. onCreate builds call_log and sip_config and then
 * replays the numbered steps 7 to 12, so a fresh install and an upgraded one end with the same
 * schema. Each step lives in the private onUpgrade(db, version). A downgrade drops both tables and
 * recreates them. Steps 11 and 12 rebuild the series table from a zipped CSV resource, and the
 * overridden getters return null instead of throwing.
 */
package mx.com.elrorel.axphone.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import mx.com.elrorel.axphone.R;
import mx.com.elrorel.axphone.util.FileHelper;
import mx.com.elrorel.axphone.util.Log;

public class DBHelper extends SQLiteOpenHelper {

	static final String DATABASE_NAME = "ElrorelSoftphone";
	static final int DATABASE_VERSION = 12;

	static final int DATABASE_INITIAL_VERSION = 6;

	private final Context mContext;

	/**
	 * Opens the database once to trigger any create or upgrade, then closes it. A null result from
	 * a failed open is ignored.
	 */
	public static final void initialize(Context context)
	{
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db != null)
			db.close();
	}

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		mContext = context;
	}

	protected final Context getContext()
	{
		return mContext;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE [call_log] (" + "[_id] INTEGER PRIMARY KEY ASC, "
    		+ "[start_date] TIMESTAMP  NOT NULL UNIQUE, "
    		+ "[call_dir] INTEGER  NOT NULL, "
    		+ "[local_phone] TEXT  NOT NULL, "
    		+ "[remote_phone] TEXT  NOT NULL, "
    		+ "[duration] INTEGER  NOT NULL, "
    		+ "[status] INTEGER  NOT NULL "
    		+ ")");

        db.execSQL("CREATE TABLE [sip_config] (" +
        		"[_id] INTEGER PRIMARY KEY ASC, " +
        		"[description] TEXT NOT NULL, " +
        		"[username] TEXT NOT NULL, " +
        		"[password] TEXT NOT NULL, " +
        		"[domain] TEXT NOT NULL, " +
        		"[elrorel_key] TEXT NULL, " +
        		"[is_default] BOOLEAN NOT NULL, " +
        		"[incoming_call] BOOLEAN NOT NULL, " +
        		"[sip_proxy] TEXT NULL, " +
				"[area_code] TEXT NULL, " +
				"[sip_phone_number] TEXT NULL " +
        		")");

		// 12 - 6 = 6, which is DATABASE_INITIAL_VERSION, so steps 7 through 12 run on the new
		// tables.
		onUpgrade(db, DATABASE_VERSION - 6, DATABASE_VERSION);
	}

	/**
	 * Actualizar la base de datos ejecutando todas las sentencias de upgrade
	 * para todas las versiones anteriores.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs before any migration and deletes a separate database file if one is present.
		File oldSeriesDbFullPath = mContext.getDatabasePath("ElrorelSoftphoneSeries");
		if (oldSeriesDbFullPath.exists())
		{
			// Borra la base de datos de series anterior.
			oldSeriesDbFullPath.delete();
		}

		if (oldVersion > newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS call_log");
			db.execSQL("DROP TABLE IF EXISTS sip_config");
			// onCreate then replays every step. Step 9 and the series rebuild each drop their own
			// table before creating it.
			onCreate(db);
		}
		else
		{
			// For example, going from 9 to 12 runs steps 10, 11 and 12 in order, and each step
			// assumes that the earlier ones ran.
			for (int i = oldVersion + 1; i <= newVersion; ++i)
			{
				onUpgrade(db, i);
			}
		}
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db;
		try
		{
			db = super.getReadableDatabase();
		}
		catch (Exception e)
		{
			db = null;
			Log.e("DBHelper", "GetReadableDatabase",
					"An error occurred while trying to get the database", e);
		}
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db;
		try
		{
			db = super.getWritableDatabase();
		}
		catch (Exception e)
		{
			db = null;
			Log.e("DBHelper", "GetReadableDatabase",
					"An error occurred while trying to get the database", e);
		}
		return db;
	}

	private void onUpgrade(SQLiteDatabase db, int version)
	{
		switch (version)
		{
			case 7:
				db.execSQL(CallLogDBHelper.INDEX_LOCAL_PHONE_CREATE);
				db.execSQL(CallLogDBHelper.INDEX_REMOTE_PHONE_CREATE);
				db.execSQL(CallLogDBHelper.INDEX_START_DATE_CREATE);
				break;

			case 8:
				// Existing rows get 0 through the column default.
				db.execSQL("ALTER TABLE [call_log] ADD COLUMN isP2P INTEGER NOT NULL DEFAULT 0");
				break;

			case 9:
				db.execSQL("DROP TABLE IF EXISTS contacts_with_elrorel_contacts");
				db.execSQL("CREATE TABLE IF NOT EXISTS [contacts_with_elrorel_contacts] ("
						+ "[_id] INTEGER PRIMARY KEY ASC, "
						+ "[contact_id] INTEGER NOT NULL UNIQUE, "
						+ "[contains_elrorel_contacts] INTEGER NOT NULL)");
				db.execSQL(ContactsDBHelper.ContactsWithElrorelContactsTable.INDEX_CONTACT_ID_CREATE);
				db.execSQL("ALTER TABLE [call_log] ADD COLUMN remote_elrorel_username TEXT NULL");
				break;

			case 10:
				// Backfills the column added in step 9: rows with isP2P = 1 copy remote_phone, and
				// the other rows get an empty string.
				db.execSQL("UPDATE [call_log] SET [remote_elrorel_username] = [remote_phone] WHERE [isP2P] = 1");
				db.execSQL("UPDATE [call_log] SET [remote_elrorel_username] = '' WHERE [isP2P] = 0");
				break;

			case 11:
			// Both versions rebuild the series table. Upgrading from 10 therefore runs the rebuild
			// twice, and the drop at its start leaves a single copy.
			case 12:
				createSeriesDatabase(db);
				break;
		}
	}

	private void createSeriesDatabase(SQLiteDatabase db)
	{
		db.execSQL(SmartDialingDBHelper.TABLE_DROP);
		db.execSQL("CREATE TABLE [series] ("
				+ "[_id] INTEGER PRIMARY KEY ASC, "
				+ "[area_code] INTEGER NOT NULL, "
				+ "[serie] INTEGER NOT NULL, "
				+ "[begin] INTEGER NOT NULL, "
				+ "[end] INTEGER NOT NULL, "
				+ "[is_cellphone] INTEGER NOT NULL "
				+ ")");
		db.execSQL(SmartDialingDBHelper.IDX_SERIES_CREATE);

		insertData(db);
	}

	/**
	 * Returns true only when the whole CSV was inserted. On a failure, the offending line is
	 * logged, rows already inserted stay, and false is returned.
	 */
	private synchronized boolean insertData(SQLiteDatabase db)
	{
		final long timeStart = System.currentTimeMillis();

		File targetFile = mContext.getCacheDir();
		String targetFilePath = targetFile.getAbsolutePath() + "/";

		boolean success = false;
		String line = null;

		try
		{
			if (!targetFile.exists())
				targetFile.mkdirs();

			// Extracts the raw resource into the cache directory and reads the first file it
			// produced.
			String[] files = FileHelper.unzip(mContext, R.raw.series,
					targetFilePath);
			File csvFile = new File(files[0]);

			BufferedReader reader = new BufferedReader(new FileReader(csvFile));
			SQLiteStatement stmt = db
					.compileStatement(SmartDialingDBHelper.INSERT_STATEMENT);

			while ((line = reader.readLine()) != null)
			{
				int start = 0;
				stmt.clearBindings();
				int end;
				// A line "1,2,3,4,5" binds 1 to 4 from the comma-separated fields and 5 from the
				// text after the last comma. A line with fewer than five fields makes indexOf
				// return -1, and substring then throws into the catch.
				for (int i = 1; i <= 4 && start >= 0; ++i)
				{
					end = line.indexOf(',', start);
					stmt.bindLong(i, Long.parseLong(line.substring(start, end)));
					start = end + 1;
				}
				stmt.bindLong(5, Long.parseLong(line.substring(start)));
				stmt.executeInsert();
			}

			stmt.close();
			reader.close();

			// The extracted CSV is removed only when the import got this far.
			csvFile.delete();

			success = true;
		}
		catch (Exception e)
		{
			Log.e("SmartDialingDBHelper", "insertData", e,
					"An error occurred while inserting data [%s] into series table.",
					line);
		}

		long timeEnd = System.currentTimeMillis();
		Log.d("SmartDialingDBHelper", "insertData",
				"Elapsed time: [%d]ms.", timeEnd - timeStart);

		return success;
	}


}
