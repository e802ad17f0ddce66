/*
 * Tests the notification listener under Robolectric on catches and profiles stored in the app's
 * database. setUp turns the "Service" preference on, puts the keyguard in restricted-input mode,
 * creates the service and connects it, and seeds two profiles with sound URIs. Each test adds
 * catch rows and posts notifications built by Fixtures.sbn. caught() counts a notification as
 * matched when the service's mPlayer exists and is playing afterwards; the alert profile is
 * checked through the full-screen notification it posts instead. The tests cover volumes,
 * keywords, stop words, active hours, paid limits, history trimming, phone calls and the default
 * sound.
 */
package antx.tools.catchnotification;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.android.billingclient.api.PurchaseRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Catching: the listener as the host creates it, on catches and profiles in the app's database. */
@RunWith(RobolectricTestRunner.class)
public class NCatchServiceTest {

    private Context app;
    private NCatchService service;
    private int melody;
    private int alert;

    @Before
    public void setUp() {
        Fixtures.reset();
        app = RuntimeEnvironment.getApplication();
        // Set before the service is created, so catching is on from the first notification.
        MyApplication.setPref("Service", 1);
        // The phone is locked: the service then sets the volume and vibrates.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        service = Robolectric.buildService(NCatchService.class).create().get();
        // Called by hand, since building the service does not connect it as a listener.
        service.onListenerConnected();
        melody = Fixtures.profile("Melody", 0, "file:///sdcard/tune.mp3");
        alert = Fixtures.profile("Alert", 1, "file:///sdcard/alarm.mp3");
    }

    /**
     * Reads the private player; the tests expect it to be null when nothing has played or once
     * playback has completed.
     */
    private MediaPlayer player() {
        return ReflectionHelpers.getField(service, "mPlayer");
    }

    /**
     * True only if this post left a player that is still playing, so a player from an earlier post
     * that has been stopped does not count.
     */
    private boolean caught(String pkg, String title, String text) {
        service.onNotificationPosted(Fixtures.sbn(pkg, title, text));
        MediaPlayer player = player();
        return player != null && player.isPlaying();
    }

    @Test
    public void melodyProfilePlaysAndVibratesAndRestoresVolumes() {
        // A catch on the package alone, with no keywords, stop words or hours.
        Fixtures.catchRow("com.chat", "", "", melody, 0, 0, 0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);

        assertTrue(caught("com.chat", "Anna", "hello"));
        Fixtures.assertSource("file:///sdcard/tune.mp3", player());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The music volume from before playback, 4, is saved as "volumeInit", and the notification
        // stream is silenced while the melody plays.
        assertEquals(4, MyApplication.getIntPref("volumeInit"));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        // Completion puts back both volumes, resets "volumeInit" to -1 and drops the player.
        shadowOf(player()).invokeCompletionListener();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(-1, MyApplication.getIntPref("volumeInit"));
        assertNull(player());
    }

    @Test
    public void aSecondAlarmOverARunningOneRestoresTheVolumesFromBeforeTheFirst() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // The second call starts while the first has already changed the volumes; these must not
        // be saved as the originals, or completion would restore the wrong levels.
        service.playDefaultSound(true);
        service.playDefaultSound(true);

        shadowOf(player()).invokeCompletionListener();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void alertProfilePostsFullScreenNotificationWhoseOkCancelsIt() throws Exception {
        Fixtures.catchRow("com.mail", "", "", alert, 0, 0, 0);
        service.onNotificationPosted(Fixtures.sbn("com.mail", "Boss", "urgent"));

        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The alert profile is expected to post a notification under NOTICE_ID on its own channel,
        // creating the channel first.
        Notification n = nm.getNotification(NCatchService.NOTICE_ID);
        assertNotNull(n);
        assertEquals("NCatchService_channel", n.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("NCatchService_channel"));
        Intent alertIntent = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(AlertActivity.class.getName(), alertIntent.getComponent().getClassName());
        // The title extra is the notification title followed by one space.
        assertEquals("Boss ", alertIntent.getStringExtra("title"));
        // The alert carries the profile's sound URI as "melody".
        assertEquals("file:///sdcard/alarm.mp3", alertIntent.getStringExtra("melody"));
        assertTrue(MyApplication.alertActivityVisible);

        // The first action is OK; delivering its intent to ButtonReceiver cancels the
        // notification.
        Intent ok = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        new ButtonReceiver().onReceive(app, ok);
        assertNull(nm.getNotification(NCatchService.NOTICE_ID));

        // Answered with OK, the alert no longer holds back melodies.
        PurchaseRecord.setPurchasedForTest(MyApplication.FULL_VERSION_SKU, true);
        Fixtures.catchRow("com.bank", "", "", melody, 0, 0, 0);
        assertTrue(caught("com.bank", "Invoice 1047", "due today"));
    }

