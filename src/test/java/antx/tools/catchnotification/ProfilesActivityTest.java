package antx.tools.catchnotification;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.giphy.sdk.core.network.engine.LocalGifFolderSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile editor, with its melody sources, preview, check, delete and GIF background. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesActivityTest {

    /**
     * Robolectric's application, used as the context for intents, permission grants and string
     * lookups.
     */
    private Application app;

    @Before
    public void setUp() {
        // Runs before MainActivity is built, so the launch below happens after the reset.
        Fixtures.reset();
        app = RuntimeEnvironment.getApplication();
        // The main screen's next started activity, if any, is taken off the shadow's queue and
        // ignored.
        shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        System.clearProperty(LocalGifFolderSession.FOLDER_PROPERTY);
    }

    /**
     * The intent passed in is changed in place to target ProfilesActivity, and setup takes the
     * activity through create, start and resume.
     */
    private ActivityController<ProfilesActivity> open(Intent extras) {
        return Robolectric.buildActivity(ProfilesActivity.class, extras.setClass(app, ProfilesActivity.class)).setup();
    }

    private static void idle() {
        // Runs work that clicks and dialog buttons posted to the main looper, so it has finished
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Storage granted, the app starts again as it does then. */
    private void grantStorage() {
        // Grants are made on the application's shadow, so every activity built afterwards sees
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void aNewProfileIsSavedAndReturnedAndOpensAgainWithEveryField() {
        ProfilesActivity editor = open(new Intent().putExtra("newname", "Chat")).get();
        // The default name is "Profile for " followed by the "newname" extra.
        assertEquals("Profile for Chat", ((EditText) editor.findViewById(R.id.etProfileName)).getText().toString());
        ((RadioButton) editor.findViewById(R.id.rbAlert)).setChecked(true);
        ((CheckBox) editor.findViewById(R.id.cbVibration)).setChecked(false);
        ((CheckBox) editor.findViewById(R.id.cbSysvol)).setChecked(false);
        ((CheckBox) editor.findViewById(R.id.cbIgnoreSilence)).setChecked(true);
        ((SeekBar) editor.findViewById(R.id.sbVolume)).setProgress(3);
        ((android.widget.Spinner) editor.findViewById(R.id.spStopsec)).setSelection(2);
        // Lets work posted by the changes above run before the radio click and the back press.
        idle();
        editor.findViewById(R.id.rbStopAfterPlay).performClick();
        // Back saves the profile and finishes with RESULT_OK and the new "id_profile" in the
        // result intent.
        editor.onBackPressed();

        ShadowActivity shadow = shadowOf(editor);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        int id = shadow.getResultIntent().getIntExtra("id_profile", 0);
        // Id 1 is the profile that catches fall back to (see the delete test), so a newly saved
        // row has a higher id.
        assertTrue(id > 1);
        // The widgets map to columns: rbAlert gives type 1, progress 3 gives volumeLevel 3,
        // spinner position 2 gives stopsec 5, and the stop-after-play radio gives stopafterplay 1.
        assertEquals(1, Fixtures.count("SELECT count(*) FROM profiles WHERE id_profile = " + id
                + " AND name = 'Profile for Chat' AND type = 1 AND vibration = 0 AND sysvol = 0 AND volumeLevel = 3 AND stopsec = 5 AND stopafterplay = 1"));

        // Opening by "id_profile" loads the saved row back into each widget.
        ProfilesActivity again = open(new Intent().putExtra("id_profile", id)).get();
        assertEquals("Profile for Chat", ((EditText) again.findViewById(R.id.etProfileName)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.rbAlert)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.cbVibration)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cbIgnoreSilence)).isChecked());
        assertEquals(3, ((SeekBar) again.findViewById(R.id.sbVolume)).getProgress());
        assertEquals(2, ((android.widget.Spinner) again.findViewById(R.id.spStopsec)).getSelectedItemPosition());
        assertTrue(((RadioButton) again.findViewById(R.id.rbStopAfterPlay)).isChecked());
        // A profile that already exists shows the delete button.
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnProfileDelete).getVisibility());
    }

    @Test
    public void withoutStorageTheExplanationAsksForThePermission() {
        // No storage grant here, so a click on the sound field shows an explanation dialog instead
        // of the source chooser.
        ProfilesActivity editor = open(new Intent()).get();
        editor.findViewById(R.id.etSoundFileName).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(MainActivity.INITIAL_PERMS_RW, shadowOf(editor).getLastRequestedPermission().requestedPermissions);
        // 1337 is the request code for storage asked for from the melody field; the GIF button
        // uses 1340.
        assertEquals(1337, shadowOf(editor).getLastRequestedPermission().requestCode);
    }

    @Test
    public void melodyFromTheRingtonePickerAndFromTheSoundGallery() throws Exception {
        // With storage granted, the chooser dialog appears: its neutral button opens the ringtone
        // picker and its positive button opens the sound gallery.
        grantStorage();
        ProfilesActivity editor = open(new Intent()).get();
        editor.findViewById(R.id.etSoundFileName).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // receiveResult hands the picked Uri to onActivityResult; the field shows the Uri's last
        // path segment.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("file:///system/media/bell.ogg")));
        assertEquals("bell.ogg", ((EditText) editor.findViewById(R.id.etSoundFileName)).getText().toString());

        // The sound is put in the app's folder on external storage, so the profile can refer to a
        // real file.
        File sound = Fixtures.write(new File(Environment.getExternalStorageDirectory(), "NotificationCatchApp/bird.mp3"), new byte[]{1});
        editor.findViewById(R.id.etSoundFileName).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        // A document picker answers with a content Uri; MediaStore's DATA column names its file.
        Robolectric.setupContentProvider(DocumentsProvider.class, "docs");
        // Set after registration; query reads it on each call.
        DocumentsProvider.path = sound.getPath();
        // The gallery answers with a "uri" string extra rather than intent data.
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("uri", "content://docs/bird"));
        assertEquals("bird.mp3", ((EditText) editor.findViewById(R.id.etSoundFileName)).getText().toString());

        // A file Uri to a missing file raises a toast and leaves the melody as it was, as the
        // check after the back press confirms.
        shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("uri", "file:///sdcard/none.mp3"));
        assertEquals(app.getString(R.string.ProfileActivity_filenotfound), ShadowToast.getTextOfLatestToast());
        editor.onBackPressed();
        // The stored melodyUri is the file Uri of the resolved path, not the content Uri the
        // gallery returned.
        assertEquals(1, Fixtures.count("SELECT count(*) FROM profiles WHERE melody = 'bird.mp3' AND melodyUri = '" + Uri.fromFile(sound) + "'"));
    }

    @Test
    public void previewPlaysAndPauses() {
        ProfilesActivity editor = open(new Intent()).get();
        editor.findViewById(R.id.ibPlayPause).performClick();
        // Reaches the activity's private player by field name, so renaming mPlayer breaks this
        // test.
        MediaPlayer player = ReflectionHelpers.getField(editor, "mPlayer");
        assertTrue(player.isPlaying());
        editor.findViewById(R.id.ibPlayPause).performClick();
        assertFalse(player.isPlaying());
    }

    @Test
    public void checkOpensTheAlertInCheckingModeAndDeleteMovesCatchesToTheDefaultProfile() {
        // Fixtures.profile returns the new profile's id, and catchRow ties a catch to it.
        int id = Fixtures.profile("Alert", 1, "file:///sdcard/alarm.mp3");
        int catchId = Fixtures.catchRow("com.chat", "", "", id, 0, 0, 0);
        ProfilesActivity editor = open(new Intent().putExtra("id_profile", id)).get();
        editor.findViewById(R.id.btnProfileCheck).performClick();
        // Check starts AlertActivity with "checking" set and the profile's melody Uri as the
        // "melody" extra.
        Intent alert = shadowOf(editor).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        assertTrue(alert.getBooleanExtra("checking", false));
        assertEquals("file:///sdcard/alarm.mp3", alert.getStringExtra("melody"));

        editor.findViewById(R.id.btnProfileDelete).performClick();
        // Delete finishes the editor straight away.
        assertTrue(editor.isFinishing());
        assertEquals(0, Fixtures.count("SELECT count(*) FROM profiles WHERE id_profile = " + id));
        // The query selects the id_profile value itself, so the result 1 means the catch now
        // points at profile 1.
        assertEquals(1, Fixtures.count("SELECT id_profile FROM catches WHERE id_catch = " + catchId));
    }

    @Test
    public void aGifChosenInTheGalleryAfterALateStorageGrantIsDownloadedShownAndNoneClearsIt() throws Exception {
        // One .gif in the folder gives exactly one item in the gallery, with id and slug
        // "happy-cat".
        File giphy = new File(app.getCacheDir(), "giphy");
        Fixtures.write(new File(giphy, "happy-cat.gif"), Fixtures.GIF);
        System.setProperty(LocalGifFolderSession.FOLDER_PROPERTY, giphy.getPath());
        ActivityController<ProfilesActivity> controller = open(new Intent());
        ProfilesActivity editor = controller.get();
        ((RadioButton) editor.findViewById(R.id.rbAlert)).setChecked(true);
        editor.findViewById(R.id.buttonGif).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The GIF button asks for storage with request code 1340.
        assertEquals(1340, shadowOf(editor).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(MainActivity.INITIAL_PERMS_RW);
        // Robolectric does not deliver permission answers itself, so the callback is called
        // directly; 0 is PERMISSION_GRANTED for each permission.
        editor.onRequestPermissionsResult(1340, MainActivity.INITIAL_PERMS_RW, new int[]{0, 0});
        Fixtures.settle();

        // The gallery is a fragment tagged "GifGallery" whose root view is the RecyclerView.
        RecyclerView gifs = (RecyclerView) editor.getSupportFragmentManager().findFragmentByTag("GifGallery").getView();
        assertEquals(1, gifs.getAdapter().getItemCount());
        View cell = gifs.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(cell.getWidth() > 100);
        assertNotNull(((android.widget.ImageView) cell).getDrawable());
        // Choosing the cell saves the GIF as NotificationCatchApp/happy-cat.gif and turns on the
        // GIF background.
        cell.performClick();
        Fixtures.settle();

        assertTrue(new File(Environment.getExternalStorageDirectory(), "NotificationCatchApp/happy-cat.gif").exists());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.gifView).getVisibility());
        assertTrue(((RadioButton) editor.findViewById(R.id.rbBackImageGif)).isChecked());
        // Pausing saves the profile; backimg keeps the slug without ".gif".
        controller.pause();
        assertEquals(1, Fixtures.count("SELECT count(*) FROM profiles WHERE backimg = 'happy-cat'"));

        ((RadioButton) editor.findViewById(R.id.rbBackImageNone)).setChecked(true);
        assertEquals(View.GONE, editor.findViewById(R.id.gifView).getVisibility());
        // Resumes first so that the following pause saves the profile again, now with no
        // background.
        controller.resume().pause();
        assertEquals(0, Fixtures.count("SELECT count(*) FROM profiles WHERE backimg = 'happy-cat'"));
    }

    @Test
    public void turningThePhoneWithTheGifGalleryOpenClosesIt() throws Exception {
        grantStorage();
        ActivityController<ProfilesActivity> controller = open(new Intent());
        controller.get().findViewById(R.id.buttonGif).performClick();
        Fixtures.settle();
        // Recreating the activity, as a rotation does, must not restore the gallery fragment.
        controller.recreate();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("GifGallery"));
    }

    /** A document or media provider that knows one file: each column asked for holds path. */
    public static class DocumentsProvider extends ContentProvider {
        /**
         * Static so the test can set it before a query arrives; every instance answers with the
         * same path.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Every requested column, the DATA column among them, holds path, and there is exactly
            // one row.
            cursor.addRow(java.util.Collections.nCopies(projection.length, path));
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // A fixed MIME type, whatever Uri is asked about.
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
