/*
 * Stores auto-reply rules in a rules table, where each row holds receivedMessage, sendMessage,
 * number and contains. getData chooses a reply for a lowercased incoming text and a sender jid,
 * first by an exact or '*' match and then through contains rules whose %/%-separated pieces all
 * appear in the text. The add, edit, delete and list methods change or show rules. open must run
 * before any query so mDb2 is set, and each method returns a cursor already moved to its first
 * row.
 */
package syvovex.wachatbotlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TestAdapter2  {
	protected static final String TAG = "DataAdapter2";

	/**
	 * Scratch fields for getData's contains loop; they are overwritten for every rule checked.
	 */
	String conditions;
	int correct;
	int number;
	String result;

	private final Context mContext2;
	private SQLiteDatabase mDb2;
	private DataBaseHelper2 mDb2Helper;

	public TestAdapter2(Context context2) {
		this.mContext2 = context2;
		mDb2Helper = new DataBaseHelper2(mContext2);
	}

	public TestAdapter2 open() throws SQLException {
		try {
			mDb2Helper.openDataBase();
			mDb2Helper.close();
			mDb2 = mDb2Helper.getReadableDatabase();
		} catch (SQLException mSQLException) {
			Log.e(TAG, "open2 >>" + mSQLException.toString());
			throw mSQLException;
		}
		return this;
	}

	public void close() {
		mDb2Helper.close();
	}

	/**
	 * Returns the contains flag of rules whose text and reply both match exactly; apostrophes are
	 * doubled so the values stay inside the quoted literals.
	 */
	public Cursor getChecked(String receivedMessage, String answer) {
		try {

			// Change apostrophe to two apostrophes to make it readable for SQL
			receivedMessage = receivedMessage.replaceAll("'", "''");

			answer = answer.replaceAll("'", "''");

			String sql = "SELECT contains FROM rules WHERE receivedMessage = '"+receivedMessage+"' AND sendMessage = '"+answer+"'";


			Cursor mCursor2 = mDb2.rawQuery(sql, null);
			if (mCursor2 != null) {
				mCursor2.moveToNext();
			}

			return mCursor2;

		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTestData2 >>" + mSQLException.toString());
			throw mSQLException;
		}

	}

	public Cursor getData(String result, String remoteJid) {
		try {
			// The table is created on demand, so a fresh database gives an empty result instead of
			// an error.
			String sql = "CREATE TABLE IF NOT EXISTS rules (ID INTEGER PRIMARY KEY AUTOINCREMENT,receivedMessage,sendMessage,number,contains)";

			Cursor tableCheck = mDb2.rawQuery(sql, null);
			if (tableCheck != null) {
				tableCheck.moveToNext();
			}

			tableCheck.close();


			remoteJid = remoteJid.replaceAll("@s.whatsapp.net", "");
			remoteJid = remoteJid.replaceAll("\\+", "");

			// A receivedMessage of '*' matches any text. The stored text is lowercased to compare
			// with result, which the caller has already lowercased.
			sql = "SELECT sendMessage FROM rules WHERE (receivedMessage = '*' OR LOWER(receivedMessage) = '"+result.replaceAll("'", "''")+"') AND (number = '' OR number LIKE '%"+remoteJid+"%')";

			Cursor mCursor2 = mDb2.rawQuery(sql, null);
			if (mCursor2 != null) {
				mCursor2.moveToNext();
			}

			boolean noMatch = mCursor2.getCount() < 1;

			if (!noMatch)
				return mCursor2;



			// No direct match: try rules whose "%/%"-separated parts all occur in the message
			sql = "SELECT receivedMessage FROM rules WHERE contains = '1'";

			Cursor allMessagesContains = mDb2.rawQuery(sql, null);

			if (allMessagesContains != null) {
				allMessagesContains.moveToNext();
			}

			int messageColumnIndex2 = allMessagesContains.getColumnIndex("receivedMessage");

			boolean noContainsRules = allMessagesContains.getCount() < 1;

			if (!noContainsRules) {


				for (allMessagesContains.moveToFirst(); allMessagesContains
						.isAfterLast() == false; allMessagesContains
						.moveToNext()) {

					conditions = allMessagesContains
							.getString(messageColumnIndex2);

					conditions = conditions.toLowerCase();

					// For example, price%/%shirt splits into price and shirt; the text shirt
					// price? holds both, so correct and number both reach 2.
					String[] rules = conditions.split("%/%");

					correct = 0;

					for (int i = 0; i < rules.length; i++) {
						number = i;
						number++;
						if (result.contains(rules[i]))
							correct++;
					}

					Log.e(Integer.toString(correct), Integer.toString(number));

					// The reply is fetched again by the lowercased conditions text. The empty
					// first cursor is closed before this one is returned.
					if (correct == number) {
						sql = "SELECT sendMessage FROM rules WHERE (LOWER(receivedMessage) = '"+conditions.replaceAll("'", "''")+"') AND (number = '' OR number LIKE '%"+remoteJid+"%')";
						Cursor mCursor3 = mDb2.rawQuery(sql, null);
						if (mCursor3 != null) {
							mCursor3.moveToNext();
						}
						mCursor2.close();
						allMessagesContains.close();
						return mCursor3;
					}
				}
			}

			allMessagesContains.close();


			// No rule matched, so the empty first cursor is returned, and the caller treats that
			// as no answer.
			return mCursor2;

		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTestData2 >>" + mSQLException.toString());
			throw mSQLException;
		}
	}


	/**
	 * Updates every row whose old text and reply match exactly. String.valueOf turns a null number
	 * or contains into the text null.
	 */
	public Cursor editData(String oldReceivedMessage, String oldSendMessage, String receivedMessage, String sendMessage, String number, String contains) {
		try {

			oldReceivedMessage = oldReceivedMessage.replaceAll("'", "''");

			oldSendMessage = oldSendMessage.replaceAll("'", "''");

			receivedMessage = receivedMessage.replaceAll("'", "''");

			sendMessage = sendMessage.replaceAll("'", "''");

			number = String.valueOf(number).replace("'", "''");

			contains = String.valueOf(contains).replace("'", "''");



			String sql5 = "UPDATE rules SET receivedMessage = '"+receivedMessage+"', sendMessage = '"+sendMessage+"', number = '"+number+"', contains = '"+contains+"' WHERE receivedMessage = '"+oldReceivedMessage+"' AND sendMessage = '"+oldSendMessage+"'";

			Cursor mCursor2 = mDb2.rawQuery(sql5, null);
			if (mCursor2 != null) {
				mCursor2.moveToNext();
			}

			return mCursor2;

		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTestData2 >>" + mSQLException.toString());
			throw mSQLException;
		}

	}


	/**
	 * Every form of line break in the text and the reply (\r\n, \n or \r) is stored as %!%, which
	 * TestAdapter turns back into newlines when it sends a reply.
	 */
	public Cursor addData(String receivedMessage, String sendMessage, String number, String contains) {
		try {

			receivedMessage = receivedMessage.replaceAll("'", "''");

			sendMessage = sendMessage.replaceAll("'", "''");

			number = String.valueOf(number).replace("'", "''");

			contains = String.valueOf(contains).replace("'", "''");


			// Line breaks are stored as %!%
			String sql5 = "INSERT INTO rules(receivedMessage,sendMessage,number,contains)"
					+ "VALUES('" + receivedMessage.replaceAll("\\r?\\n|\\r", "%!%") + "','" + sendMessage.replaceAll("\\r?\\n|\\r", "%!%") + "','" + number + "','" + contains + "')";

			Cursor mCursor2 = mDb2.rawQuery(sql5, null);
			if (mCursor2 != null) {
				mCursor2.moveToNext();
			}

			return mCursor2;

		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTestData2 >>" + mSQLException.toString());
			throw mSQLException;
		}

	}

	/**
	 * Removes every row whose text and reply both match exactly, duplicates included.
	 */
	public Cursor deleteData(String receivedMessage, String sendMessage) {
		try {


			String sql = "DELETE FROM rules WHERE receivedMessage ='"+receivedMessage.replaceAll("'", "''")+"' AND sendMessage ='"+sendMessage.replaceAll("'", "''")+"'";

			Cursor mCursor2 = mDb2.rawQuery(sql, null);
			if (mCursor2 != null) {
				mCursor2.moveToNext();
			}

			return mCursor2;

		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTestData2 >>" + mSQLException.toString());
			throw mSQLException;
		}

	}

	/**
	 * Creates the table if needed, then returns every rule with the cursor on its first row.
	 */
	public Cursor getTestData() {
		try {
			String sql = "CREATE TABLE IF NOT EXISTS rules (ID INTEGER PRIMARY KEY AUTOINCREMENT,receivedMessage,sendMessage,number,contains)";

			Cursor tableCheck = mDb2.rawQuery(sql, null);
			if (tableCheck != null) {
				tableCheck.moveToNext();
			}

			tableCheck.close();



			sql = "SELECT * FROM rules";

			Cursor allMessages2 = mDb2.rawQuery(sql, null);
			if (allMessages2 != null) {
				allMessages2.moveToNext();
			}

			allMessages2.getColumnIndex("sendMessage");




			return allMessages2;

		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTestData2 >>" + mSQLException.toString());
			throw mSQLException;
		}

	}
}
