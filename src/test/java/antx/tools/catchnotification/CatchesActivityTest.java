/*
 * Robolectric tests that drive CatchesActivity through its spinners, text fields, buttons and
 * dialogs, then check the catches and history tables through Fixtures and what MainActivity and
 * HistoryActivity display. Each test starts a MainActivity first. open() pauses it before building
 * the editor, and main.resume() later makes it reload its list, as when a user leaves the main
 * screen and comes back. Spinner selections and clicks post work to the main looper, so idle()
 * drains it afterwards. A catch is saved when the editor pauses, so tests pause the editor before
 * counting rows.
 */
package antx.tools.catchnotification;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catch editor, opened from the main screen as a user does. */
@RunWith(RobolectricTestRunner.class)
public class CatchesActivityTest {

    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Fixtures.reset();
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Pausing main first matches a real switch from the main screen to the editor. id_catch 0
     * opens a new catch; any other value opens that stored row.
     */
    private ActivityController<CatchesActivity> open(int id) {
        main.pause();
        ActivityController<CatchesActivity> editor = Robolectric.buildActivity(CatchesActivity.class,
                new Intent(app, CatchesActivity.class).putExtra("id_catch", id)).setup();
        idle();
        return editor;
    }

    private static void idle() {
        // Runs callbacks posted by setSelection and clicks, such as item-selected handlers, before
        // the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Spinner spinner(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void select(Activity activity, int id, int position) {
        spinner(activity, id).setSelection(position);
        idle();
    }

    @Test
    public void aNewCatchIsSavedOnPauseShownOnTheMainScreenAndRestoredWhenOpenedAgain() {
        // Created before the editor opens, so the profile is already in spProfiles.
        int profile = Fixtures.profile("Loud", 1, "");
        ActivityController<CatchesActivity> editor = open(0);
        CatchesActivity activity = editor.get();
        // Two entries in the app list. Position 1 is this app's own package, as the saved
        // packageName check below confirms.
        assertEquals(2, ((MyApplication) app).appList.size());
        select(activity, R.id.spApps, 1);
        ((EditText) activity.findViewById(R.id.edKeywords)).setText("meeting");
        ((EditText) activity.findViewById(R.id.edStopwords)).setText("spam");
        // Position 3 picks the profile created above, as the check after reopening confirms.
        select(activity, R.id.spProfiles, 3);
        ((CheckBox) activity.findViewById(R.id.cbKeepHistory)).setChecked(true);
        // Position 2 of the size spinner reads back as "50" after reopening.
        select(activity, R.id.spSizeHistory, 2);
        // From 22 to 6 wraps past midnight: 22 to 24 is 2 hours and 0 to 6 is 6 hours, so the
        // label reads 8 hours a day.
        select(activity, R.id.spActiveFrom, 22);
        select(activity, R.id.spActiveTo, 6);
        assertEquals("8 hours a day", ((TextView) activity.findViewById(R.id.tvActivePeriod)).getText().toString());
        // The pause saves the catch; stop and destroy then end the editor as leaving the screen
        // would.
        editor.pause().stop().destroy();

        // Resuming main reloads the list from the database, so the new catch appears as its only
        // item.
        main.resume();
        ListView catches = main.get().findViewById(R.id.lvCatches);
        assertEquals(1, catches.getAdapter().getCount());
        NotificationCatch saved = (NotificationCatch) catches.getAdapter().getItem(0);
        assertEquals(app.getPackageName(), saved.app.packageName);

        // Reopens the stored catch by its new id and checks that each field comes back as it was
        // entered.
        CatchesActivity again = open(saved.getId()).get();
        assertEquals(1, spinner(again, R.id.spApps).getSelectedItemPosition());
        assertEquals("meeting", ((EditText) again.findViewById(R.id.edKeywords)).getText().toString());
        assertEquals("spam", ((EditText) again.findViewById(R.id.edStopwords)).getText().toString());
        assertEquals(profile, ((SoundProfile) spinner(again, R.id.spProfiles).getSelectedItem()).getId());
        assertTrue(((CheckBox) again.findViewById(R.id.cbKeepHistory)).isChecked());
        assertEquals("50", spinner(again, R.id.spSizeHistory).getSelectedItem().toString());
        assertEquals(22, spinner(again, R.id.spActiveFrom).getSelectedItemPosition());
        assertEquals(6, spinner(again, R.id.spActiveTo).getSelectedItemPosition());
    }

