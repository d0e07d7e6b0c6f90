/*
 * Scans the messages table for incoming text messages newer than both the highest chat_list read
 * marker and the id stored under the preference lastReceivedMessageId. For each one it asks
 * TestAdapter2.getData for a reply and writes that reply back as an outgoing messages row, then
 * updates chat_list. open must run first so mDb is set; getTestData opens and closes its own
 * TestAdapter2. Progress is kept in the default SharedPreferences, and after the loop
 * lastReceivedMessageId jumps to the newest message id. If any reply was written, the messaging
 * app is force-stopped and its message service restarted through su.
 */
package syvovex.wachatbotlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class TestAdapter {

	protected static final String TAG = "DataAdapter";

	private final Context mContext;
	private SQLiteDatabase mDb;
	private DataBaseHelper mDbHelper;

	/**
	 * Seeded with 20, so every new TestAdapter produces the same sequence of values; each value
	 * becomes the part of key_id after the seconds prefix.
	 */
	Random localRandom = new Random(20L);

	/**
	 * Scratch state that getTestData overwrites on every loop pass; it carries no meaning between
	 * calls.
	 */
	String result, remoteJid, answer;
	int readMessageId, randomId;
	long timeMillis, timeSeconds;

	public TestAdapter(Context context) {
		this.mContext = context;
		mDbHelper = new DataBaseHelper(mContext);
	}

	/**
	 * mDb is assigned only here, so getTestData needs open to have succeeded first. An
	 * SQLException is logged and rethrown, and returning this lets callers chain the calls.
	 */
	public TestAdapter open() throws SQLException {
		try {
			mDbHelper.openDataBase();
			mDbHelper.close();
			mDb = mDbHelper.getReadableDatabase();
		} catch (SQLException mSQLException) {
			Log.e(TAG, "open >>" + mSQLException.toString());
			throw mSQLException;
		}
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public Cursor getTestData() {
		SharedPreferences SP = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// With the default 0, every row above the chat_list marker qualifies.
		readMessageId = SP.getInt("lastReceivedMessageId", 0);

		try {
			// Both lower bounds must hold, so the larger one wins: with a marker of 120 and a
			// stored id of 125, rows 126 and up are read. key_from_me = 0 keeps incoming rows
			// only, and ascending _id answers the oldest first.
			String sql = "SELECT data FROM messages "
					+ "WHERE _id > (SELECT last_read_message_table_id FROM chat_list ORDER BY last_read_message_table_id DESC LIMIT 1) "
					+ "AND _id > " + readMessageId
					+ " AND key_from_me = 0 AND media_wa_type = 0 " + "ORDER BY _id";

			Cursor allMessages = mDb.rawQuery(sql, null);

			if (allMessages != null) {
				allMessages.moveToNext();

			}

			int messageColumnIndex = allMessages.getColumnIndex("data");

			boolean newMessage = false;

			TestAdapter2 mDb2Helper = new TestAdapter2(mContext);
			mDb2Helper.open();

			// Restarts at the first row, whatever the earlier moveToNext did.
			for (allMessages.moveToFirst(); allMessages.isAfterLast() == false; allMessages
					.moveToNext()) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				// Re-read on every pass because each answered message stores a new id, which
				// narrows the lookups below.
				readMessageId = prefs.getInt(
						"lastReceivedMessageId", 0);
				result = allMessages.getString(messageColumnIndex);

				// Null, empty and the literal text null all end up as "" and are skipped.
				if (result == null || result.isEmpty() || result.equalsIgnoreCase("null"))
					result = "";

				if (result == "")
					continue;

				// gMessage keeps the original case with apostrophes doubled so it fits inside
				// quoted SQL literals; result is lowercased for the rule lookup.
				String gMessage = result;

				// Change apostrophe to two apostrophes to make it readable for SQL
				result = result.toLowerCase();
				gMessage = gMessage.replaceAll("'", "''");

				Log.e("Unread message", result);

               // Finds the sender by matching the text case-insensitively within the same unread
               // window. The first row wins, so identical texts from two chats resolve to the
               // earliest one.
               sql = "SELECT key_remote_jid FROM messages "
						+ "WHERE _id > (SELECT last_read_message_table_id FROM chat_list ORDER BY last_read_message_table_id DESC LIMIT 1) "
						+ "AND _id > " + readMessageId
						+ " AND key_from_me = 0 AND LOWER(data) = LOWER('" + gMessage
						+ "') AND media_wa_type = 0 " + "ORDER BY _id";

				Cursor getJid = mDb.rawQuery(sql, null);
				if (getJid != null) {
					getJid.moveToNext();
				}

				remoteJid = getJid.getString(0);



				// Group chats are skipped
				if (remoteJid.contains("g")) {
					getJid.close();
					continue;
				}

				// The returned cursor is either empty or already on its first row, so getString(0)
				// below reads the chosen reply.
				Cursor mCursor2 = mDb2Helper.getData(result, remoteJid);

				// A skipped message does not move lastReceivedMessageId here; only the final
				// update after the loop passes over it.
				boolean noAnswer = mCursor2.getCount() < 1;

				if (noAnswer) {
					getJid.close();
					mCursor2.close();
					continue;
				}

				answer = mCursor2.getString(0);

				Log.e("Answer", answer);


				// Insert the answer into the messages table

				timeMillis = System.currentTimeMillis();
				// key_id is built as seconds, a dash, then randomId; for example 1000 and -42 give
				// 1000--42, since nextInt can be negative.
				timeSeconds = timeMillis / 1000L;
				randomId = localRandom.nextInt();

				// Escape apostrophes for SQL
				answer = answer.replaceAll("'", "''");

				// Local time is written as hour:minute; the hour is not padded but the minute is,
				// so 9 hours 5 minutes gives 9:05.
				if (answer.contains("%time%")) {
					Calendar c = Calendar.getInstance();
					answer = answer.replaceAll("%time%", Integer.toString(c.get(Calendar.HOUR_OF_DAY)) + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" : "") + Integer.toString(c.get(Calendar.MINUTE)));
				}

				// Line breaks are turned back from %!%, the form addData stores them in. %message%
				// is filled after answer was escaped, because gMessage is already escaped and must
				// not be doubled twice.
				answer = answer.replaceAll("%!%", "\n");
				answer = answer.replace("%message%", gMessage);

				// Written as an outgoing row: key_from_me is 1, and both timestamp and
				// received_timestamp are in milliseconds. rawQuery runs the statement only once
				// the cursor is moved, which is why moveToNext follows.
				sql = "INSERT INTO messages (key_remote_jid, key_from_me, key_id, status, "
						+ "needs_push, data, timestamp, MEDIA_URL, media_mime_type, media_wa_type, MEDIA_SIZE, "
						+ "media_name , latitude, longitude, thumb_image, remote_resource, received_timestamp, "
						+ "send_timestamp, receipt_server_timestamp, receipt_device_timestamp, raw_data, "
						+ "media_hash, recipient_count, media_duration, origin)"
						+ "VALUES ('" + remoteJid + "', 1,'" + timeSeconds + "-"
						+ randomId + "', 0,0, '" + answer + "'," + timeMillis
						+ ",'','', '0', 0,'', 0.0,0.0,'',''," + timeMillis
						+ ", -1, -1, -1,0 ,'',0,0,0); \"";

				Cursor messageInsert = mDb.rawQuery(sql, null);
				if (messageInsert != null) {
					messageInsert.moveToNext();
				}

				// Add new key_remote_jid to chat_list if not exist
				sql = "insert into chat_list (key_remote_jid) select '" + remoteJid +
						"' where not exists (select 1 from chat_list where key_remote_jid='"
						+ remoteJid + "');\"";

				Cursor chatListInsert = mDb.rawQuery(sql, null);
				if (chatListInsert != null) {
					chatListInsert.moveToNext();
				}

				// Update message_table_id
				sql = "update chat_list set message_table_id = "
						+ "(select max(messages._id) from messages) where "
						+ "chat_list.key_remote_jid='" + remoteJid + "';\"";

				Cursor chatListUpdateLastMessage = mDb.rawQuery(sql, null);
				if (chatListUpdateLastMessage != null) {
					chatListUpdateLastMessage.moveToNext();
				}

				chatListUpdateLastMessage.close();
				messageInsert.close();
				chatListInsert.close();

				newMessage = true;


				// Uses the same match as the sender lookup to get the id of the message just
				// answered. Storing it makes the next pass's readMessageId skip this row and every
				// earlier one.
				sql = "SELECT _id FROM messages "
						+ "WHERE _id > (SELECT last_read_message_table_id FROM chat_list ORDER BY last_read_message_table_id DESC LIMIT 1) "
						+ "AND _id > " + readMessageId
						+ " AND key_from_me = 0 AND LOWER(data) = LOWER('" + gMessage
						+ "') AND media_wa_type = 0 " + "ORDER BY _id";

				Cursor lastNotAnsweredMessage = mDb.rawQuery(sql, null);
				if (lastNotAnsweredMessage != null) {
					lastNotAnsweredMessage.moveToNext();
				}

				Log.e("lastAnsweredMessageId", Integer
						.toString(lastNotAnsweredMessage.getInt(0)));
				int ansNo;
				ansNo = prefs.getInt("answerCount", 0) + 1;
				SharedPreferences.Editor lastReceivedMessageIdEditor = PreferenceManager
						.getDefaultSharedPreferences(mContext).edit();
				lastReceivedMessageIdEditor.putInt("lastReceivedMessageId",
						lastNotAnsweredMessage.getInt(0));
				lastReceivedMessageIdEditor.putInt("answerCount", ansNo);
				// commit writes synchronously, so the read at the top of the next pass already
				// sees the new id.
				lastReceivedMessageIdEditor.commit();

				lastNotAnsweredMessage.close();

				getJid.close();
				mCursor2.close();



			}
			mDb2Helper.close();
			if (newMessage) {
				// Force-stop WhatsApp and start its message service again
				String[] command = {"su", "-c", "am force-stop com.whatsapp"};
				Shell shell = new Shell();
				shell.sendShellCommand(command);
				command[2] = "am startservice -n com.whatsapp/.messaging.MessageService";
				shell.sendShellCommand(command);
			}

			// The newest _id includes the replies just inserted and any messages left unanswered,
			// so the next call starts after all of them.
			String sql2 = "SELECT _id FROM messages ORDER BY _id DESC LIMIT 1";
			Cursor lastMsg = mDb.rawQuery(sql2, null);
			if (lastMsg != null) {
				lastMsg.moveToNext();
			}

			Log.e("lastReceivedMessageId", Integer.toString(lastMsg.getInt(0)));

			SharedPreferences.Editor lastReceivedMessageIdEditor2 = PreferenceManager
					.getDefaultSharedPreferences(mContext).edit();
			lastReceivedMessageIdEditor2.putInt("lastReceivedMessageId",
					lastMsg.getInt(0));
			lastReceivedMessageIdEditor2.commit();

			lastMsg.close();

			// This cursor has already been moved past its last row and is not closed here.
			return allMessages;

		} catch (SQLException mSQLException) {
			Log.e(TAG, "getTestData >>" + mSQLException.toString());
			throw mSQLException;
		}

	}

}
