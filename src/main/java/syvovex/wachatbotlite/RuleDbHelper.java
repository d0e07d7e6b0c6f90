/*
 * Keeps the auto-reply rules in a single SQLite table and hands every result back as a Cursor. A
 * caller builds the helper, calls open() to fill mDb with the writable database, and then calls
 * the insert, update and get methods, which all go through query(). The columns after ID have no
 * declared type, so each value is kept as the String it was bound with, including the day and flag
 * columns. A caller must close each Cursor it gets back, including those from an INSERT or UPDATE.
 */
package syvovex.wachatbotlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The rule store of the add and edit screens: one "rules" table in the app's own database. Every
 * returned Cursor is already stepped onto its first row; an INSERT or UPDATE runs on that step.
 */
public class RuleDbHelper extends SQLiteOpenHelper {
	protected static final String TAG = "RuleDbHelper";

	/**
	 * Set only by open(). Every other method here uses it, so calling them before open() fails
	 * with a NullPointerException.
	 */
	private SQLiteDatabase mDb;

	public RuleDbHelper(Context context) {
		// The file name and version are fixed, and the null factory gives the default cursor type.
		super(context, "rules.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT makes the first row of an empty table get ID 1, and it never reuses an ID
		// after a delete. Callers pass IDs as Strings and bind them against this integer key.
		db.execSQL("CREATE TABLE rules (ID INTEGER PRIMARY KEY AUTOINCREMENT,receivedMessage,sendMessage,number,contains,"
				+ "ignoredContacts,recipients,time,mo,tu,we,th,fr,sa,su,no_duplicate_off)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns this so that a call can chain, as in new RuleDbHelper(context).open().getRule(id). A
	 * failure is logged and then thrown again.
	 */
	public RuleDbHelper open() throws SQLException {
		try {
			mDb = getWritableDatabase();
		} catch (SQLException mSQLException) {
			Log.e(TAG, "open >>" + mSQLException.toString());
			throw mSQLException;
		}
		return this;
	}

	/**
	 * Values are bound to the ? placeholders, so quotes or other SQL characters in a message are
	 * stored as text. When a SELECT matches nothing, the step leaves the cursor past the end with
	 * getCount() 0, and reading a column would then throw.
	 */
	private Cursor query(String sql, String... args) {
		try {
			Cursor mCursor = mDb.rawQuery(sql, args);
			if (mCursor != null) {
				mCursor.moveToNext();
			}
			return mCursor;
		} catch (SQLException mSQLException) {
			Log.e(TAG, "query >>" + mSQLException.toString());
			throw mSQLException;
		}
	}

	/**
	 * The pattern tries \r?\n first, so "a\r\nb" becomes "a%!%b" with a single marker, and a lone
	 * \r also counts as one break. Only the two messages are converted. The other fields are bound
	 * as given, and a null message throws before the statement runs.
	 */
	public Cursor insertRule(String receivedMessage, String sendMessage, String number, String contains, String ignoredContacts,
			String recipients, String time, String mo, String tu, String we, String th, String fr, String sa, String su,
			String noDuplicateOff) {
		// Line breaks are stored as %!%
		return query("INSERT INTO rules(receivedMessage,sendMessage,number,contains,ignoredContacts,recipients,time,"
				+ "mo,tu,we,th,fr,sa,su,no_duplicate_off) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				receivedMessage.replaceAll("\\r?\\n|\\r", "%!%"), sendMessage.replaceAll("\\r?\\n|\\r", "%!%"), number,
				contains, ignoredContacts, recipients, time, mo, tu, we, th, fr, sa, su, noDuplicateOff);
	}

	/**
	 * Unlike insertRule, this method does not replace line breaks, so the stored messages are
	 * exactly what the caller passes. The arguments must follow the order of the SET list, and
	 * itemId comes last to match WHERE ID = ?.
	 */
	public Cursor updateRule(String itemId, String receivedMessage, String sendMessage, String number, String contains,
			String ignoredContacts, String recipients, String time, String mo, String tu, String we, String th, String fr,
			String sa, String su, String noDuplicateOff) {
		return query("UPDATE rules SET receivedMessage = ?, sendMessage = ?, number = ?, contains = ?, ignoredContacts = ?, "
				+ "recipients = ?, time = ?, mo = ?, tu = ?, we = ?, th = ?, fr = ?, sa = ?, su = ?, no_duplicate_off = ? "
				+ "WHERE ID = ?", receivedMessage, sendMessage, number, contains, ignoredContacts, recipients, time, mo, tu,
				we, th, fr, sa, su, noDuplicateOff, itemId);
	}

	public Cursor getRule(String itemId) {
		return query("SELECT * FROM rules WHERE ID = ?", itemId);
	}

	/**
	 * The columns come back in the order contains, time, no_duplicate_off, so callers can read
	 * them by index 0 to 2.
	 */
	public Cursor getRuleFlags(String itemId) {
		return query("SELECT contains, time, no_duplicate_off FROM rules WHERE ID = ?", itemId);
	}

	public Cursor getRecipients(String itemId) {
		return query("SELECT recipients FROM rules WHERE ID = ?", itemId);
	}

	/**
	 * Monday to Sunday are at indexes 0 to 6. A day with no hours is stored as an empty string.
	 */
	public Cursor getTimes(String itemId) {
		return query("SELECT mo, tu, we, th, fr, sa, su FROM rules WHERE ID = ?", itemId);
	}
}
