package syvovex.wachatbot;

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
    /**
     * The seed is fixed, so every new TestAdapter draws the same sequence; key_id stays distinct
     * only through the seconds prefix added in front of it.
     */
    Random localRandom = new Random(20L);
    long currentTime;
    long currentSeconds; //Converting the 10 first digits to seconds since 1970
    int randomId;
    int readMessageId;
    String remoteJid;
    String message;
    String result;
    private final Context mContext;
    private SQLiteDatabase mDb;
    private DataBaseHelper mDbHelper;

    public TestAdapter(Context context){
        this.mContext = context;
        mDbHelper = new DataBaseHelper(mContext);

    }

    public TestAdapter open() throws SQLException {
        try {
            mDbHelper.openDataBase();
            mDbHelper.close();
            mDb = mDbHelper.getReadableDatabase();
        } catch (SQLException mSQLException) {
            Log.e(TAG, "open >>"+ mSQLException.toString());
            throw mSQLException;
        }
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Answers unread incoming text messages and returns the first cursor, already stepped past its
     * last row and left open for the caller. A message counts as unread when its _id is above both
     * the highest last_read_message_table_id in chat_list and the stored lastReceivedMessageId. At
     * the end lastReceivedMessageId is set to the newest _id in messages.
     */
    public Cursor getTestData() {
        //Select last message received
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        readMessageId = prefs.getInt("lastReceivedMessageId", 0);
        Cursor mCur;

        try {
            // Only incoming rows (key_from_me = 0) with media_wa_type = 0 are taken, in _id order,
            // so answers go out oldest first.
            String sql ="SELECT data FROM messages WHERE _id > (SELECT last_read_message_table_id FROM chat_list ORDER BY last_read_message_table_id DESC LIMIT 1) AND _id > "+readMessageId+" AND key_from_me = 0 AND media_wa_type = 0 ORDER BY _id";
            mCur = mDb.rawQuery(sql, null);
            if (mCur != null) {

                mCur.moveToNext();
            }

            int messageColumnIndex = mCur.getColumnIndex("data");
            boolean newMessage = false;
            TestAdapter2 mDb2Helper = new TestAdapter2(mContext);
            mDb2Helper.open();
            mCur.moveToFirst();
            while (!mCur.isAfterLast()) {

                // Re-read on every pass because an answered message raises lastReceivedMessageId,
                // which narrows the lookups for the rows after it.
                readMessageId = prefs.getInt("lastReceivedMessageId", 0);
                result = mCur.getString(messageColumnIndex);
                // A null value, an empty string and the literal text "null" are all treated as
                // having no text and are skipped.
                if (result == null || result.isEmpty() || result.equalsIgnoreCase("null")) {
                    result = "";
                }
                if (result != "") {
                    String receivedMessage = result;
                    result = result.toLowerCase();
                    Log.e("Unread message", result);
                    // The sender is found by matching the lowercased text, so if several unread
                    // messages share that text, the one with the lowest _id supplies the jid.
                    sql ="SELECT key_remote_jid FROM messages WHERE _id > (SELECT last_read_message_table_id FROM chat_list ORDER BY last_read_message_table_id DESC LIMIT 1) AND _id > "+readMessageId+" AND key_from_me = 0 AND LOWER(data) = LOWER(?) AND media_wa_type = 0 ORDER BY _id";
                    Cursor mCur2 = mDb.rawQuery(sql, new String[]{receivedMessage});
                    if (mCur2 != null) {
                        mCur2.moveToNext();
                    }
                    remoteJid = mCur2.getString(0);
                    // A jid containing the letter g gets no answer.
                    if (!remoteJid.contains("g")) {
                        Cursor answerCursor = mDb2Helper.getData(result, remoteJid);
                        boolean empty = answerCursor.getCount() < 1;
                        if (empty == false) {
                            message = answerCursor.getString(0);
                            Log.e("Answer", message);

                            //Building the message row
                            currentTime = System.currentTimeMillis(); //Current time in ms
                            // For example, 1700000000123 ms becomes 1700000000 s, and key_id
                            // becomes "1700000000-" followed by the random int.
                            currentSeconds = (currentTime / 1000L); //Converting the 10 first digits to seconds since 1970
                            randomId = localRandom.nextInt(); //Creating a random number to be used in key_id
                            //Placing the answer in the database
                            //Importing the actual time to the answer if wanted
                            if (message.contains("%time%")) {
                                Calendar c = Calendar.getInstance();
                                // The hour is not zero-padded and the minute is, so 9:05 is written as 9:05.
                                message = message.replaceAll("%time%", Integer.toString(c.get(Calendar.HOUR_OF_DAY)) + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" : "") + Integer.toString(c.get(Calendar.MINUTE)));
                            }
                            // %!% is how addData stores line breaks; here they become newlines
                            // again.
                            message = message.replaceAll("%!%", "\n");
                            // replace, not replaceAll, so a received text containing $ or \ is
                            // inserted literally.
                            message = message.replace("%message%", receivedMessage);
                            sql = "INSERT INTO messages (key_remote_jid, key_from_me, key_id, status, needs_push, data, timestamp, MEDIA_URL, media_mime_type, media_wa_type, MEDIA_SIZE, media_name , latitude, longitude, thumb_image, remote_resource, received_timestamp, send_timestamp, receipt_server_timestamp, receipt_device_timestamp, raw_data, media_hash, recipient_count, media_duration, origin)" +
                                    "VALUES (?, 1,?, 0,0, ?," + currentTime + ",'','', '0', 0,'', 0.0,0.0,'',''," + currentTime + ", -1, -1, -1,0 ,'',0,0,0); " + "\"";

                            // rawQuery only runs the statement when the cursor is stepped, which
                            // is why each write cursor gets moveToNext.
                            Cursor mCur3 = mDb.rawQuery(sql, new String[]{remoteJid, currentSeconds + "-" + randomId, message});
                            if (mCur3 != null) {
                                mCur3.moveToNext();

                            }
                            // Adds a chat_list row only when the jid has none, so repeated answers
                            // to one chat never duplicate it.
                            sql = "insert into chat_list (key_remote_jid) select ? where not exists (select 1 from chat_list where key_remote_jid=?);" + "\"";
                            Cursor mCur4 = mDb.rawQuery(sql, new String[]{remoteJid, remoteJid});
                            if (mCur4 != null) {
                                mCur4.moveToNext();

                            }
                            // Points the chat at the highest _id in messages, which is the answer
                            // just inserted.
                            sql = "update chat_list set message_table_id = (select max(messages._id) from messages) where chat_list.key_remote_jid=?;" + "\"";
                            Cursor mCur5 = mDb.rawQuery(sql, new String[]{remoteJid});
                            if (mCur5 != null) {
                                mCur5.moveToNext();

                            }
                            mCur5.close();
                            mCur3.close();
                            mCur4.close();
                            newMessage = true;
                            //Get id of the latest incoming message
                            //to update the shared preferences

                            sql = "SELECT _id FROM messages WHERE _id > (SELECT last_read_message_table_id FROM chat_list ORDER BY last_read_message_table_id DESC LIMIT 1) AND _id > "+readMessageId+" AND key_from_me = 0 AND LOWER(data) = LOWER(?) AND media_wa_type = 0 ORDER BY _id";
                            // The first unread row with the same text gets its _id stored, so it
                            // and every older row drop out of later lookups.
                            mCur3 = mDb.rawQuery(sql, new String[]{receivedMessage});
                            if (mCur3 != null) {
                                mCur3.moveToNext();

                            }
                            Log.e("lastAnsweredMessageId", Integer.toString(mCur3.getInt(0)));
                            // Updating shared preference
                            int answerCount = prefs.getInt("answerCount", 0) + 1;
                            SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                            editor2.putInt("lastReceivedMessageId", mCur3.getInt(0));
                            editor2.putInt("answerCount", answerCount);
                            editor2.commit();
                            mCur3.close();
                        }
                        answerCursor.close();
                    }
                    mCur2.close();
                }
                mCur.moveToNext();

            }
            mDb2Helper.close();
            //Restart WhatsApp so it picks up the inserted answers
            if (newMessage == true) {
                String[] args2 = {"su", "-c", "am force-stop com.whatsapp"};
                Shell shell2 = new Shell();
                shell2.sendShellCommand(args2);
                // The same argument array is reused; only the command string changes.
                args2[2] = "am startservice -n com.whatsapp/.messaging.MessageService";
                shell2.sendShellCommand(args2);
            }
            // The stored id then jumps to the newest row of any kind, so anything left unanswered
            // in this pass is never looked at again.
            String sql2 = "SELECT _id FROM messages ORDER BY _id DESC LIMIT 1";
            Cursor mCur2 = mDb.rawQuery(sql2, null);
            if (mCur2 != null) {
                mCur2.moveToNext();

            }
            Log.e("lastReceivedMessageId", Integer.toString(mCur2.getInt(0)));
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putInt("lastReceivedMessageId", mCur2.getInt(0));
            editor.commit();
            mCur2.close();
        } catch (SQLException mSQLException) {

            Log.e(TAG, "getTestData >>"+ mSQLException.toString());
            throw mSQLException;
        }
        return mCur;
    }
}