    @Test
    public void aNewIntentForANewCatchShowsItEmptyAndLeavesTheStoredOneAsItWas() {
        // A stored catch with keywords, which the empty new form must not overwrite.
        int id = Fixtures.catchRow("", "meeting", "spam", 1, 0, 0, 0);
        ActivityController<CatchesActivity> editor = open(id);
        // Reusing the open editor for id 0 must clear the form rather than keep the previous
        // catch's fields.
        editor.newIntent(new Intent(app, CatchesActivity.class).putExtra("id_catch", 0));
        assertEquals("", ((EditText) editor.get().findViewById(R.id.edKeywords)).getText().toString());
        assertEquals("", ((EditText) editor.get().findViewById(R.id.edStopwords)).getText().toString());
        // A catch that is not stored yet has no delete button.
        assertEquals(android.view.View.GONE, editor.get().findViewById(R.id.btnCatchDelete).getVisibility());
        editor.pause();
        // Still exactly one row: the empty new catch was not saved, and the stored one was not
        // removed.
        assertEquals(1, Fixtures.count("SELECT count(*) FROM catches"));
    }

    @Test
    public void deleteRemovesTheCatch() {
        int id = Fixtures.catchRow("", "meeting", "", 1, 0, 0, 0);
        ActivityController<CatchesActivity> editor = open(id);
        editor.get().findViewById(R.id.btnCatchDelete).performClick();
        assertTrue(editor.get().isFinishing());
        editor.pause();
        // The row stays gone; the pause after the delete does not write it back.
        assertEquals(0, Fixtures.count("SELECT count(*) FROM catches"));
    }

    @Test
    public void theNewProfileEntryOpensTheProfileEditorAndSelectsTheProfileItReturns() {
        ActivityController<CatchesActivity> editor = open(0);
        ((EditText) editor.get().findViewById(R.id.edKeywords)).setText("meeting");
        // Position 0 of spProfiles is the new-profile entry. Choosing it starts ProfilesActivity
        // for a result instead of selecting a profile.
        select(editor.get(), R.id.spProfiles, 0);
        ShadowActivity.IntentForResult started = shadowOf(editor.get()).getNextStartedActivityForResult();
        assertEquals(ProfilesActivity.class.getName(), started.intent.getComponent().getClassName());
        // The suggested profile name is the chosen app's label, here Any application because no
        // app was picked.
        assertEquals("Any application", started.intent.getStringExtra("newname"));

        // Follows the real round trip: the editor pauses while the profile editor runs, the
        // profile exists before the result arrives, and the editor then resumes.
        editor.pause();
        int created = Fixtures.profile("Created", 0, "");
        shadowOf(editor.get()).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("id_profile", created));
        editor.resume();
        idle();
        assertEquals(created, ((SoundProfile) spinner(editor.get(), R.id.spProfiles).getSelectedItem()).getId());
        editor.pause();
        // The catch saved on the final pause points to the returned profile.
        assertEquals(1, Fixtures.count("SELECT count(*) FROM catches WHERE id_profile = " + created));
    }

    @Test
    public void anEmptyCatchWarnsOkStaysAndDontSaveLeavesWithoutSaving() {
        ActivityController<CatchesActivity> editor = open(0);
        // Back on a catch with no keywords shows a warning dialog instead of closing.
        editor.get().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.CatchActivity_warning), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button keeps the editor open so the user can keep editing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(editor.get().isFinishing());

        editor.get().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(editor.get().isFinishing());
        editor.pause();
        assertEquals(0, Fixtures.count("SELECT count(*) FROM catches"));
    }

    @Test
    public void historyOpensFromTheEditorAndTheMainScreenAndListsNewestFirst() {
        // keep_history 10 turns history on for this catch.
        int id = Fixtures.catchRow("com.chat", "", "", 1, 10, 0, 0);
        for (int t = 1; t <= 2; t++) {
            Fixtures.exec("INSERT INTO history (id_catch, n_package, n_head, n_text, n_datetime) VALUES (?, 'com.chat', ?, 'text', ?)", id, "head" + t, t);
        }
        // A row belonging to another catch id, which the history list must leave out.
        Fixtures.exec("INSERT INTO history (id_catch, n_head, n_datetime) VALUES (?, 'other', 3)", id + 1);
        ActivityController<CatchesActivity> editor = open(id);
        editor.get().findViewById(R.id.btnHistory).performClick();
        // The started intent is kept and used below to open HistoryActivity itself.
        Intent history = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());

        main.resume();
        ListView catches = main.get().findViewById(R.id.lvCatches);
        // The expand icon on a main-screen row also opens the history, passing that catch's id.
        catches.getAdapter().getView(0, null, catches).findViewById(R.id.ivExpand).performClick();
        assertEquals(id, shadowOf(app).getNextStartedActivity().getIntExtra("id_catch", 0));

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, history).setup().get();
        ListView list = activity.findViewById(R.id.lvHistory);
        // Only this catch's two rows are listed, and the one with n_datetime 2 comes first, so the
        // newest is on top.
        assertEquals(2, list.getAdapter().getCount());
        TextView head = list.getAdapter().getView(0, null, list).findViewById(R.id.tvHistoryHead);
        assertEquals("head2", head.getText().toString());
        assertEquals("com.chat", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvHistoryApp)).getText().toString());
    }
}
