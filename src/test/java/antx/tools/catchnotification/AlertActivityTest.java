/*
 * Robolectric tests that start AlertActivity with an Intent built by alert(), then check its
 * views, its MediaPlayer, the vibrator, the stream volumes and when it finishes. setUp resets the
 * statics held in MyApplication and other classes through Fixtures, because their values carry
 * over from one test to the next. The player is read by reflection from the private field mPlayer.
 * The timer tests wait with real Thread.sleep calls measured against the stopsec extra.
 */
package antx.tools.catchnotification;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.PurchaseRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen alert, opened with the extras the service and the profile check give it. */
@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {

    private Context app;

    @Before
    public void setUp() {
        Fixtures.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Base extras for every test: backimg names a GIF under NotificationCatchApp on external
     * storage, and "" means no image. Tests override single extras with putExtra, which replaces
     * the earlier value for the same key.
     */
    private Intent alert(String backimg) {
        return new Intent(app, AlertActivity.class).putExtra("package", "com.chat").putExtra("title", "Anna: hello")
                .putExtra("melody", "file:///sdcard/alarm.mp3").putExtra("vibration", true).putExtra("volumeLevel", 7)
                .putExtra("stopsec", 1).putExtra("backimg", backimg);
    }

    private MediaPlayer player(AlertActivity activity) {
        // Reads the private mPlayer field by name, so renaming that field in AlertActivity breaks
        // these tests.
        return ReflectionHelpers.getField(activity, "mPlayer");
    }

    @Test
    public void showsTitleIconBellAndPlaysLoopingMelodyWithVibrationUntilTheTimer() throws Exception {
        // stopsec 2 replaces the base 1, which leaves time for the checks below before the timer
        // closes the alert.
        AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, alert("").putExtra("stopsec", 2)).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals("Anna: hello", ((TextView) activity.findViewById(R.id.tvAlertNoteText)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivBell).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivGif).getVisibility());
        Fixtures.assertSource("file:///sdcard/alarm.mp3", player(activity));
        assertTrue(player(activity).isLooping());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(MyApplication.alertActivityVisible);
        // Lets background work finish before the icon is checked; this takes about 1 s.
        Fixtures.settle();
        assertNotNull(((ImageView) activity.findViewById(R.id.ivAlertNoteIcon)).getDrawable());

        // settle() took about 1 s, and this sleep adds 1.5 s, about 2.5 s in all. That is past
        // stopsec 2, so the activity must be finishing.
        Thread.sleep(1500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aResumedAlertGetsItsWholeTimeAgain() throws Exception {
        ActivityController<AlertActivity> controller = Robolectric.buildActivity(AlertActivity.class, alert("").putExtra("stopsec", 2)).setup();
        // 1.2 s before the pause and 1.2 s after make 2.4 s, which exceeds stopsec 2. Staying open
        // therefore shows that resume restarts the full 2 s count rather than continuing the old
        // one.
        Thread.sleep(1200);
        controller.pause().resume();
        Thread.sleep(1200);
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void pauseStopsSoundAndVibrationAndRestoresVolumes() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Distinct starting levels 3 and 6 let the pause check prove that each stream gets back
        // its own value.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 6, 0);
        ActivityController<AlertActivity> controller = Robolectric.buildActivity(AlertActivity.class, alert("")).setup();
        // While the alert shows, the notification stream is held at 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        controller.pause();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertFalse(MyApplication.alertActivityVisible);
    }

    @Test
    public void stopAfterPlayClosesAtTheEndOfTheMelodyAndUnlockCloses() {
        AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, alert("").putExtra("stopafterplay", true)).setup().get();
        assertFalse(player(activity).isLooping());
        // Simulates the melody reaching its end; with stopafterplay set, that closes the alert.
        shadowOf(player(activity)).invokeCompletionListener();
        assertTrue(activity.isFinishing());

        // With the checking extra, the second unlock button closes the alert.
        AlertActivity checking = Robolectric.buildActivity(AlertActivity.class, alert("").putExtra("checking", true)).setup().get();
        checking.findViewById(R.id.btnUnlockSecond).performClick();
        assertTrue(checking.isFinishing());
    }

    @Test
    public void bannersFollowTheLicence() {
        AlertActivity unpaid = Robolectric.buildActivity(AlertActivity.class, alert("")).setup().get();
        assertEquals(View.GONE, unpaid.findViewById(R.id.llAlertSubscribe).getVisibility());
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.llAlertDonate).getVisibility());

        // With a Russian locale the subscribe banner shows as well; setUp sets the locale back to
        // US for the next test.
        Locale.setDefault(new Locale("ru"));
        AlertActivity russian = Robolectric.buildActivity(AlertActivity.class, alert("")).setup().get();
        assertEquals(View.VISIBLE, russian.findViewById(R.id.llAlertSubscribe).getVisibility());
        assertEquals(View.VISIBLE, russian.findViewById(R.id.llAlertDonate).getVisibility());

        // Marks the full version as bought; with it, both banners are hidden.
        PurchaseRecord.setPurchasedForTest(MyApplication.FULL_VERSION_SKU, true);
        AlertActivity full = Robolectric.buildActivity(AlertActivity.class, alert("")).setup().get();
        assertEquals(View.GONE, full.findViewById(R.id.llAlertSubscribe).getVisibility());
        assertEquals(View.GONE, full.findViewById(R.id.llAlertDonate).getVisibility());
    }

    @Test
    public void backgroundGifIsShownAndAMissingOneFallsBackToTheBell() throws Exception {
        // Writes cat.gif into the folder the alert reads backgrounds from; the backimg extra
        // carries only the name, without .gif.
        Fixtures.write(new File(Environment.getExternalStorageDirectory(), "NotificationCatchApp/cat.gif"), Fixtures.GIF);
        AlertActivity withGif = Robolectric.buildActivity(AlertActivity.class, alert("cat")).setup().get();
        assertEquals(View.VISIBLE, withGif.findViewById(R.id.ivGif).getVisibility());
        assertNotNull(((ImageView) withGif.findViewById(R.id.ivGif)).getDrawable());
        assertEquals(View.GONE, withGif.findViewById(R.id.ivBell).getVisibility());

        // No dog.gif exists, so the alert shows the bell instead of an image.
        AlertActivity missing = Robolectric.buildActivity(AlertActivity.class, alert("dog")).setup().get();
        assertEquals(View.GONE, missing.findViewById(R.id.ivGif).getVisibility());
        assertEquals(View.VISIBLE, missing.findViewById(R.id.ivBell).getVisibility());
    }

    @Test
    public void aNewAlertWhileShownTakesTheNewTitle() {
        ActivityController<AlertActivity> controller = Robolectric.buildActivity(AlertActivity.class, alert("")).setup();
        // Delivers a second alert to the running activity, as when another notification arrives
        // while it is shown.
        controller.newIntent(alert("").putExtra("title", "Boss: urgent"));
        assertEquals("Boss: urgent", ((TextView) controller.get().findViewById(R.id.tvAlertNoteText)).getText().toString());
    }
}
