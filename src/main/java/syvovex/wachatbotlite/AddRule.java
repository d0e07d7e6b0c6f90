/*
 * Presents a form for creating a rule that pairs a received message with an answer and stores it
 * through RuleDbHelper.insertRule. onCreate styles the window, checks the contacts radio by
 * default and attaches three listeners. The save listener reads every widget when it is clicked,
 * turns checkbox states into "0"/"1" text flags and the recipients radio into "c", "g" or "cg",
 * and keeps these in the activity's fields before inserting. The "all" button puts "*" in the
 * received-message field and shows a warning dialog, which can be turned off through the
 * "answerAllAlert" preference. The options menu opens the store listing.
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

public class AddRule extends AppCompatActivity {

    /**
     * Reassigned each time the warning dialog is built, so the OK handler reads the checkbox of
     * the dialog built most recently.
     */
    private CheckBox skipBox;
    /**
     * Text flags passed straight to insertRule; the save handler overwrites each one on every
     * click, except recipientsType, which keeps its previous value when no recipients radio is
     * checked.
     */
    String containsFlag = "0", recipientsType = "c", timeEnabled = "0", disableDuplicateFlag = "0";
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add);

        // The status bar colour and the recents-screen task description need API 21 (LOLLIPOP), so
        // older devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusBar));
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), bm, getResources().getColor(R.color.actionBar)));
        }

        analytics = FirebaseAnalytics.getInstance(this);

        ((RadioButton)findViewById(R.id.newRecipientsContacts)).setChecked(true);
        Button addEntry = (Button) findViewById(R.id.addEntry);
        Button all = (Button) findViewById(R.id.all);
        CheckBox timeCheck = (CheckBox) findViewById(R.id.timeCheck);

        // Views are looked up again on every click rather than cached, so the values saved are the
        // ones on screen at the moment of the click.
        addEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                EditText addReceivedMessage = (EditText) findViewById(R.id.addReceivedMessage);
                EditText addAnswerMessage = (EditText) findViewById(R.id.addSendMessage);
                EditText addNumber = (EditText) findViewById(R.id.addNumber);
                EditText addIgnoredContacts = (EditText) findViewById(R.id.addIgnoredContacts);
                CheckBox contains = (CheckBox) findViewById(R.id.newContains);
                CheckBox disableDuplicate = (CheckBox) findViewById(R.id.addDisableDuplicate);
                RadioButton recipientsContacts = (RadioButton) findViewById(R.id.newRecipientsContacts);
                RadioButton recipientsGroups = (RadioButton) findViewById(R.id.newRecipientsGroups);
                RadioButton recipientsBoth = (RadioButton) findViewById(R.id.newRecipientsBoth);
                CheckBox timeCheck = (CheckBox) findViewById(R.id.timeCheck);
                EditText mo = (EditText) findViewById(R.id.mo);
                EditText tu = (EditText) findViewById(R.id.tu);
                EditText we = (EditText) findViewById(R.id.we);
                EditText th = (EditText) findViewById(R.id.th);
                EditText fr = (EditText) findViewById(R.id.fr);
                EditText sa = (EditText) findViewById(R.id.sa);
                EditText su = (EditText) findViewById(R.id.su);

                //get time and day settings
                if (timeCheck.isChecked()) {
                    timeEnabled = "1";
                } else {
                    timeEnabled = "0";
                }

                // Day texts are trimmed and passed to insertRule unchanged; their format is not
                // checked here.
                String moval = mo.getText().toString().trim();
                String tuval = tu.getText().toString().trim();
                String weval = we.getText().toString().trim();
                String thval = th.getText().toString().trim();
                String frval = fr.getText().toString().trim();
                String saval = sa.getText().toString().trim();
                String suval = su.getText().toString().trim();

                // An unchecked box always gives "0". A checked box still gives "0" when all seven
                // days are blank. If even one day, such as su, has text, it stays "1".
                if (moval.equals("") && tuval.equals("") && weval.equals("") && thval.equals("") && frval.equals("") && saval.equals("") && suval.equals("")) {
                    timeEnabled = "0"; //if all days are blank, time is disabled
                }

                if (contains.isChecked()) {
                    containsFlag = "1";
                } else {
                    containsFlag = "0";
                }

                if (disableDuplicate.isChecked()) {
                    disableDuplicateFlag = "1";
                } else {
                    disableDuplicateFlag = "0";
                }

                // With no radio checked, none of these branches runs and the value from the
                // field's default or the previous click is used.
                if (recipientsContacts.isChecked()) {
                    recipientsType = "c";
                } else if (recipientsGroups.isChecked()) {
                    recipientsType = "g";
                } else if (recipientsBoth.isChecked()) {
                    recipientsType = "cg";
                }

                // Only the received text is lower-cased; the answer keeps the user's casing.
                // Trimming makes whitespace-only input empty, so the checks below reject it.
                String receivedMessage = addReceivedMessage.getText().toString().trim().toLowerCase();
                String answerMessage = addAnswerMessage.getText().toString().trim();
                String number = addNumber.getText().toString().trim();
                String ignoredContacts = addIgnoredContacts.getText().toString().trim();

                // Both texts must be non-empty. If either is empty, the handler shows
                // emptyNotAllowed and leaves the form open and unchanged.
                if (!receivedMessage.equals("")) {
                    if (!answerMessage.equals("")) {
                        // A connection is opened for each save and closed on both the failure path
                        // and the success path.
                        RuleDbHelper ruleDbConnector = new RuleDbHelper(AddRule.this);
                        ruleDbConnector.open();
                        try {
                            // If the insert throws, the screen shows notSaved and stays open; the
                            // "added" toast, the analytics event and finish() run only on success.
                            Cursor itemCursor = ruleDbConnector.insertRule(receivedMessage, answerMessage, number, containsFlag, ignoredContacts, recipientsType, timeEnabled, moval, tuval, weval, thval, frval, saval, suval, disableDuplicateFlag);
                            // The cursor returned by the insert is not read, only closed.
                            itemCursor.close();
                        } catch (Exception e) {
                            Log.e("Database2", "Cursor returned empty");
                            ruleDbConnector.close();
                            Toast.makeText(getApplicationContext(), getString(R.string.notSaved), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ruleDbConnector.close();

                        Toast.makeText(getApplicationContext(), getString(R.string.added), Toast.LENGTH_SHORT).show();

                        // Logs the "rule" event with content type "added", and only after a
                        // successful insert.
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "added");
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

        // Only toggles the visibility of the day fields. Hidden fields keep their text, but an
        // unchecked box still makes the save handler store timeEnabled as "0".
        timeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the toggle on?
                CheckBox timeCheck = (CheckBox) findViewById(R.id.timeCheck);
                RelativeLayout times = (RelativeLayout) findViewById(R.id.times);
                if (timeCheck.isChecked()) {
                    times.setVisibility(View.VISIBLE);
                } else {
                    times.setVisibility(View.GONE);
                }
            }
        });

        // Sets the received message to "*". The warning appears on every click until the user
        // confirms it with the skip box checked.
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                EditText addReceivedMessage = (EditText) findViewById(R.id.addReceivedMessage);
                addReceivedMessage.setText("*");

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AddRule.this);
                Boolean answerAllAlert = preferences.getBoolean("answerAllAlert", false);
                if (!answerAllAlert) {
                    LayoutInflater li = getLayoutInflater();
                    // Inflated with no parent because the view becomes the dialog's content; the
                    // annotation silences the lint warning about the null root.
                    @SuppressLint("InflateParams") View vAlertWarning = li.inflate(R.layout.checkbox, null);
                    TextView alertText = (TextView) vAlertWarning.findViewById(R.id.alertText);
                    alertText.setText(getString(R.string.answerAllAlertMessage));
                    skipBox = (CheckBox) vAlertWarning.findViewById(R.id.skip);
                    AlertDialog.Builder AlertWarning = new AlertDialog.Builder(AddRule.this);
                    // Not cancelable, so only OK dismisses the dialog. OK stores
                    // answerAllAlert=true with apply(), which writes asynchronously, and only when
                    // the skip box is checked.
                    AlertWarning.setView(vAlertWarning)
                            .setTitle(getString(R.string.answerAllAlertTitle)).setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (skipBox.isChecked()) {
                                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AddRule.this);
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
     * Inflates the shared main menu, which contains the gopro item handled below.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Tries the market: scheme first and falls back to the web store page when no activity handles
     * it. The go_pro event is logged only after one of the two launches returns without throwing.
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
     * These lifecycle overrides only call super and add no behaviour of their own.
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
     * Saved state is left to the framework. The flag fields are not saved here because the save
     * handler recomputes them from the widgets.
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