    @Test
    public void nothingIsCaughtWhileCatchingIsOffOrForOngoingNotifications() {
        Fixtures.catchRow("com.chat", "", "", melody, 0, 0, 0);
        StatusBarNotification ongoing = Fixtures.sbn("com.chat", "Call", "in progress");
        // The ongoing flag alone is what keeps this otherwise matching post from being caught.
        ongoing.getNotification().flags |= Notification.FLAG_ONGOING_EVENT;
        service.onNotificationPosted(ongoing);
        assertNull(player());

        // With the preference at 0, a post that matched before is no longer caught.
        MyApplication.setPref("Service", 0);
        assertFalse(caught("com.chat", "Anna", "hello"));
    }

    @Test
    public void keywordsMatchInsideWordsPhrasesAsWholeWordsAndAllMustMatch() {
        // Title and text are searched together. "Meeting"/"recall media" fails because "meet"
        // matches inside "Meeting" but "call me" is not found as whole words; "Meeting"/"nothing"
        // lacks the phrase; "MEETING today"/"please call me back" has both, whatever the case.
        Fixtures.catchRow("", "meet \"call me\"", "", melody, 0, 0, 0);
        assertFalse(caught("com.any", "Meeting", "recall media"));
        assertFalse(caught("com.any", "Meeting", "nothing"));
        assertTrue(caught("com.any", "MEETING today", "please call me back"));
    }

    @Test
    public void keywordsEscapeRegexCharactersAndAnUnclosedQuoteSplitsIntoWords() {
        // The dot is literal, so "axb" misses "a.b"; the words of the unclosed quote are matched
        // separately, in any order, as "y and \"x" shows.
        Fixtures.catchRow("", "a.b \"x y", "", melody, 0, 0, 0);
        assertFalse(caught("com.any", "axb", "\"x y"));
        assertTrue(caught("com.any", "a.b", "y and \"x"));
    }

    @Test
    public void stopWordsVetoPackageAndKeywordCatches() {
        // The stop word "spam" vetoes the package catch even in capitals.
        Fixtures.catchRow("com.chat", "", "spam", melody, 0, 0, 0);
        PurchaseRecord.setPurchasedForTest(MyApplication.FULL_VERSION_SKU, true);
        // The purchase makes the second row count; its quoted stop word "ad" vetoes "an ad here"
        // as a whole word but not "adding".
        Fixtures.catchRow("", "order", "\"ad\"", melody, 0, 0, 0);
        assertFalse(caught("com.chat", "SPAM offer", "buy"));
        assertFalse(caught("com.shop", "Your order", "an ad here"));
        assertTrue(caught("com.shop", "Your order", "shipped, adding notes"));
    }

    @Test
    public void activeHoursIncludingWindowsAcrossMidnight() {
        // For hour 10, the window 11 to 10 crosses midnight and leaves out only hour 10, so
        // nothing is caught; the window 12 to 11 includes hour 10, so the update makes the post
        // match.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int closed = Fixtures.catchRow("com.chat", "", "", melody, 0, (h + 1) % 24, h);
        assertFalse(caught("com.chat", "Anna", "hello"));

        Fixtures.exec("UPDATE catches SET activefrom = ?, activeto = ? WHERE id_catch = ?", (h + 2) % 24, (h + 1) % 24, closed);
        assertTrue(caught("com.chat", "Anna", "hello"));
    }

