/*
 * Drives the main screen under Robolectric, starting it from the package's launch intent so the
 * launcher entry is checked as well. setUp seeds one sound profile and one catch that uses it,
 * keeping both ids for the editor extras. Tests read the list rows by building them straight from
 * each adapter. They cover what the lists show and which permissions are asked for, saving a
 * catch's switch on pause and reloading on resume, the ids passed to the editors, the service
 * preference, and the default-sound picker whose sound the service then plays.
 */
package antx.tools.catchnotification;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, opened as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private int profile;
    private int catchId;

    @Before
    public void setUp() {
        Fixtures.reset();
        app = RuntimeEnvironment.getApplication();
        // The returned id is what tapping the profile row is expected to send as "id_profile".
        profile = Fixtures.profile("Loud", 1, "");
        // The returned id is what tapping the catch row is expected to send as "id_catch".
        catchId = Fixtures.catchRow("", "meeting", "", profile, 10, 0, 0);
    }

    private ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry points anywhere but MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * Asks the adapter for a fresh view with no recycled view, so checks do not depend on the
     * ListView having laid out its children.
     */
    private View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listsTheCatchesAndProfilesOfTheDatabaseAndAsksForStorage() {
        MainActivity main = launch().get();
        // After setup the activity is expected to be registered on the application's mainActivity
        // field.
        assertSame(main, ((MyApplication) app).mainActivity);

        ListView catches = main.findViewById(R.id.lvCatches);
        assertEquals(1, catches.getAdapter().getCount());
        View row = row(catches, 0);
        assertEquals("meeting", ((TextView) row.findViewById(R.id.tvCatchKeywords)).getText().toString());
        assertEquals("Loud", ((TextView) row.findViewById(R.id.tvCatchSoundProfile)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivExpand).getVisibility());

        ListView profiles = main.findViewById(R.id.lvProfiles);
        // Two rows: the built-in "Default sound profile" at position 0 and the seeded profile at
        // position 1.
        assertEquals(2, profiles.getAdapter().getCount());
        assertEquals("Default sound profile", ((TextView) row(profiles, 0).findViewById(R.id.tvAdapterProfileName)).getText().toString());
        // The request holds the two entries of INITIAL_PERMS_RW followed by READ_PHONE_STATE, in
        // that order.
        assertArrayEquals(new String[]{MainActivity.INITIAL_PERMS_RW[0], MainActivity.INITIAL_PERMS_RW[1], android.Manifest.permission.READ_PHONE_STATE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aCatchSwitchIsSavedAndTheListReloads() {
        ActivityController<MainActivity> controller = launch();
        ListView catches = controller.get().findViewById(R.id.lvCatches);
        ((SwitchCompat) row(catches, 0).findViewById(R.id.swCatchEnable)).setChecked(false);
        // The unchecked switch is looked up in the database only after pause.
        controller.pause();
        // Here count reads the single enable value of the catch, expected 0 after unchecking.
        assertEquals(0, Fixtures.count("SELECT enable FROM catches WHERE id_catch = " + catchId));

        // A catch added while the screen is paused is expected to show after resume, so the list
        // must be reloaded on resume.
        Fixtures.catchRow("com.chat", "", "", 1, 0, 0, 0);
        controller.resume();
        assertEquals(2, catches.getAdapter().getCount());
    }

    @Test
    public void tapsOpenTheEditorsWithTheirIds() {
        MainActivity main = launch().get();
        ShadowActivity shadow = shadowOf(main);
        ListView catches = main.findViewById(R.id.lvCatches);
        catches.performItemClick(row(catches, 0), 0, 0);
        Intent editCatch = shadow.getNextStartedActivity();
        assertEquals(CatchesActivity.class.getName(), editCatch.getComponent().getClassName());
        assertEquals(catchId, editCatch.getIntExtra("id_catch", -1));

        main.findViewById(R.id.btnNewCatch).performClick();
        // The new-catch button sends 0 as the catch id.
        assertEquals(0, shadow.getNextStartedActivity().getIntExtra("id_catch", -1));

        ListView profiles = main.findViewById(R.id.lvProfiles);
        // Position 1, since position 0 holds the default profile.
        profiles.performItemClick(row(profiles, 1), 1, 1);
        Intent editProfile = shadow.getNextStartedActivity();
        assertEquals(ProfilesActivity.class.getName(), editProfile.getComponent().getClassName());
        assertEquals(profile, editProfile.getIntExtra("id_profile", -1));
    }

    @Test
    public void serviceSwitchAndListenerSettings() {
        MainActivity main = launch().get();
        ((SwitchCompat) main.findViewById(R.id.swService)).setChecked(true);
        // The switch writes 1 or 0 to the "Service" preference straight away, without waiting for
        // pause.
        assertEquals(1, MyApplication.getIntPref("Service"));
        ((SwitchCompat) main.findViewById(R.id.swService)).setChecked(false);
        assertEquals(0, MyApplication.getIntPref("Service"));

        View settings = main.findViewById(R.id.btnListenerSettings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        // The button opens the system's notification-listener settings by their action string.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void defaultSoundIsPickedStoredNamedAndPlayedByTheService() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        // A service instance is built because the play button is expected to sound through the
        // service's player.
        NCatchService service = Robolectric.buildService(NCatchService.class).create().get();
        File sound = Fixtures.write(new File(app.getFilesDir(), "ding.mp3"), new byte[]{1});

        main.findViewById(R.id.tvDefaultSound).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.fromFile(sound)));
        // The picked URI is stored as a string in the "default" preference.
        assertEquals(Uri.fromFile(sound).toString(), MyApplication.getStringPref("default"));

        main.findViewById(R.id.ibPlayDefault).performClick();
        // The activity's play button is checked against the mPlayer of the service instance built
        // above.
        Fixtures.assertSource(Uri.fromFile(sound).toString(), org.robolectric.util.ReflectionHelpers.getField(service, "mPlayer"));

        // The label names a media sound by its title, not by its row number.
        Robolectric.setupContentProvider(ProfilesActivityTest.DocumentsProvider.class, "media");
        // The provider registered under the media authority is set up to answer with the title
        // "Chime".
        ProfilesActivityTest.DocumentsProvider.path = "Chime";
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/42")));
        // The label is checked after a pause and resume, which refreshes it.
        controller.pause().resume();
        assertEquals("Chime", ((TextView) main.findViewById(R.id.tvDefaultSound)).getText().toString());

        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        // A result without a picked URI stores the literal string "NULL".
        assertEquals("NULL", MyApplication.getStringPref("default"));
    }
}
