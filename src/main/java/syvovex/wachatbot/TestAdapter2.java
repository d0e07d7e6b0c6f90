package syvovex.wachatbot;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Reads and edits the rules table: receivedMessage, sendMessage, number and contains, all stored
 * as text.
 */
public class TestAdapter2 {
    protected static final String TAG = "DataAdapter2";

    private final Context mContext2;
    private SQLiteDatabase mDb2;
    private DataBaseHelper2 mDb2Helper;
    String result;
    String conditions;
    int correct;
    int number;

    public TestAdapter2(Context context2){
        this.mContext2 = context2;
        mDb2Helper = new DataBaseHelper2(mContext2);

    }

    public TestAdapter2 open() throws SQLException {
        try {
            mDb2Helper.openDataBase();
            mDb2Helper.close();
            mDb2 = mDb2Helper.getReadableDatabase();
        } catch (SQLException mSQLException) {
            Log.e(TAG, "open2 >>"+ mSQLException.toString());
            throw mSQLException;
        }
        return this;
    }

    public void close() {
        mDb2Helper.close();
    }
    /**
     * Finds a rule by its exact stored text pair. The returned cursor is already on its first row.
     */
    public Cursor getChecked(String receivedMessage,String sendMessage) {
        Cursor mCur;
        try {

            String sql ="SELECT contains FROM rules WHERE receivedMessage = '"+receivedMessage.replaceAll("'", "''")+"' AND sendMessage = '"+sendMessage.replaceAll("'", "''")+"'";
            mCur = mDb2.rawQuery(sql, null);
            if (mCur != null) {
                mCur.moveToNext();
            }
        } catch (SQLException mSQLException) {
            Log.e(TAG, "getTestData2 >>"+ mSQLException.toString());
            throw mSQLException;
        }
        return mCur;
    }
    /**
     * message is compared against lowercased rule text, so it must already be lowercase. Exact
     * or '*' rules are tried first, then contains rules. The returned cursor is on its first row
     * and may be empty.
     */
    public Cursor getData(String message,String remoteJid) {
        Cursor mCur;
        try {

            boolean noMatch;
            // Creates the table on first use so the selects below work on a fresh database.
            String sql ="CREATE TABLE IF NOT EXISTS rules (ID INTEGER PRIMARY KEY AUTOINCREMENT,receivedMessage,sendMessage,number,contains)";
            mCur = mDb2.rawQuery(sql, null);
            if (mCur != null) {
                mCur.moveToNext();
            }
            mCur.close();

            remoteJid=remoteJid.replaceAll("@s.whatsapp.net","");

            remoteJid=remoteJid.replaceAll("\\+","");
            // An empty number applies the rule to every sender. Otherwise the number is a
            // substring match, so one field can list several numbers.
            sql ="SELECT sendMessage FROM rules WHERE (receivedMessage = '*' OR LOWER(receivedMessage) = ?) AND (number = '' OR number LIKE ?)";
            mCur = mDb2.rawQuery(sql, new String[]{message, "%" + remoteJid + "%"});
            if (mCur != null) {
                mCur.moveToNext();
            }

            // Contains rules are consulted only when no exact or wildcard rule matched.
            noMatch = mCur.getCount() < 1;

            if (noMatch == true) {
                sql = "SELECT receivedMessage FROM rules WHERE contains = '1'";
                Cursor mCur3 = mDb2.rawQuery(sql, null);
                if (mCur3 != null) {
                    mCur3.moveToNext();

                }
                int messageColumnIndex = mCur3.getColumnIndex("receivedMessage");
                if ((mCur3.getCount() < 1)) {
                    noMatch = true;
                } else {
                    noMatch = false;
                }
                if (noMatch == false) {
                    mCur3.moveToFirst();
                    while (!mCur3.isAfterLast()) {
                        conditions = mCur3.getString(messageColumnIndex);
                        conditions = conditions.toLowerCase();

                        // For example, "hello%/%price" splits into "hello" and "price". It matches
                        // "hello, the price?" but not "hello". After the loop, number equals the
                        // part count.
                        String[] splitResult = conditions.split("%/%");


                        correct = 0;
                        //A "contains" rule matches when every %/%-separated part occurs in the message
                        for (int i = 0; i < splitResult.length; i++){

                            number = i;
                            number = number + 1;

                            if (message.contains(splitResult[i])) {
                                correct = correct + 1;
                            }
                        }
                        Log.e(Integer.toString(correct), Integer.toString(number));
                        // The first matching rule in table order wins. If its number filter
                        // excludes this sender, an empty cursor is returned and later rules are
                        // not tried.
                        if (correct ==  number) {
                            sql ="SELECT sendMessage FROM rules WHERE (LOWER(receivedMessage) = ?) AND (number = '' OR number LIKE ?)";
                            Cursor cursor = mDb2.rawQuery(sql, new String[]{conditions, "%" + remoteJid + "%"});
                            if (cursor != null) {
                                cursor.moveToNext();
                            }
                            mCur.close();
                            mCur3.close();
                            return cursor;
                        }
                        mCur3.moveToNext();

                    }

                }
                mCur3.close();
            }
        } catch (SQLException mSQLException) {
            Log.e(TAG, "getTestData2 >>"+ mSQLException.toString());
            throw mSQLException;
        }
        return mCur;
    }
    /**
     * Every row holding the old text pair is updated. Unlike addData, line breaks are stored as
     * given.
     */
    public Cursor editData(String oldReceivedMessage,String oldSendMessage,String receivedMessage,String sendMessage,String number,String contains) {
        Cursor mCur;
        try {

            String sql ="UPDATE rules SET receivedMessage = '"+receivedMessage.replaceAll("'", "''")+"', sendMessage = '"+sendMessage.replaceAll("'", "''")+"', number = '"+number.replaceAll("'", "''")+"', contains = '"+contains.replaceAll("'", "''")+"' WHERE receivedMessage = '"+oldReceivedMessage.replaceAll("'", "''")+"' AND sendMessage = '"+oldSendMessage.replaceAll("'", "''")+"'";
            mCur = mDb2.rawQuery(sql, null);
            if (mCur != null) {
                mCur.moveToNext();
            }
        } catch (SQLException mSQLException) {
            Log.e(TAG, "getTestData2 >>"+ mSQLException.toString());
            throw mSQLException;
        }
        return mCur;
    }
    public Cursor addData(String receivedMessage,String sendMessage,String number,String contains) {
        Cursor mCur;
        try {

            // Quotes are doubled to stay inside the SQL literals. Line breaks (\r\n, \n or \r) are
            // stored as %!%, which TestAdapter turns back into newlines when sending.
            String sql ="INSERT INTO rules(receivedMessage,sendMessage,number,contains)VALUES('"+receivedMessage.replaceAll("'", "''").replaceAll("\\r?\\n|\\r", "%!%")+"','"+sendMessage.replaceAll("'", "''").replaceAll("\\r?\\n|\\r", "%!%")+"','"+number.replaceAll("'", "''")+"','"+contains.replaceAll("'", "''")+"')";
            mCur = mDb2.rawQuery(sql, null);
            if (mCur != null) {
                mCur.moveToNext();
            }
        } catch (SQLException mSQLException) {
            Log.e(TAG, "getTestData2 >>"+ mSQLException.toString());
            throw mSQLException;
        }
        return mCur;
    }
    public Cursor deleteData(String receivedMessage,String sendMessage) {
        Cursor mCur;
        try {

            // Removes every row with this exact text pair, including duplicates.
            String sql ="DELETE FROM rules WHERE receivedMessage ='"+receivedMessage.replaceAll("'", "''")+"' AND sendMessage ='"+sendMessage.replaceAll("'", "''")+"'";
            mCur = mDb2.rawQuery(sql, null);
            if (mCur != null) {
                mCur.moveToNext();
            }
        } catch (SQLException mSQLException) {
            Log.e(TAG, "getTestData2 >>"+ mSQLException.toString());
            throw mSQLException;
        }
        return mCur;
    }

    /**
     * Returns every rule, creating the table first if needed. The cursor is already on its first
     * row.
     */
    public Cursor getTestData() {
        Cursor mCur;
        try {
            String sql ="CREATE TABLE IF NOT EXISTS rules (ID INTEGER PRIMARY KEY AUTOINCREMENT,receivedMessage,sendMessage,number,contains)";
            mCur = mDb2.rawQuery(sql, null);
            if (mCur != null) {
                mCur.moveToNext();
            }
            mCur.close();
            sql ="SELECT * FROM rules";
            mCur = mDb2.rawQuery(sql, null);
            if (mCur != null) {
                mCur.moveToNext();
            }
            mCur.getColumnIndex("sendMessage");
        } catch (SQLException mSQLException) {
            Log.e(TAG, "getTestData2 >>"+ mSQLException.toString());
            throw mSQLException;
        }
        return mCur;
    }
}