    @Test
    public void unpaidChecksOnlyTheFirstCatchUnlessFullVersionOrRussian() {
        // Unpaid, only the first catch row is checked, so the second package is not caught.
        Fixtures.catchRow("com.first", "", "", melody, 0, 0, 0);
        Fixtures.catchRow("com.second", "", "", melody, 0, 0, 0);
        assertFalse(caught("com.second", "Anna", "hello"));

        // A Russian default locale lifts the limit without a purchase.
        Locale.setDefault(new Locale("ru", "RU"));
        assertTrue(caught("com.second", "Anna", "hello"));
        // Stopped so that the next caught() checks a new playback.
        player().stop();

        Locale.setDefault(Locale.US);
        PurchaseRecord.setPurchasedForTest(MyApplication.FULL_VERSION_SKU, true);
        // Back in a US locale, the full-version purchase lifts the limit as well.
        assertTrue(caught("com.second", "Anna", "hello"));
    }

    @Test
    public void historyIsKeptAndTrimmedOldestFirst() {
        // The fifth argument, 2, is the history limit the test expects kept; the two old rows
        // carry times 1 and 2.
        int id = Fixtures.catchRow("com.chat", "", "", melody, 2, 0, 0);
        for (int t = 1; t <= 2; t++) {
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put("id_catch", id);
            cv.put("n_head", "old" + t);
            cv.put("n_datetime", t);
            Fixtures.insert("history", cv);
        }
        service.onNotificationPosted(Fixtures.sbn("com.chat", "Anna", "hello"));
        // With the new entry stored, the oldest row, old1, is removed so that 2 rows remain.
        assertEquals(2, Fixtures.count("SELECT count(*) FROM history WHERE id_catch = " + id));
        assertEquals(0, Fixtures.count("SELECT count(*) FROM history WHERE n_head = 'old1'"));
        assertEquals(1, Fixtures.count("SELECT count(*) FROM history WHERE n_head = 'Anna' AND n_text = 'hello' AND n_package = 'com.chat'"));
    }

    @Test
    public void theStartAsksForTheCallStateAndACallInProgressGivesOnlyAShortVibration() {
        Fixtures.catchRow("com.mail", "", "", alert, 0, 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // The start asks for READ_PHONE_STATE as the third permission.
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[2]);
        shadowOf(main.getApplication()).grantPermissions(asked);
        // Zeros are PERMISSION_GRANTED, so the activity sees all three permissions granted.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, new int[]{0, 0, 0});
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Idling the main looper delivers both broadcasts before the listeners are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Every broadcast renews the one listener.
        Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)),
                "getListenersForFlags", ReflectionHelpers.ClassParameter.from(int.class, android.telephony.PhoneStateListener.LISTEN_CALL_STATE));
        // Two broadcasts still leave exactly one call-state listener.
        assertEquals(1, java.util.stream.StreamSupport.stream(listeners.spliterator(), false).count());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        // A ringing call is expected to set the application's PhoneState flag.
        assertTrue(MyApplication.PhoneState);

        service.onNotificationPosted(Fixtures.sbn("com.mail", "Boss", "urgent"));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NCatchService.NOTICE_ID));
        // During a call the alert posts no notification and only vibrates for 500 ms.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Going idle clears the flag again.
        assertFalse(MyApplication.PhoneState);
    }

    @Test
    public void defaultSoundPlaysOnRequestButNotForUnmatchedNotificationsFromApi26() throws Exception {
        java.io.File sound = Fixtures.write(new java.io.File(app.getFilesDir(), "ding.mp3"), new byte[]{1});
        // The "default" preference points at a real file, so a failure to play cannot come from a
        // missing sound.
        MyApplication.setPref("default", "file://" + sound.getPath());
        Notification n = Fixtures.sbn("com.other", "x", "y").getNotification();
        n.defaults = Notification.DEFAULT_SOUND;
        // A post from a package with no catch, asking for the default sound, starts no player.
        service.onNotificationPosted(new StatusBarNotification("com.other", "com.other", 1, null, 0, 0, n, android.os.Process.myUserHandle(), null, 0));
        assertNull(player());

        service.playDefaultSound(true);
        // An explicit request plays the sound stored in the "default" preference.
        Fixtures.assertSource("file://" + sound.getPath(), player());

        // So a listener started with a default sound leaves the system's sound on.
        Robolectric.buildService(NCatchService.class).create();
        // After a new service instance is created, the notification stream is expected not to be
        // muted.
        assertFalse(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_NOTIFICATION));
    }
}
