/*
 * Robolectric tests that drive the add and edit screens through their views and menu, then read
 * the rules table back through RuleDbHelper to check what a save stored. Each test starts from an
 * empty table, so the first rule stored gets ID 1, and storedRule("1") is how the tests find it.
 * The helpers check the two ways a save can end without storing anything: a blank field, and a
 * write that fails. The tests also cover the answer-all warning, which can be switched off through
 * a preference, and the Go pro menu, which falls back from the market link to the web page.
 */
package syvovex.wachatbotlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RuleScreensTest {

    /**
     * The first link the Go pro item tries. The web page is used only when nothing can open this
     * link.
     */
    private static final String MARKET = "market://details?id=syvovex.wachatbot";

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /**
     * The cast is to CompoundButton, so this works for check boxes and radio buttons alike.
     */
    private static boolean checked(Activity screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    /**
     * The cursor is already on its first row, so column() can read it at once. When no row
     * matches, only getCount() can be read.
     */
    private static Cursor storedRule(String itemId) {
        return new RuleDbHelper(RuntimeEnvironment.getApplication()).open().getRule(itemId);
    }

    private static String column(Cursor row, String name) {
        return row.getString(row.getColumnIndex(name));
    }

    /**
     * A refusal shows the emptyNotAllowed toast and leaves the activity running.
     */
    private static void assertSaveRefused(Activity screen, int saveButton) {
        screen.findViewById(saveButton).performClick();
        assertEquals(screen.getString(R.string.emptyNotAllowed), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    /** A save whose write fails (the rules table is away) says so and keeps the screen open. */
    private static void assertFailedSaveKeepsTheForm(Activity screen, int saveButton) {
        // Renaming the table makes the screen's INSERT or UPDATE fail with no such table. It is
        // renamed back right after the click, before any assertion, so the next save in the test
        // still works.
        SQLiteDatabase db = new RuleDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("ALTER TABLE rules RENAME TO away");
        screen.findViewById(saveButton).performClick();
        db.execSQL("ALTER TABLE away RENAME TO rules");
        assertEquals(screen.getString(R.string.notSaved), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    private static AddRule startAdd() {
        // setup() runs the screen through create, start and resume, so its views and menu exist.
        return Robolectric.buildActivity(AddRule.class).setup().get();
    }

    /** Stores a rule with a two-line trigger and the day panel on, and opens it on the edit screen. */
    private static EditRule startEdit() {
        // The arguments follow insertRule's order: contains is "1", ignoredContacts "456",
        // recipients "cg", time "1", Monday "8-12", the other days blank, and no_duplicate_off
        // "1". The cursor from the insert is closed at once.
        RuleDbHelper store = new RuleDbHelper(RuntimeEnvironment.getApplication()).open();
        store.insertRule("hi\nthere", "Hello", "123", "1", "456", "cg", "1", "8-12", "", "", "", "", "", "", "1").close();
        store.close();
        // The messages and the number reach the screen through these extras, with the trigger
        // still in its %!% form. The other fields are read from the table by itemid "1".
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EditRule.class)
                .putExtra("oldMessage", "hi%!%there").putExtra("oldAnswer", "Hello")
                .putExtra("oldContacts", "123").putExtra("itemid", "1");
        return Robolectric.buildActivity(EditRule.class, start).setup().get();
    }

    @Test
    public void addStoresTheFormAndRefusesABlankAnswer() {
        AddRule screen = startAdd();
        // With the answer still blank, the save is refused and getCount() of 0 shows that nothing
        // was stored.
        type(screen, R.id.addReceivedMessage, " Hello\nThere ");
        assertSaveRefused(screen, R.id.addEntry);
        assertEquals(0, storedRule("1").getCount());

        type(screen, R.id.addSendMessage, "Hi, I'm away");
        type(screen, R.id.addIgnoredContacts, "555");
        // newContains stores contains as "1", newRecipientsGroups stores recipients as "g", and
        // timeCheck stores time as "1" and shows the day boxes, so "we" can be filled in.
        screen.findViewById(R.id.newContains).performClick();
        screen.findViewById(R.id.newRecipientsGroups).performClick();
        screen.findViewById(R.id.timeCheck).performClick();
        type(screen, R.id.we, "9-17");
        assertFailedSaveKeepsTheForm(screen, R.id.addEntry);
        // This is the same form saving again after the failed attempt, which shows that a failure
        // keeps all its input.
        screen.findViewById(R.id.addEntry).performClick();

        assertEquals(screen.getString(R.string.added), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        Cursor row = storedRule("1");
        // The trigger " Hello\nThere " is trimmed, lower-cased and given the line-break marker
        // before it is stored.
        assertEquals("hello%!%there", column(row, "receivedMessage"));
        assertEquals("Hi, I'm away", column(row, "sendMessage"));
        assertEquals("555", column(row, "ignoredContacts"));
        assertEquals("1", column(row, "contains"));
        // The duplicate box was never touched, so the add screen stores "0".
        assertEquals("0", column(row, "no_duplicate_off"));
        assertEquals("g", column(row, "recipients"));
        assertEquals("1", column(row, "time"));
        assertEquals("9-17", column(row, "we"));
    }

    @Test
    public void editShowsTheStoredRuleAndSavesTheChange() {
        EditRule screen = startEdit();
        // The screen turns the %!% marker back into a real line break.
        assertEquals("hi\nthere", text(screen, R.id.receivedMessage));
        assertEquals("123", text(screen, R.id.number));
        assertEquals("456", text(screen, R.id.editIgnoredContacts));
        // contains "1" and no_duplicate_off "1" tick their boxes, recipients "cg" selects the both
        // button, and time "1" ticks the time box and shows the day panel.
        assertTrue(checked(screen, R.id.contains) && checked(screen, R.id.editDisableDuplicate));
        assertTrue(checked(screen, R.id.editRecipientsBoth) && checked(screen, R.id.timeCheck2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.times2).getVisibility());
        assertEquals("8-12", text(screen, R.id.mo2));

        // Spaces and a line break alone count as a blank trigger.
        type(screen, R.id.receivedMessage, " \n ");
        assertSaveRefused(screen, R.id.editEntry);

        type(screen, R.id.receivedMessage, "Hi\nagain");
        type(screen, R.id.answer, "New\nanswer");
        screen.findViewById(R.id.editRecipientsGroups).performClick();
        type(screen, R.id.mo2, " ");
        assertFailedSaveKeepsTheForm(screen, R.id.editEntry);
        screen.findViewById(R.id.editEntry).performClick();

        assertEquals(screen.getString(R.string.edited), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        Cursor row = storedRule("1");
        assertEquals("hi%!%again", column(row, "receivedMessage"));
        // On edit the answer's line break is converted too, although updateRule itself leaves text
        // unchanged.
        assertEquals("New%!%answer", column(row, "sendMessage"));
        assertEquals("g", column(row, "recipients"));
        // the time box stays checked, but with every day blank the rule is stored without times
        assertEquals("0", column(row, "time"));
    }

    @Test
    public void answerAllWarnsUntilSkipIsChecked() {
        AddRule screen = startAdd();
        // The button puts "*" in the trigger and shows a warning. Confirming without ticking skip
        // leaves answerAllAlert false, and idleMainLooper lets work posted by the click finish
        // first.
        screen.findViewById(R.id.all).performClick();
        assertEquals("*", text(screen, R.id.addReceivedMessage));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("answerAllAlert", false));

        // reset() clears the recorded dialogs, so getLatestAlertDialog sees only the one opened by
        // the next click.
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.all).performClick();
        warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        // skip is a view in the dialog's own layout. Ticking it before confirming stores
        // answerAllAlert as true.
        warning.findViewById(R.id.skip).performClick();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("answerAllAlert", false));

        ShadowAlertDialog.reset();
        screen.findViewById(R.id.all).performClick();
        // With the preference set, the button no longer opens any dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void timeBoxShowsAndHidesTheDays() {
        AddRule add = startAdd();
        add.findViewById(R.id.timeCheck).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.times).getVisibility());
        add.findViewById(R.id.timeCheck).performClick();
        assertEquals(View.GONE, add.findViewById(R.id.times).getVisibility());

        EditRule edit = startEdit();
        // The edit screen opens with the box ticked because time is stored as "1", so a single
        // click hides the days.
        edit.findViewById(R.id.timeCheck2).performClick();
        assertEquals(View.GONE, edit.findViewById(R.id.times2).getVisibility());
    }

    @Test
    public void goProOpensTheStorePageOrElseTheWebPage() {
        // Without activity checks, any intent counts as started, so both screens record the market
        // link.
        for (Activity screen : new Activity[] {startAdd(), startEdit()}) {
            shadowOf(screen).clickMenuItem(R.id.gopro);
            assertEquals(Uri.parse(MARKET), shadowOf(screen).getNextStartedActivity().getData());
        }

        // with no app for market: links, the https page opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=syvovex.wachatbot"));
        // After checkActivities(true), an intent that no activity resolves throws
        // ActivityNotFoundException. Registering a browser for the https intent leaves only the
        // market link unresolved, which sends the screen to its fallback.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        AddRule screen = startAdd();
        shadowOf(screen).clickMenuItem(R.id.gopro);
        assertEquals(web.getData(), shadowOf(screen).getNextStartedActivity().getData());
    }
}
