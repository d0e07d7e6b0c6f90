/*
 * Opens an existing rule for editing. The rule is identified by the "itemid" intent extra, the
 * form is filled from intent extras and RuleDbHelper queries, and changes are written back with
 * updateRule. onCreate reads oldMessage, oldAnswer and oldContacts from the intent. It then
 * queries the ignored contacts, the contains/time/duplicate flags, the recipients type and the
 * seven day texts, and sets the matching widgets. In stored text, line breaks are written as the
 * marker "%!%": they are expanded on load and collapsed again on save. The save, time-toggle,
 * "all" and menu handlers follow the same rules as the add screen.
 */
package syvovex.wachatbotlite;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EditRule extends AppCompatActivity {

    private CheckBox skipBox;
    /**
     * Row key for every query and for the update; taken from the "itemid" extra.
     */
    String itemId;
    /**
     * Taken from the intent and used only to prefill the form; the save handler reads the edited
     * field text instead.
     */
    String oldMessage;
    String oldAnswer;
    /**
     * Text flags rewritten by the save handler from the widgets, except recipientsType, which
     * keeps its previous value when no radio is checked.
     */
    String containsFlag = "0", recipientsType = "c", timeEnabled = "0", disableDuplicateFlag = "0";
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusBar));
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), bm, getResources().getColor(R.color.actionBar)));
        }

        analytics = FirebaseAnalytics.getInstance(this);

        Intent i = getIntent();
        // oldMessage and oldAnswer must be present in the intent, because replaceAll is called on
        // both further down.
        oldMessage = i.getStringExtra("oldMessage");
        oldAnswer = i.getStringExtra("oldAnswer");
        String oldContacts = i.getStringExtra("oldContacts");
        itemId = i.getStringExtra("itemid");
        // Stays "" when getRule returns no row, which leaves the ignored-contacts field empty.
        String ignoredContacts = "";

        //get ignored contacts
        RuleDbHelper ruleDbConnector = new RuleDbHelper(EditRule.this);
        ruleDbConnector.open();
        Cursor itemCursor = ruleDbConnector.getRule(itemId);
        // Only the first row is read; moveToFirst returning false means no matching rule.
        if (itemCursor.moveToFirst()) {
            int index = itemCursor.getColumnIndex("ignoredContacts");
            ignoredContacts = itemCursor.getString(index);
        }
        itemCursor.close();
        ruleDbConnector.close();

        // The edit layout uses ids with a "2" suffix for the time checkbox, the day panel and the
        // day fields.
        RelativeLayout times = (RelativeLayout) findViewById(R.id.times2);
        CheckBox timeCheck = (CheckBox) findViewById(R.id.timeCheck2);
        EditText mo = (EditText) findViewById(R.id.mo2);
        EditText tu = (EditText) findViewById(R.id.tu2);
        EditText we = (EditText) findViewById(R.id.we2);
        EditText th = (EditText) findViewById(R.id.th2);
        EditText fr = (EditText) findViewById(R.id.fr2);
        EditText sa = (EditText) findViewById(R.id.sa2);
        EditText su = (EditText) findViewById(R.id.su2);

        CheckBox disableDuplicate = (CheckBox) findViewById(R.id.editDisableDuplicate);

        RadioButton recipientsContacts = (RadioButton) findViewById(R.id.editRecipientsContacts);
        RadioButton recipientsGroups = (RadioButton) findViewById(R.id.editRecipientsGroups);
        RadioButton recipientsBoth = (RadioButton) findViewById(R.id.editRecipientsBoth);

        EditText receivedMessage = (EditText) findViewById(R.id.receivedMessage);
        Button all = (Button) findViewById(R.id.all);

        //convert escaped lines to linebreaks
        String receivedMessageText = oldMessage.replaceAll("%!%", "\n");
        // Expands each "%!%" marker into a line break. For example, stored "hi%!%there" is shown
        // as two lines, and the save handler turns the breaks back into markers.
        String answerMessageText = oldAnswer.replaceAll("%!%", "\n");

        receivedMessage.setText(receivedMessageText);
        ((EditText) findViewById(R.id.answer)).setText(answerMessageText);
        ((EditText) findViewById(R.id.number)).setText(oldContacts);
        ((EditText) findViewById(R.id.editIgnoredContacts)).setText(ignoredContacts);

        CheckBox contains = (CheckBox) findViewById(R.id.contains);

        //set radio buttons
        ruleDbConnector = new RuleDbHelper(EditRule.this);
        // A second connection is opened to read three more cursors: flags, recipients and times.
        // All three are read by column name.
        ruleDbConnector.open();
        itemCursor = ruleDbConnector.getRuleFlags(itemId);
        Cursor recipientsCursor = ruleDbConnector.getRecipients(itemId);
        int containsColumn = itemCursor.getColumnIndex("contains");
        int recipientsColumn = recipientsCursor.getColumnIndex("recipients");
        int timeColumn = itemCursor.getColumnIndex("time");
        // The duplicate checkbox is driven by the "no_duplicate_off" column.
        int duplicateColumn = itemCursor.getColumnIndex("no_duplicate_off");

        //set day times
        Cursor timesCursor = ruleDbConnector.getTimes(itemId);
        int moColumn = timesCursor.getColumnIndex("mo");
        int tuColumn = timesCursor.getColumnIndex("tu");
        int weColumn = timesCursor.getColumnIndex("we");
        int thColumn = timesCursor.getColumnIndex("th");
        int frColumn = timesCursor.getColumnIndex("fr");
        int saColumn = timesCursor.getColumnIndex("sa");
        int suColumn = timesCursor.getColumnIndex("su");
        // Day texts go into the fields as stored, whether or not time is enabled, so the hidden
        // panel already holds them if the user turns time on.
        mo.setText(timesCursor.getString(moColumn));
        tu.setText(timesCursor.getString(tuColumn));
        we.setText(timesCursor.getString(weColumn));
        th.setText(timesCursor.getString(thColumn));
        fr.setText(timesCursor.getString(frColumn));
        sa.setText(timesCursor.getString(saColumn));
        su.setText(timesCursor.getString(suColumn));
        timesCursor.close();

        ruleDbConnector.close();

        //set time
        String time = itemCursor.getString(timeColumn);
        // Only "1" checks the box and reveals the panel. Any other value leaves both as the layout
        // defines them.
        if (time.equals("1")) {
            timeCheck.setChecked(true);
            times.setVisibility(View.VISIBLE);
        }

        // Each flag checks its box only when stored as "1"; otherwise the box keeps its layout
        // state.
        if (itemCursor.getString(duplicateColumn).equals("1")) {
            disableDuplicate.setChecked(true);
        }

        if (itemCursor.getString(containsColumn).equals("1")) {
            contains.setChecked(true);
        }
        itemCursor.close();

        // "g" selects groups and "cg" selects both. Any other value, including "c", falls through
        // to contacts, so one radio is always checked after loading.
        if (recipientsCursor.getString(recipientsColumn).equals("g")) {
            recipientsGroups.setChecked(true);
        } else if (recipientsCursor.getString(recipientsColumn).equals("cg")) {
            recipientsBoth.setChecked(true);
        } else {
            recipientsContacts.setChecked(true);
        }
        recipientsCursor.close();

        Button editEntry = (Button) findViewById(R.id.editEntry);
        // Recomputes every flag from the widgets on each click, so the values loaded in onCreate
        // affect the saved rule only through the widget states they set.
        editEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                EditText editReceivedMessage = (EditText) findViewById(R.id.receivedMessage);
                EditText editAnswerMessage = (EditText) findViewById(R.id.answer);
                EditText editNumber = (EditText) findViewById(R.id.number);
                EditText editIgnoredContacts = (EditText) findViewById(R.id.editIgnoredContacts);
                CheckBox contains = (CheckBox) findViewById(R.id.contains);
                CheckBox disableDuplicate = (CheckBox) findViewById(R.id.editDisableDuplicate);
                RadioButton recipientsContacts = (RadioButton) findViewById(R.id.editRecipientsContacts);
                RadioButton recipientsGroups = (RadioButton) findViewById(R.id.editRecipientsGroups);
                RadioButton recipientsBoth = (RadioButton) findViewById(R.id.editRecipientsBoth);
                CheckBox timeCheck = (CheckBox) findViewById(R.id.timeCheck2);
                EditText mo = (EditText) findViewById(R.id.mo2);
                EditText tu = (EditText) findViewById(R.id.tu2);
                EditText we = (EditText) findViewById(R.id.we2);
                EditText th = (EditText) findViewById(R.id.th2);
                EditText fr = (EditText) findViewById(R.id.fr2);
                EditText sa = (EditText) findViewById(R.id.sa2);
                EditText su = (EditText) findViewById(R.id.su2);

                //get time and day settings
                if (timeCheck.isChecked()) {
                    timeEnabled = "1";
                } else {
                    timeEnabled = "0";
                }

                if (disableDuplicate.isChecked()) {
                    disableDuplicateFlag = "1";
                } else {
                    disableDuplicateFlag = "0";
                }

                String moval = mo.getText().toString().trim();
                String tuval = tu.getText().toString().trim();
                String weval = we.getText().toString().trim();
                String thval = th.getText().toString().trim();
                String frval = fr.getText().toString().trim();
                String saval = sa.getText().toString().trim();
                String suval = su.getText().toString().trim();

                // The time flag is "0" when all seven days are blank, even with the box checked.
                // One non-blank day keeps it "1".
                if (moval.equals("") && tuval.equals("") && weval.equals("") && thval.equals("") && frval.equals("") && saval.equals("") && suval.equals("")) {
                    timeEnabled = "0"; //if all days are blank, time is disabled
                }

                if (contains.isChecked()) {
                    containsFlag = "1";
                } else {
                    containsFlag = "0";
                }

                // If no radio were checked, recipientsType would keep its previous value. Loading
                // always checks one radio, so a value is normally selected.
                if (recipientsContacts.isChecked()) {
                    recipientsType = "c";
                } else if (recipientsGroups.isChecked()) {
                    recipientsType = "g";
                } else if (recipientsBoth.isChecked()) {
                    recipientsType = "cg";
                }

                // Only the received text is lower-cased. Trimming runs before the line-break
                // conversion, so leading and trailing breaks are removed rather than stored as
                // markers.
                String receivedMessage = editReceivedMessage.getText().toString().trim().toLowerCase();
                String answerMessage = editAnswerMessage.getText().toString().trim();
                String number = editNumber.getText().toString().trim();
                String ignoredContacts = editIgnoredContacts.getText().toString().trim();

                //convert linebreaks to escaped lines
                String newMessage = receivedMessage.replaceAll("\\r?\\n|\\r", "%!%");
                // Each CRLF, LF or lone CR becomes "%!%". The \r?\n alternative is tried first, so
                // "a\r\nb" becomes "a%!%b" with a single marker, not two.
                String newAnswer = answerMessage.replaceAll("\\r?\\n|\\r", "%!%");

                // Emptiness is checked after conversion. Whitespace-only input is already empty
                // after trim and is rejected with emptyNotAllowed.
                if (!newMessage.equals("")) {
                    if (!newAnswer.equals("")) {
                        // A fresh connection is opened for the update and closed on both the
                        // failure path and the success path.
                        RuleDbHelper ruleDbConnector = new RuleDbHelper(EditRule.this);
                        ruleDbConnector.open();
                        try {
                            // The update targets the row for itemId. If it throws, the screen shows
                            // notSaved and stays open; "edited", analytics and finish() need success.
                            Cursor itemCursor = ruleDbConnector.updateRule(itemId, newMessage, newAnswer, number, containsFlag, ignoredContacts, recipientsType, timeEnabled, moval, tuval, weval, thval, frval, saval, suval, disableDuplicateFlag);
                            // The cursor returned by updateRule is not read, only closed.
                            itemCursor.close();
                        } catch (Exception e) {
                            Log.e("Database2", "Cursor returned empty");
                            ruleDbConnector.close();
                            Toast.makeText(getApplicationContext(), getString(R.string.notSaved), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ruleDbConnector.close();

                        Toast.makeText(getApplicationContext(), getString(R.string.edited), Toast.LENGTH_SHORT).show();

                        // Logs the same "rule" event as the add screen, with content type
                        // "edited", and only after the update succeeds.
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "edited");
                        analytics.logEvent("rule", bundle);

                        // close the activity
                        finish();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.emptyNotAllowed), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.emptyNotAllowed), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

        });

        // Only toggles the visibility of the day fields; the save handler still applies the
        // checkbox and blank-day rules.
        timeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the toggle on?
                CheckBox timeCheck = (CheckBox) findViewById(R.id.timeCheck2);
                RelativeLayout times = (RelativeLayout) findViewById(R.id.times2);
                if (timeCheck.isChecked()) {
                    times.setVisibility(View.VISIBLE);
                } else {
                    times.setVisibility(View.GONE);
                }
            }
        });

        // Replaces the received text with "*" and shows the non-cancelable warning until it is
        // confirmed with the skip box checked.
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                EditText editReceivedMessage = (EditText) findViewById(R.id.receivedMessage);
                editReceivedMessage.setText("*");

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EditRule.this);
                Boolean answerAllAlert = preferences.getBoolean("answerAllAlert", false);
                if (!answerAllAlert) {
                    LayoutInflater li = getLayoutInflater();
                    @SuppressLint("InflateParams") View vAlertWarning = li.inflate(R.layout.checkbox, null);
                    TextView alertText = (TextView) vAlertWarning.findViewById(R.id.alertText);
                    alertText.setText(getString(R.string.answerAllAlertMessage));
                    // Kept in the field so the OK handler below can read the checkbox of this
                    // dialog.
                    skipBox = (CheckBox) vAlertWarning.findViewById(R.id.skip);
                    AlertDialog.Builder AlertWarning = new AlertDialog.Builder(EditRule.this);
                    AlertWarning.setView(vAlertWarning)
                            .setTitle(getString(R.string.answerAllAlertTitle)).setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The preference is written with apply() only when the skip
                                    // box is checked, so later clicks on the "all" button, on
                                    // either the add or the edit screen, skip the dialog.
                                    if (skipBox.isChecked()) {
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EditRule.this);
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putBoolean("answerAllAlert", true);
                                        editor.apply();
                                    }
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            }

        });

    }

    /**
     * Inflates the shared main menu, which contains the gopro item.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Opens the store listing through the market: scheme, falling back to the web URL when no
     * activity handles it. go_pro is logged only after one launch returns without throwing.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.gopro) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=syvovex.wachatbot")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=syvovex.wachatbot")));
            }
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "go_pro");
            analytics.logEvent("go_pro", bundle);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * These lifecycle overrides only call super and add no behaviour.
     */
    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    /**
     * Saved state is left to the framework. The flag fields are recomputed from the widgets when
     * the user saves.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

}
