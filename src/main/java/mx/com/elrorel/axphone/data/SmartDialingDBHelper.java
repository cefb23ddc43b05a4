package mx.com.elrorel.axphone.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.util.Locale;

import mx.com.elrorel.axphone.core.AxphoneManager;
import mx.com.elrorel.axphone.data.types.ElrorelLineData;
import mx.com.elrorel.axphone.data.types.SmartPhoneData;

/**
 * Classifies numbers as cellphone or landline from the series table, and rewrites numbers into the
 * dialing form used by the output line.
 */
public class SmartDialingDBHelper
		implements Closeable
{

	public static enum PhoneNumberType
	{
		CELLPHONE,
		LANDLINE,
		SPECIAL,
		ELROREL_USERNAME,
		UNKNOWN;
	}

	/**
	 * Gets the current phone number type.
	 *
	 * @param context
	 *            Context to use.
	 * @param smp
	 *            Smart phone data, using normalized phone number.
	 *
	 * @return Current PhoneNumerType.
	 */
	public static final PhoneNumberType getPhoneNumberType(Context context, SmartPhoneData smp)
	{
		// Each call opens its own helper and closes it before returning.
		SmartDialingDBHelper sddbh = new SmartDialingDBHelper(context);
		PhoneNumberType result = sddbh.getPhoneNumberType(smp);
		sddbh.close();
		return result;
	}

	/**
	 * Gets the phone number with the dialing prefix for the output line.
	 *
	 * @param context
	 *            Context to use.
	 * @param phoneNumber
	 *            Phone number to evaluate.
	 *
	 * @return Dialable phone number.
	 */
	public static final String getSmartPhoneNumber(Context context, String phoneNumber)
	{
		return getSmartPhoneNumber(context, new SmartPhoneData(phoneNumber));
	}

	/**
	 * Gets the phone number with the dialing prefix for the output line.
	 *
	 * @param context
	 *            Context to use.
	 * @param smp
	 *            Smart phone data, using normalized phone number.
	 *
	 * @return Dialable phone number.
	 */
	public static final String getSmartPhoneNumber(Context context, SmartPhoneData smp)
	{
		String result;
		String phoneNumber = smp.getNormalizedPhoneNumber();
		int length = phoneNumber.length();
		result = smp.getFullPhoneNumber();

		// Numbers shorter than 10 characters, 12-character numbers starting with "01800" and
		// anything starting with "00" are returned in their full form unchanged.
		if ((length < 10) || ((length == 12) && (phoneNumber.startsWith("01800")))
				|| (phoneNumber.startsWith("00")))
		{
			return result;
		}

		// A 13-character "+52" number or a 14-character "+521" number is cut down to its 10 local
		// digits. Any other "+" number becomes "00" plus the rest, e.g. "+14155550100" gives
		// "0014155550100".
		if (phoneNumber.startsWith("+"))
		{

			if ((length == 13) && (phoneNumber.startsWith("+52")))
			{
				phoneNumber = phoneNumber.substring(3);
			}
			else if ((length == 14) && (phoneNumber.startsWith("+521")))
			{
				phoneNumber = phoneNumber.substring(4);
			}
			else
			{
				result = String.format("00%s", phoneNumber.substring(1));
				return result;
			}
			length = phoneNumber.length();
		}

		// The prefix "01" on 12 characters, or "044"/"045" on 13, is stripped to leave 10 digits.
		// Other lengths fall through and keep the full form.
		if ((length == 12) && (phoneNumber.startsWith("01")))
		{
			phoneNumber = phoneNumber.substring(2);
			length = phoneNumber.length();
		}
		else if ((length == 13) && ((phoneNumber.startsWith("044")) || (phoneNumber.startsWith("045"))))
		{
			phoneNumber = phoneNumber.substring(3);
			length = phoneNumber.length();
		}

		// Only a 10-digit number is rebuilt, its area code and type read from those 10 digits. A
		// cellphone gets "044" in the output line's area and "045" elsewhere. Every other type is
		// dialed as a landline: in the same area it loses its area code, e.g. "8112345678" with
		// area code "81" gives "12345678"; in another area it gets "01".
		if (length == 10)
		{
			smp = new SmartPhoneData(phoneNumber);
			String ac = smp.getAreaCode();
			ElrorelLineData defaultElrorelLine = AxphoneManager.getInstance().getOutputElrorelLine();
			String defaultElrorelAreaCode = defaultElrorelLine.getAreaCode();
			boolean isSameArea = ac.equals(defaultElrorelAreaCode);

			String prefix;
			PhoneNumberType pnt = getPhoneNumberType(context, smp);
			if (pnt == PhoneNumberType.CELLPHONE)
			{
				prefix = isSameArea ? "044" : "045";
			}
			else
			{
				if (isSameArea)
				{
					phoneNumber = phoneNumber.substring(ac.length());
					prefix = "";
				}
				else
				{
					prefix = "01";
				}
			}

			result = String.format("%s%s", prefix, phoneNumber);
		}

		return result;
	}

	/**
	 * Creates a helper backed by a new DBHelper.
	 *
	 * @param context
	 *            Context to use.
	 */
	public SmartDialingDBHelper(Context context)
	{
		mDBHelper = new DBHelper(context);
	}

	/**
	 * Looks up the phone number type in the series table.
	 *
	 * @param smp
	 *            Smart phone data, using normalized phone number.
	 *
	 * @return PhoneNumberType.
	 */
	public synchronized PhoneNumberType getPhoneNumberType(SmartPhoneData smp)
	{
		PhoneNumberType result;

		// Serializes database access across all helper instances.
		synchronized (sDBMutex)
		{
			// The length check runs before the database is opened, so a number that is not 10
			// characters returns SPECIAL without a query.
			String phoneNumber = smp.getNormalizedPhoneNumber();

			if (phoneNumber.length() != 10)
			{
				return PhoneNumberType.SPECIAL;
			}

			SQLiteDatabase db = mDBHelper.getReadableDatabase();
			// UNKNOWN is returned only when no readable database is available.
			if (db == null)
			{
				return PhoneNumberType.UNKNOWN;
			}

			String areaCode = smp.getAreaCode();
			String serie = smp.getSerie();
			String number = smp.getNumber();

			String[] columns = new String[]
			{ KEY_IS_CELLPHONE };

			// Matches rows with the same area code and serie whose begin..end range contains the
			// number, both ends inclusive. The arguments are bound as text, and SQLite converts
			// them to numbers when comparing against the INTEGER columns.
			String selection = String.format("[%s] = ? AND [%s] = ? AND [%s] <= ? AND [%s] >= ?", KEY_AREA_CODE, KEY_SERIE, KEY_BEGIN,
					KEY_END);

			String[] selectionArgs = new String[]
			{ areaCode, serie, number, number };

			String groupBy = null;
			String having = null;
			String orderBy = null;

			Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy);

			boolean isCellphone = false;
			if (cursor == null)
			{
				;
			}
			else
			{
				// Only the first matching row is read. A number matched by no row counts as a
				// landline.
				if ((cursor.moveToFirst()) && (cursor.getInt(0) == 1))
				{
					isCellphone = true;
				}
				cursor.close();
			}

			// The database is closed after every lookup, so each call opens it afresh.
			db.close();

			result = isCellphone ? PhoneNumberType.CELLPHONE : PhoneNumberType.LANDLINE;
		}

		return result;
	}

	@Override
	public synchronized void close()
	{
		mDBHelper.close();
	}

	// Database table and columns names
	static final String TABLE_NAME = "series";

	static final String KEY_ID = "_id";
	static final String KEY_AREA_CODE = "area_code";
	static final String KEY_SERIE = "serie";
	static final String KEY_BEGIN = "begin";
	static final String KEY_END = "end";
	static final String KEY_IS_CELLPHONE = "is_cellphone";

	/**
	 * The index is unique over area code, serie, begin and end, so inserting the same range twice
	 * fails.
	 */
	private static final String IDX_CREATE_TEMPLATE = "CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s(%s)";
	private static final String IDX_SERIES = String.format(Locale.US, "%s_IDX", TABLE_NAME);
	private static final String IDX_COLUMNS = String.format(Locale.US, "%s,%s,%s,%s",
			KEY_AREA_CODE,
			KEY_SERIE,
			KEY_BEGIN,
			KEY_END);
	static final String IDX_SERIES_CREATE = String.format(Locale.US, IDX_CREATE_TEMPLATE,
			IDX_SERIES,
			TABLE_NAME,
			IDX_COLUMNS);

	static final String TABLE_CREATE = "CREATE TABLE [" + TABLE_NAME + "] "
			+ "([" + KEY_ID + "] INTEGER PRIMARY KEY ASC, "
			+ "[" + KEY_AREA_CODE + "] INTEGER NOT NULL, "
			+ "[" + KEY_SERIE + "] INTEGER NOT NULL, "
			+ "[" + KEY_BEGIN + "] INTEGER NOT NULL, "
			+ "[" + KEY_END + "] INTEGER NOT NULL, "
			+ "[" + KEY_IS_CELLPHONE + "] INTEGER NOT NULL "
			+ ")";

	/**
	 * Values must be bound in the listed column order: area code, serie, begin, end, is_cellphone.
	 */
	static final String INSERT_STATEMENT = String.format(Locale.US, "INSERT INTO %s(%s,%s,%s,%s,%s) values (?,?,?,?,?)",
			TABLE_NAME,
			KEY_AREA_CODE,
			KEY_SERIE,
			KEY_BEGIN,
			KEY_END,
			KEY_IS_CELLPHONE);

	static final String TABLE_DROP = String.format(Locale.US, "DROP TABLE IF EXISTS %s", TABLE_NAME);

	private static final Object sDBMutex = new Object();

	private final DBHelper mDBHelper;

}
