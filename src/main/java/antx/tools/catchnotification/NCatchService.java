/*
 * Listens for posted notifications and, for each enabled catch rule stored in SQLite, matches the
 * notification's package, keywords and stop words, then raises an alarm with the rule's sound
 * profile and can record the notification in a history table. onNotificationPosted drives the
 * flow: it extracts text through getText, reads catches joined with profiles, filters them by
 * active hours, builds regex patterns with splitPhrase and calls alarmActivityStart once per
 * matching catch. Depending on profile type and Android version, an alarm launches AlertActivity,
 * posts a full-screen notification on its own channel, or plays a sound here with MediaPlayer
 * while raising the media stream and muting the notification stream. Original volumes are kept in
 * application preferences, with -1 meaning none saved, and are written back when playback
 * completes or when an activity alarm takes over. When no catch matches, a default melody from
 * preferences can play instead.
 */
package antx.tools.catchnotification;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NCatchService extends NotificationListenerService {

    private static final String TAG = "NCatchService";

    /**
     * Read once when the class loads; the methods below check Build.VERSION.SDK_INT directly
     * instead.
     */
    private static final int VERSION_SDK_INT = Build.VERSION.SDK_INT;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private NLServiceReceiver nlservicereciver;
    private DbConn dbConn;
    /**
     * Reused for every catch row in onNotificationPosted; alarmActivityStart reads it right after
     * that row fills it in.
     */
    private SoundProfile soundProfile;
    private AudioManager audioManager;
    /**
     * True while an alarm has set the notification stream to 0, so the completion listener knows
     * to put it back.
     */
    private boolean volumeMuteNotification = false;
    private Vibrator vibrator;
    /**
     * At most one player at a time; null when nothing was created or after release, which the
     * alarm code checks before creating another.
     */
    private MediaPlayer mPlayer;
    /**
     * Posts the full-screen alert notification on Android 10 and later.
     */
    private NotificationManager nm;
    /**
     * Id of the channel that createNotificationChannel registers and the alert notification is
     * posted on.
     */
    private static final String CHANNEL_ID = "NCatchService_channel";

    // SDK version 19 = Android version 4.4x
    public static final int SDK_KITKAT = 19;
    // SDK version 21 = Android version 5.0
    public static final int SDK_LOLLIPOP = 21;
    // SDK version 24 = Android version 7.x
    public static final int SDK_NOUGAT = 24;
    // Constant for alertActivity;
    public static final int NOTICE_ID = 1000;

    /**
     * Plays an alarm sound in this service with a profile's melody. The media stream is raised to
     * its maximum while the player's own gain scales the sound to the profile level, the
     * notification stream is muted in normal ringer mode, and the saved volumes come back when
     * playback completes. ignoreSilence true means a forced restart: the running player is
     * replaced and volumes are adjusted even when the lock screen is down or music plays.
     */
    private void alarmActivityStart(@NonNull SoundProfile profile, boolean ignoreSilence) {
        Log.d(TAG, "alarmActivityStart: Starting playing sound ...");
        writeToFile("ALARMING ...");
        // While the alert activity is marked visible no sound starts here; the three-argument
        // overload sets this flag before launching the activity, so a type 1 alarm blocks plain
        // alarms until the flag is false again.
        if (MyApplication.alertActivityVisible) return;
        // Dispose MediaPlayer first
        if (mPlayer != null && ignoreSilence) {
            // Only a forced restart drops the old player so the check below builds a new one;
            // without it, a player that is still playing skips sound, vibration and the timer
            // alike.
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        // If player isn't playing - create and start it.
        if (mPlayer == null || !mPlayer.isPlaying()) {
            Log.d(TAG, "Playing sound file : " + profile.melody);
            writeToFile("Playing sound file : " + profile.melody);
            // Sound plays only in normal ringer mode unless the profile sets ignoreSilence, which
            // lets it play through silent and vibrate modes.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || profile.ignoreSilence) {
                try {
                    // A melody of "default" or an empty one uses the bundled beep; anything else
                    // is parsed as a URI, and an exception while creating the player falls back to
                    // the beep.
                    if (profile.melody.equals("default") || profile.melody.length() == 0) {
                        mPlayer = MediaPlayer.create(this, R.raw.default_beep);
                    } else {
                        mPlayer = MediaPlayer.create(this, Uri.parse(profile.melody));
                    }
                } catch (Exception ex) {
                    mPlayer = MediaPlayer.create(this, R.raw.default_beep);
                }
                // Save previous system volume.
                int volumeMax;
                // Current media and notification volumes go to preferences only when no saved
                // value exists (-1), so a second alarm during playback keeps the volumes from
                // before the first alarm rather than the raised or muted ones.
                int volumeInit = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (MyApplication.getIntPref("volumeInit") == -1) {
                    MyApplication.setPref("volumeInit", volumeInit);
                }
                int volumeNotification;
                volumeNotification = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                if (MyApplication.getIntPref("volumeNotification") == -1) {
                    MyApplication.setPref("volumeNotification", volumeNotification);
                }
                volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int volMaxNotif = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                // MediaPlayer.create returns null rather than throwing when the source can't be
                // prepared, so a null player also falls back to the beep.
                if (mPlayer == null) mPlayer = MediaPlayer.create(this, R.raw.default_beep);
                // Adjust the volume only when the phone is locked and no music plays, or on a forced restart
                if ((isPhoneInUse() || audioManager.isMusicActive()) && !ignoreSilence) {
                    Log.d(TAG, "Skipping volume adjustment");
                    writeToFile("Skipping volume adjustment");
                } else {
                    Log.d(TAG, "Max media volume: " + (volumeMax));
                    writeToFile("Max media volume: " + (volumeMax));
                    Log.d(TAG, "Initial media volume: " + volumeInit);
                    writeToFile("Initial media volume: " + volumeInit);
                    Log.d(TAG, "Max notification volume: " + volMaxNotif);
                    writeToFile("Max notification volume: " + volMaxNotif);
                    Log.d(TAG, "Notification volume: " + volumeNotification);
                    writeToFile("Notification volume: " + volumeNotification);
                    // Full blast
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMax, 0);
                    // gain scales the player on a logarithmic curve while the media stream sits at
                    // its maximum, so loudness follows the profile rather than the user's media
                    // volume.
                    float gain;
                    if (!profile.sysvol) {
                        Log.d(TAG, "User volume: " + profile.volumeLevel + " of 10");
                        writeToFile("User volume: " + profile.volumeLevel + " of 10");
                        // volumeLevel runs from 0 to 10: level 10 gives 1 - ln 1 / ln 11 = 1,
                        // level 5 gives 1 - ln 6 / ln 11 ≈ 0.25, and level 0 gives 0.
                        gain = (float) (1 - Math.log(11 - profile.volumeLevel) / Math.log(11));
                    } else {
                        volumeMax = Math.max(volumeMax, volMaxNotif);
                        // Capping at volumeMax - 1 keeps the log argument at 1 or more; with music
                        // max 15, notification max 7 and notification volume 5 the gain is 1 - ln
                        // 10 / ln 15 ≈ 0.15, while a volume of 15 caps to 14 and gives 1.
                        int volumeSet = (volumeNotification <= (volumeMax - 1)) ? volumeNotification : (volumeMax - 1);
                        Log.d(TAG, "Set volume: " + volumeSet + " of " + volumeMax);
                        writeToFile("Set volume: " + volumeSet + " of " + volumeMax);
                        gain = (float) (1 - Math.log(volumeMax - volumeSet) / Math.log(volumeMax));
                    }
                    mPlayer.setVolume(gain, gain);
                    Log.d(TAG, "Set media volume: " + (gain * 100) + "%");
                    writeToFile("Set media volume: " + (gain * 100) + "%");
                }
                // Plays once; a looping player would never reach the completion listener that
                // restores the volumes.
                mPlayer.setLooping(false);
                // In normal ringer mode mute the notification stream while playing
                volumeMuteNotification = false;
                // In normal mode the notification stream is set to 0 so other notification sounds
                // stay quiet during the alarm; the flag tells the completion listener to restore
                // it.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                    volumeMuteNotification = true;
                }
                mPlayer.start();
                // Set right after start; when playback ends it writes back the saved volumes,
                // resets both preferences to -1 so the next alarm saves fresh values, stops
                // vibration and releases the player.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // The saved originals are put back, not this alarm's own readings, which an
                        // earlier alarm may already have raised or muted.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MyApplication.getIntPref("volumeInit"), 0);
                        if (volumeMuteNotification) {
                            // A saved notification volume of 0 isn't written back, which leaves
                            // the stream at the 0 set above.
                            if (MyApplication.getIntPref("volumeNotification") > 0) {
                                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, MyApplication.getIntPref("volumeNotification"), 0);
                            }
                            volumeMuteNotification = false;
                        }
                        MyApplication.setPref("volumeInit", -1);
                        MyApplication.setPref("volumeNotification", -1);
                        stopVibrate();
                        try {
                            if (mPlayer != null) {
                                mPlayer.release();
                            }
                            mPlayer = null;
                        }finally {
                            mPlayer = null;
                        }
                    }
                });
            }
            // Vibrate
            if (!isPhoneInUse() && profile.vibration && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) {
                // Reached whether or not sound started above, but only when the lock screen is up
                // (isPhoneInUse false), the profile vibrates and the ringer is normal or vibrate;
                // the pulse lasts 500 ms.
                startVibrate(500);
            }
            // A new Timer per call runs one task 750 ms later that cancels whatever vibration is
            // still going.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {  //  создаем задание
                @Override
                public void run() {
                    Log.d(TAG, "Stop vibrate after 3 seconds");
                    stopVibrate();
                    // Its only task is done, so the timer's thread ends.
                    timer.cancel();
                }
            }, 750);
        }
    }

    /**
     * Starts an alarm for a matched notification. A profile id of -1 ends the call at once, and
     * with MyApplication.PhoneState true only a 500 ms vibration runs. A type 1 profile opens
     * AlertActivity with the profile's settings as extras; any other type plays the sound in this
     * service through the two-argument overload with ignoreSilence false.
     */
    private void alarmActivityStart(String packageName, String text, @NonNull SoundProfile profile) {
        Log.d(TAG, "alarmActivityStart: starting alarming.");
        Log.d(TAG, "alarmActivityStart: profile id = " + profile.getId());
        if (profile.getId()==-1) return;
        if (!MyApplication.PhoneState) {
            if (profile.type == 1) {
                Log.d(TAG,"alarmActivityStart: Alarm activity starting ...");
                // Sound already playing here is stopped, and its saved volumes written back and
                // reset to -1, before the activity takes over, because a stopped and released
                // player no longer reaches its completion listener.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                    stopVibrate();
                    if (MyApplication.getIntPref("volumeInit") != -1) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MyApplication.getIntPref("volumeInit"), 0);
                        MyApplication.setPref("volumeInit", -1);
                    }
                    if (MyApplication.getIntPref("volumeNotification") != -1) {
                        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, MyApplication.getIntPref("volumeNotification"), 0);
                        MyApplication.setPref("volumeNotification", -1);
                    }
                }
                Log.d(TAG, "Start Alarm Activity");
                writeToFile("Start Alarm Activity");
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setClass(MyApplication.context, AlertActivity.class);
                // Set intents
                i.putExtra("package", packageName);
                i.putExtra("title", text);
                i.putExtra("melody", profile.melody);
                i.putExtra("vibration", profile.vibration);
                i.putExtra("volumeLevel", profile.volumeLevel);
                // notbusy is true only when the lock screen is up and no music plays, the same
                // condition under which the plain path adjusts volume.
                i.putExtra("notbusy", !(isPhoneInUse() || audioManager.isMusicActive()));
                // setvolume is the inverse of sysvol: true when the profile's own volumeLevel
                // applies.
                i.putExtra("setvolume", !(profile.sysvol));
                i.putExtra("ignoreSilence", profile.ignoreSilence);
                i.putExtra("stopsec", profile.stopsec);
                i.putExtra("backimg", profile.backimg);
                i.putExtra("repeat", profile.repeat);
                i.putExtra("stopafterplay", profile.stopafterplay);
                // Check state
                    Log.d(TAG, "=== Phone state: ===");
                    Log.d(TAG, isPhoneInUse() ? "Phone in use" : "Phone NOT in use");
                    Log.d(TAG, audioManager.isMusicActive() ? "Music is active" : "Music is NOT active");
                    Log.d(TAG, (profile.sysvol) ? "User DO NOT set volume" : "User set volume");
                    Log.d(TAG, "=== end state info ===");
                // Set flags
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // setFlags replaces every flag set so far, so the intent ends with
                // FLAG_ACTIVITY_NEW_TASK plus the bits added next; NEW_TASK is required to start
                // an activity from a service context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Set before launching so the two-argument alarmActivityStart plays nothing while
                // the activity is up.
                MyApplication.alertActivityVisible = true;
                try {
                    // Up to Android 9 the activity starts directly; later versions post a
                    // full-screen notification whose content intent opens it. A
                    // NullPointerException on either path falls back to playing the sound in this
                    // service.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) startActivity(i);
                    else {
                        // Add button to cancel alarm.
                        Intent buttonIntent = new Intent(MyApplication.context, ButtonReceiver.class);
                        buttonIntent.putExtra("notificationId", NOTICE_ID);
                        // The OK action sends a broadcast to ButtonReceiver carrying NOTICE_ID as
                        // notificationId.
                        PendingIntent btnPendingIntent = PendingIntent.getBroadcast(MyApplication.context, 0, buttonIntent, 0);

                        // Build a full-screen notification that opens the alert activity
                        PendingIntent contentIntent = PendingIntent.getActivity(MyApplication.context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                        // FLAG_UPDATE_CURRENT on the content intent writes this alarm's extras
                        // into an existing PendingIntent with the same request code, so the
                        // activity gets the latest package and title.
                        NotificationCompat.Builder builder =
                            new NotificationCompat.Builder(MyApplication.context,CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_notification_small)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(Notification.CATEGORY_CALL)
                                .setContentTitle(MyApplication.context.getString(R.string.Notification_alert_title)+" "+ text)
                                .addAction(android.R.drawable.ic_delete, MyApplication.context.getString(R.string.ok), btnPendingIntent)
                                .setAutoCancel(true)
                                .setFullScreenIntent(contentIntent, true);
                        // Reusing NOTICE_ID replaces an earlier alert notification instead of
                        // adding another; setAutoCancel removes it when tapped.
                        nm.notify(NOTICE_ID, builder.build());
                    }
                } catch (NullPointerException ex) {
                    // Start with 'plain' context
                    alarmActivityStart(profile,false);
                }
            } else {
                // Throw 'plain' context
                alarmActivityStart(profile,false);
            }
        } else {
            // Start short vibrate in any case
            startVibrate(500); //TODO: вибрация при телефоне в использовании
            Log.d(TAG, "alarmActivityStart: Phone in use. Just start short vibrate");
        }
    }

    /**
     * On Android 8 and later registers the high-importance channel the full-screen alert uses;
     * creating a channel with an existing id adds no second channel, so each onCreate keeps a
     * single one.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = MyApplication.context.getString(R.string.Channels_Alert_name);
            String description = MyApplication.context.getString(R.string.Channels_Alert_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // With no channel sound, posting the alert notification plays no system sound.
            channel.setSound(null, null);
            // Bubble settings exist only from Android 10.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) channel.setAllowBubbles(true);
            // Register the channel with the system
            NotificationManager notificationManager = MyApplication.context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Opens the system screen where the user grants notification access, without which this
     * listener receives no notifications.
     */
    public static Intent getIntentNotificationListenerSettings() {
        return new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    }

    /**
     * Falls back from android.title to android.title.big to android.conversationTitle, the first
     * non-empty one winning; before KitKat, where extras don't exist, the header is empty.
     */
    private String getNotificationHeader(Notification notification)
    {
        String title;
        if (Build.VERSION.SDK_INT >= SDK_KITKAT) {
            title = notification.extras.getCharSequence("android.title", "").toString();
            if (title.length() == 0)
                title = notification.extras.getCharSequence("android.title.big", "").toString();
            if (title.length() == 0)
                title = notification.extras.getCharSequence("android.conversationTitle", "").toString();
        } else {
            title = "";
        }
        Log.d(TAG,"getNotificationHeader: "+title);
        return title;
    }

    /**
     * Builds the n_text value for history rows.
     */
    private String getNotificationText(Notification notification)
    {
        String text;
        if (Build.VERSION.SDK_INT >= SDK_KITKAT) {
            // The six extras are joined with no separator, so "Hi" and "there" give "Hithere".
            text = notification.extras.getCharSequence("android.text", "").toString()
                    + notification.extras.getCharSequence("android.bigText", "").toString()
                    + notification.extras.getCharSequence("android.infoText", "").toString()
                    + notification.extras.getCharSequence("android.summaryText", "").toString()
                    + notification.extras.getCharSequence("android.subText", "").toString()
                    + notification.extras.getCharSequence("android.textLines", "").toString();
        } else {
            // Before KitKat only the ticker text is used.
            text = notification.tickerText.toString();
        }
        // When every extra is empty the lines from getText are tried; a failing or null list
        // leaves the text empty.
        if (text.length() == 0) {
            List<String> textLines;
            try {
                textLines = new ArrayList<>(getText(notification));
            }catch(Exception ex){
                textLines = new ArrayList<>();
            }
            try {
                // The loop leaves text set to the last line, so [Bob, Hi] yields "Hi".
                for (int i = 0; i < textLines.size(); ++i) {
                    text = textLines.get(i);
                }
            }catch(Exception ex){
                text = "";
            }
        }
        Log.d(TAG,"getNotificationText: "+text);
        return text;
    }

    private boolean getSound(StatusBarNotification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        } else {
            if (notification.getNotification().sound != null) {
                Log.d(TAG,"getSound: "+notification.getNotification().sound.toString());
                return notification.getNotification().sound.toString().equals("content://settings/system/notification_sound");
            }
            else {
                int soundState = notification.getNotification().defaults;
                Log.d(TAG, "getSound: " + soundState);
                // defaults is a set of flags: DEFAULT_SOUND counts alone or combined, as in -1
                // (DEFAULT_ALL) or 3 (with DEFAULT_VIBRATE).
                return (soundState & Notification.DEFAULT_SOUND) != 0;
            }
        }
        return false;
    }

    /**
     * Collects a notification's visible strings. From Android 7 it reads nine standard extras in a
     * fixed order and drops the empty ones, so the first element is the first non-empty of title,
     * big title, text and so on. Earlier versions read the RemoteViews actions by reflection; that
     * path returns null when there is no content view and whatever was gathered when reflection
     * fails.
     */
    public static List<String> getText(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            List<String> textLines = new ArrayList<>();
            textLines.add(notification.extras.getCharSequence("android.title", "").toString());
            textLines.add(notification.extras.getCharSequence("android.title.big", "").toString());
            textLines.add(notification.extras.getCharSequence("android.text", "").toString());
            textLines.add(notification.extras.getCharSequence("android.bigText", "").toString());
            textLines.add(notification.extras.getCharSequence("android.conversationTitle", "").toString());
            textLines.add(notification.extras.getCharSequence("android.infoText", "").toString());
            textLines.add(notification.extras.getCharSequence("android.subText", "").toString());
            textLines.add(notification.extras.getCharSequence("android.summaryText", "").toString());
            textLines.add(notification.extras.getCharSequence("android.textLines", "").toString());
            textLines.removeAll(Arrays.asList(null, ""));
            return textLines;
        } else {
            RemoteViews bigContentView = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bigContentView = notification.bigContentView;
            }
            // The expanded view is preferred over the normal one; bigContentView exists only from
            // Jelly Bean.
            RemoteViews contentView = bigContentView == null ? notification.contentView : bigContentView;
            if (contentView == null) {
                return null;
            }
            List<String> output = new ArrayList<>();
            try {
                Class<?> classRemoteView = contentView.getClass();
                ArrayList<Parcelable> actions;
                Field field;
                // Before Lollipop mActions is declared on the view's own class, later on its
                // superclass.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    field = classRemoteView.getDeclaredField("mActions");
                } else {
                    field = classRemoteView.getSuperclass().getDeclaredField("mActions");
                }
                field.setAccessible(true);
                actions = (ArrayList<Parcelable>) field.get(contentView);
                for (Parcelable parcelable : actions) {
                    // Each action is written into a fresh Parcel and read back from position 0 in
                    // the order writeToParcel wrote it; only actions whose first int is 2 are read
                    // further.
                    final Parcel parcel = Parcel.obtain();
                    parcelable.writeToParcel(parcel, 0);
                    parcel.setDataPosition(0);
                    final int tag = parcel.readInt();
                    if (tag != 2) continue;
                    final int viewID = parcel.readInt();
                    final String methodName = parcel.readString();
                    if (methodName == null) continue;
                    else if (methodName.equals("setText")) {
                        // For setText the int after the method name is skipped before the
                        // CharSequence is read; an unreadable one still adds an empty string.
                        final int type = parcel.readInt();
                        String txt = "";
                        try{
                            txt = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel).toString().trim();
                        }catch(Exception ex){}
                        output.add(txt);
                        // for setTime
                    } else if (methodName.equals("setTime")) {
                        final int type = parcel.readInt();
                        // setTime values are read as a millisecond timestamp and shown as hour and
                        // minute with AM/PM, so 14:05 becomes 2:05 PM.
                        final String dt = new SimpleDateFormat("h:mm a").format(new Date(parcel.readLong()));
                        output.add(dt);
                    }
                    parcel.recycle();
                }
            } catch (Exception e) {
                Log.d(TAG,"EXCEPTION: "+e.toString());
            }
            return output;
        }
    }

    /**
     * True when the notification carries its own vibration pattern; otherwise the DEFAULT_VIBRATE
     * bit in defaults decides.
     */
    private boolean getVibration(StatusBarNotification notification) {
        long vibr[] = notification.getNotification().vibrate;
        if (vibr != null) {
            Log.d(TAG,"getVibration: not null");
            return true;
        }
        else {
            int soundState = notification.getNotification().defaults;
            Log.d(TAG, "getVibration: " + soundState);
            // Follows the same rule as getSound: DEFAULT_VIBRATE alone or combined.
            return (soundState & Notification.DEFAULT_VIBRATE) != 0;
        }
    }

    /**
     * True when the keyguard isn't restricting input, meaning the lock screen isn't up; a locked
     * device counts as not in use.
     */
    private boolean isPhoneInUse(){
        return !((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
    }

    /**
     * Adds one history row for a matched notification and keeps at most maxRows rows per catch; it
     * runs only on Android 4.3 and later.
     */
    private void keepHistory(StatusBarNotification notification, int id_catch, String npackage, int maxRows) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SQLiteDatabase db = dbConn.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("id_catch", id_catch);
            cv.put("n_package", npackage);
            String headerNote = getNotificationHeader(notification.getNotification());
            // In debug mode the header gets the notification id in parentheses, e.g. "(42) Title".
            cv.put("n_head", MyApplication.debug_mode ? "("+notification.getId()+") "+headerNote : headerNote);
            cv.put("n_text", getNotificationText(notification.getNotification()));
            cv.put("n_intent", "");
            // Seconds since the epoch; the trim below sorts on this column.
            cv.put("n_datetime", System.currentTimeMillis() / 1000);
            // After the insert, the DELETE keeps the maxRows newest rows of this catch by
            // n_datetime and removes the rest: with maxRows 3 and four rows, the oldest goes. Rows
            // sharing a timestamp are kept or dropped in no set order.
            db.insert("history", null, cv);
            // Delete last rows
            db.execSQL("DELETE FROM history WHERE id_catch=" + id_catch + " AND id_history NOT IN (SELECT id_history FROM history WHERE id_catch = " + id_catch + " ORDER BY n_datetime DESC LIMIT " + maxRows + ")");
            db.close();
        }
    }

    /**
     * Puts a backslash before each listed regex character, so a.b becomes a\.b. The backslash
     * itself comes first in the list so the backslashes added for the other characters aren't
     * doubled.
     */
    private String slashesReg(String string) {
        String[] specialchar = {"\\", "^","[",".","$","{","*","(","+",")","|","?","<",">"};
        for (int i=0; i<specialchar.length; ++i) string = string.replace(specialchar[i], "\\" + specialchar[i]);
        return string;
    }

    /**
     * Turns a rule string into regex patterns: each whitespace-separated word outside quotes
     * becomes .*word.*, found anywhere, and each quoted phrase becomes \bphrase\b, found as whole
     * words. Word patterns come first, then phrases, so cat "big dog" a.b gives .*cat.*, .*a\.b.*,
     * \bbig dog\b.
     */
    private ArrayList<String> splitPhrase(String txt)
    {
        ArrayList<String> phrases;
        ArrayList<String> patterns;
        phrases = new ArrayList<>();
        String phrase ="";
        String unquoted = "";
        Boolean inQuotes;
        inQuotes = false;
        for (int x=0; x<txt.length(); ++x)
        {
          // A closing quote stores the phrase gathered so far; an empty pair "" adds nothing.
          if (txt.charAt(x)=='\"') {
              if (inQuotes) {
                  if (phrase.length() > 0) {
                      phrases.add(phrase);
                      phrase = "";
                  }
              }
              inQuotes = !(inQuotes);
          } else {
              if (inQuotes) { phrase += txt.charAt(x); } else { unquoted += txt.charAt(x);}
          }
        }

        // An unclosed quote returns its text to the unquoted part with the quote kept, so x "abc
        // yields the patterns .*x.* and .*"abc.*.
        if (inQuotes && phrase.length() > 0) {
            unquoted += "\""+phrase;
        }

        for (int x=0; x<phrases.size(); ++x)
        {
            phrases.set(x,"\\b"+slashesReg(phrases.get(x))+"\\b");
        }
        patterns = new ArrayList<>();
        // Splitting on runs of whitespace can give a leading empty string, which removeAll drops.
        patterns.addAll(Arrays.asList(unquoted.split("\\s+")));
        patterns.removeAll(Arrays.asList(null, ""));
        for (int x=0; x<patterns.size(); ++x)
        {
            patterns.set(x,".*"+slashesReg(patterns.get(x))+".*");
        }
        patterns.addAll(phrases);
        return (patterns);
    }

    /**
     * Only in debug mode, appends a timestamped line to NotificationCatchApp/debug.dat under
     * external storage, creating folder and file as needed; IO failures are printed and otherwise
     * ignored.
     */
    private void writeToFile(String data) {
        if (MyApplication.debug_mode) {
            try {
                File root = Environment.getExternalStorageDirectory();
                File logDir = new File(root.getAbsolutePath() + File.separator + "NotificationCatchApp");
                if (!logDir.exists()) {
                    logDir.mkdirs();
                }
                File logFile = new File(logDir, "debug.dat");

                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                // Append mode, so entries pile up across runs.
                FileOutputStream fileOutputStream = new FileOutputStream(logFile, true);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                try {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String resDate = sdf.format(cal.getTime());
                    outputStreamWriter.write(resDate + " " + data + "\n");
                    outputStreamWriter.flush();
                } finally {
                    outputStreamWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Publishes this instance in MyApplication.nCatchService, calls the application's
     * disableBuildInNotificationSound, registers the receiver and creates the database helper,
     * default profile and the audio and notification managers. onNotificationPosted and the alarm
     * methods use these fields directly, so they must be set here before any notification is
     * handled.
     */
    public void onCreate() {
        // Save in application
        MyApplication.nCatchService = this;
        Log.d(TAG, "Start NotificationListenerSevice");
        super.onCreate();
        ((MyApplication)getApplication()).disableBuildInNotificationSound();
        nlservicereciver = new NLServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("antx.tools.catchnotification.NOTIFICATION_LISTENER");
        registerReceiver(nlservicereciver, filter);
        dbConn = new DbConn(this);
        // Shared profile that onNotificationPosted overwrites for each catch row.
        soundProfile = new SoundProfile(0);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        nm = (NotificationManager) MyApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            // Create notification chnnels
            createNotificationChannel();
        }
    }

    /**
     * Undoes onCreate: clears MyApplication.nCatchService, unregisters the receiver and calls
     * enableBuildInNotificationSound.
     */
    @Override
    public void onDestroy() {
        MyApplication.nCatchService = null;
        Log.d(TAG, "Destroy NotificationListenerSevice");
        super.onDestroy();
        unregisterReceiver(nlservicereciver);
        ((MyApplication)getApplication()).enableBuildInNotificationSound();
    }

    /**
     * From Android 8 calls getActiveNotifications and ignores the result; a SecurityException from
     * it is logged.
     */
    @Override
    public void onListenerConnected() {
        Log.d(TAG, "onListenerConnected");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                getActiveNotifications();
            }catch (SecurityException ex){
                Log.d(TAG,ex.getMessage());
                //TODO show user alert
            }
        }
    }

    /**
     * From Android 8 asks the system to bind this listener again after it disconnects.
     */
    @Override
    public void onListenerDisconnected() {
        Log.d(TAG, "onListenerDisconnected");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestRebind(new ComponentName(this, NCatchService.class));
        }
    }

    /**
     * Handles one posted notification when the Service preference is 1; non-clearable
     * notifications are ignored. Every enabled catch is tested in id order and each match runs its
     * own alarm, so several catches can fire for one notification. If none fired with a valid
     * profile, the default melody may play.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.d(TAG, "NotificationPosted.");
        // Process ONLY when service is run
        if (MyApplication.getIntPref("Service") == 1) {
            if (!sbn.isClearable()) {
                Log.d(TAG, "Not clearable notification. Skipping.");
            } else {
                Log.d(TAG, "NotificationPosted :" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());
                writeToFile("NotificationPosted :" + sbn.getNotification().tickerText + "\t" + sbn.getPackageName());
                // if package from supplied list and keywords from supplied list play sound
                Log.d(TAG, "Notification String : " + sbn.toString());
                writeToFile("Notification String : " + sbn.toString());
                boolean processed = false;
                // The writable database stays open for the whole loop; cursor and database close
                // after it.
                SQLiteDatabase db = dbConn.getWritableDatabase();
                // Each row joins an enabled catch with its profile; columns are read by name
                // below.
                String query = "SELECT c.id_catch, c.package, c.keywords, p.id_profile, p.type, p.vibration, p.melodyUri, p.volumeLevel, p.sysvol, p.stopsec, p.backimg, p.repeat, p.stopafterplay, c.keep_history, c.stopwords, c.activefrom, c.activeto " +
                        "FROM catches c, profiles p WHERE c.enable > 0 AND c.id_profile = p.id_profile " +
                        "ORDER BY c.id_catch ASC";
                // Unless MyApplication.fullVersion() or MyApplication.rusUser() returns true, only
                // the first catch by id is read.
                if (!MyApplication.fullVersion() && !MyApplication.rusUser()) {
                    query += " LIMIT " + 1;
                }
                List<String> txt;
                try{
                    // A null list from getText throws in the copy and leaves txt empty.
                    txt = new ArrayList<>(getText(sbn.getNotification()));
                }catch(Exception ex){
                    txt = new ArrayList<>();
                }
                String tickertxt = "";
                try {
                    // Ticker text may be null; then tickertxt stays empty.
                    tickertxt = sbn.getNotification().tickerText.toString();
                }catch(Exception ex){}
                for (int i=0 ; i<txt.size() ; ++i) {
                    Log.d(TAG, "txt" + i + " = " + txt.get(i));
                    writeToFile("txt" + i + " = " + txt.get(i));
                }
                // Picks the alarm title: a non-empty first entry of txt replaces the ticker text,
                // with a trailing space, and the loop moves on only while the title is still
                // empty. With an empty txt, get(0) throws and the ticker text stays.
                int i = 0;
                try {
                    do {
                        if (!txt.get(i).isEmpty()) tickertxt = txt.get(i) + " ";
                    } while ((tickertxt.length() == 0) && (++i < txt.size()));
                }catch(Exception ex){}
                Cursor cursor = db.rawQuery(query, null);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        Log.d(TAG, "START ITERATION");
                        writeToFile("START ITERATION");
                        // Equal activefrom and activeto leave the catch active at every hour.
                        int activefrom = cursor.getInt(cursor.getColumnIndex("activefrom"));
                        int activeto = cursor.getInt(cursor.getColumnIndex("activeto"));
                        if (activefrom != activeto) {
                            Calendar calendar = Calendar.getInstance();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH");
                            int timeNow;
                            try {
                                // timeNow becomes -1 if the hour doesn't parse.
                                timeNow = Integer.parseInt(simpleDateFormat.format(calendar.getTime()));
                            } catch (NumberFormatException e) {
                                timeNow = -1;
                            }
                            Log.d(TAG, "Current TIME: " + timeNow + ":XX");
                            writeToFile("Current TIME: " + timeNow + ":XX");
                            Log.d(TAG, "Active from: " + activefrom);
                            writeToFile("Active from: " + activefrom);
                            Log.d(TAG, "Active to: " + activeto);
                            writeToFile("Active to: " + activeto);
                            // from below to is a same-day window, from above to is one that wraps
                            // midnight: with 22 and 6, hours 23 and 3 pass but 10 doesn't. Outside
                            // the window continue goes to the loop condition, so the next row is
                            // still read.
                            if (!((activefrom < activeto && activefrom <= timeNow && timeNow < activeto) || (activefrom > activeto && (activefrom <= timeNow || timeNow < activeto)))) {
                                Log.d(TAG, "Profile active period: FALSE");
                                writeToFile("Profile active period: FALSE");
                                continue;
                            } else {
                                Log.d(TAG, "Profile active period: TRUE");
                                writeToFile("Profile active period: TRUE");
                            }
                        }
                        // These three columns are trimmed directly, so each must hold a non-null
                        // string.
                        String pack = cursor.getString(cursor.getColumnIndex("package")).trim();
                        String keys = cursor.getString(cursor.getColumnIndex("keywords")).trim();
                        String stopwords = cursor.getString(cursor.getColumnIndex("stopwords")).trim();


                        // soundProfile is the shared field, so each row overwrites it before
                        // alarmActivityStart reads it.
                        soundProfile.setId(cursor.getInt(cursor.getColumnIndex("id_profile")));
                        soundProfile.type = cursor.getInt(cursor.getColumnIndex("type"));

                        if (cursor.getInt(cursor.getColumnIndex("vibration"))==0) soundProfile.vibration = false;
                        else soundProfile.vibration = true;
                        soundProfile.melody = cursor.getString(cursor.getColumnIndex("melodyUri"));
                        soundProfile.volumeLevel = cursor.getInt(cursor.getColumnIndex("volumeLevel"));

                        // sysvol 0 means own volume and play through silent mode; -1 means own
                        // volume and respect the ringer mode; any other value follows the system
                        // notification volume and respects the ringer mode.
                        if (cursor.getInt(cursor.getColumnIndex("sysvol"))==0) {soundProfile.sysvol = false; soundProfile.ignoreSilence = true;}
                        else if (cursor.getInt(cursor.getColumnIndex("sysvol"))==-1) {soundProfile.sysvol = false; soundProfile.ignoreSilence = false;}
                        else {soundProfile.sysvol = true; soundProfile.ignoreSilence = false;}

                        soundProfile.stopsec = cursor.getInt(cursor.getColumnIndex("stopsec"));
                        soundProfile.backimg = cursor.getString(cursor.getColumnIndex("backimg"));
                        if (soundProfile.backimg == null) soundProfile.backimg = "";
                        soundProfile.repeat = !(cursor.getInt(cursor.getColumnIndex("repeat"))==0);
                        soundProfile.stopafterplay = !(cursor.getInt(cursor.getColumnIndex("stopafterplay"))==0);

                        ArrayList<String> keywords = new ArrayList<>();
                        ArrayList<String> stopwordslist = new ArrayList<>();
                        Log.d(TAG, "PackageName = " + pack);
                        writeToFile("PackageName = " + pack);
                        Log.d(TAG, "NotePackage = " + sbn.getPackageName());
                        writeToFile("NotePackage = " + sbn.getPackageName());
                        Log.d(TAG, "Keywords = " + keys + " Length = " + keys.length());
                        writeToFile("Keywords = " + keys + " Length = " + keys.length());
                        // Keywords and stop words become splitPhrase patterns; an empty string
                        // leaves the list empty.
                        if (keys.length() > 0) {
                            keywords = splitPhrase(keys);
                        }
                        Log.d(TAG, "Keys = " + keywords.size());
                        writeToFile("Keys = " + keywords.size());
                        Log.d(TAG, "Stopwords = " + stopwords + " length = " + stopwords.length());
                        writeToFile("Stopwords = " + stopwords + " Length = " + stopwords.length());
                        if (stopwords.length() > 0) {
                            stopwordslist = splitPhrase(stopwords);
                        }
                        Log.d(TAG, "TXT size = " + txt.size());
                        writeToFile("TXT size = " + txt.size());
                        // A catch with neither package nor keywords can't match anything and is
                        // skipped.
                        if (pack.length() == 0 && keywords.size() == 0) {
                            Log.d(TAG, "Skipping");
                            writeToFile("Skipping");
                            continue;
                        } else {
                            Log.d(TAG, "Title = " + tickertxt);
                            writeToFile("Title = " + tickertxt);


                            // Package-only catch: the package must equal the notification's and
                            // there must be no keywords. This branch and the next exclude each
                            // other, since one needs an empty keyword list and the other a
                            // non-empty one.
                            if ((sbn.getPackageName().equals(pack)) && keywords.size() == 0) {
                                boolean texists = true;
                                if (stopwordslist.size() > 0) {
                                    texists = true;
                                    // Any stop word found in the joined text blocks the alarm; the
                                    // loop ends at the first hit.
                                    for (int k = 0; k < stopwordslist.size() && texists; ++k) {
                                        String text = "";
                                        for (int l = 0; l < txt.size(); ++l) {
                                            text = text + txt.get(l) + " ";
                                        }
                                        final Pattern patternX = Pattern.compile(stopwordslist.get(k), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
                                        final Matcher matcherX = patternX.matcher(text);
                                        Log.d(TAG, "pattern = " + stopwordslist.get(k));
                                        writeToFile("pattern = " + stopwordslist.get(k));
                                        Log.d(TAG, "text = " + text);
                                        writeToFile("text = " + text);
                                        // A hit by either matches() or find() counts, and all
                                        // patterns compare case-insensitively.
                                        texists = !(matcherX.matches() || matcherX.find());
                                        if (texists) Log.d(TAG, "STOP RESULT = true"); else Log.d(TAG, "STOP RESULT = false");
                                        if (texists) writeToFile("STOP RESULT = true"); else writeToFile("STOP RESULT = false");
                                    }
                                }
                                if (texists) {
                                    // The title passed on is tickertxt; a history row is kept only
                                    // when keep_history is positive, and that value is also the
                                    // row limit.
                                    alarmActivityStart(sbn.getPackageName(), tickertxt, soundProfile);
                                    if (cursor.getInt(cursor.getColumnIndex("keep_history")) > 0)
                                        keepHistory(sbn, cursor.getInt(cursor.getColumnIndex("id_catch")), sbn.getPackageName(), cursor.getInt(cursor.getColumnIndex("keep_history")));
                                    // processed turns true at the first catch that matches with
                                    // a profile; later catches, matching or not, leave it so.
                                    processed = processed || (soundProfile.getId()!=-1);
                                }
                            }
                            // Keyword catch: runs when keywords exist and the package equals the
                            // notification's or is empty, which stands for any app; && binds
                            // tighter than ||.
                            if ((sbn.getPackageName().equals(pack)) && keywords.size() > 0 || (pack.length() == 0 && keywords.size() > 0)) {
                                boolean kexists = true;
                                String text = "";
                                // All lines of txt joined with single spaces and a trailing one,
                                // so [Bob, Hi] gives "Bob Hi ".
                                for (int l = 0; l < txt.size(); ++l) {
                                    text = text + txt.get(l) + " ";
                                }
                                if (stopwordslist.size() > 0) {
                                    kexists = true;
                                    for (int k = 0; k < stopwordslist.size() && kexists; ++k) {
                                        final Pattern patternX = Pattern.compile(stopwordslist.get(k), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
                                        final Matcher matcherX = patternX.matcher(text);
                                        Log.d(TAG, "pattern = " + stopwordslist.get(k));
                                        writeToFile("pattern = " + stopwordslist.get(k));
                                        Log.d(TAG, "text = " + text);
                                        writeToFile("text = " + text);
                                        kexists = !(matcherX.matches() || matcherX.find());
                                        if (kexists) Log.d(TAG, "STOP RESULT = true"); else Log.d(TAG, "STOP RESULT = false");
                                        if (kexists) writeToFile("STOP RESULT = true"); else writeToFile("STOP RESULT = false");
                                    }
                                }
                                if (kexists) {
                                    // Every keyword must be found; the loop stops at the first
                                    // miss, so a catch acts as an AND of its keywords.
                                    for (int j = 0; j < keywords.size() && kexists; ++j) {
                                        final Pattern pattern = Pattern.compile(keywords.get(j), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
                                        final Matcher matcher = pattern.matcher(text);
                                        Log.d(TAG, "pattern = " + keywords.get(j));
                                        writeToFile("pattern = " + keywords.get(j));
                                        Log.d(TAG, "text = " + text);
                                        writeToFile("text = " + text);
                                        kexists = (matcher.matches() || matcher.find());
                                        Log.d(TAG, kexists ? "RESULT = true" : "RESULT = false");
                                        writeToFile(kexists ? "RESULT = true" : "RESULT = false");
                                    }
                                }
                                if (kexists) {
                                    alarmActivityStart(sbn.getPackageName(), tickertxt, soundProfile);
                                    if (cursor.getInt(cursor.getColumnIndex("keep_history")) > 0)
                                        keepHistory(sbn, cursor.getInt(cursor.getColumnIndex("id_catch")), sbn.getPackageName(), cursor.getInt(cursor.getColumnIndex("keep_history")));
                                    processed = processed || (soundProfile.getId()!=-1);
                                }
                            }
                            Log.d(TAG, "END ITERATION");
                            writeToFile("END ITERATION");
                        }
                    } while (cursor.moveToNext());

                }
                cursor.close();
                db.close();
                // If none filter match play default melody
                if ((!processed) && (!MyApplication.getStringPref("default").isEmpty()) && (!MyApplication.getStringPref("default").equals("NULL"))) {
                    // Reached when no catch fired, the default preference is neither empty nor the
                    // text NULL; the melody then plays only if MyApplication.PhoneState is false.
                    if (!MyApplication.PhoneState) {
                        playDefaultSound(sbn);
                    } else {
                        Log.d(TAG, "DefaultSoundPlay: Phone in use. Skip default notification sound");
                        writeToFile("DefaultSoundPlay: Phone in use. Skip default notification sound");
                    }
                }
            }
        }
    }

    /**
     * Removals aren't acted on.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    /**
     * Plays the default melody only when getSound approves the notification's own sound, so from
     * Android 8 this path plays nothing. Vibration is off on this path.
     */
    public void playDefaultSound(StatusBarNotification sbn) {
        if (getSound(sbn)) {
            Log.d(TAG,"playDefaultSound: sound not null");
            writeToFile("playDefaultSound: sound not null");
            boolean vibration = false;
            playDefaultSound(false,vibration);
            Log.d(TAG,"playDefaultSound: vibration = "+vibration);
            writeToFile("playDefaultSound: vibration = "+vibration);
        } else {
            Log.d(TAG,"playDefaultSound: sound = null");
            writeToFile("playDefaultSound: sound = null");
        }
    }

    /**
     * Default melody without vibration; ignoreSilence true replaces a running player and adjusts
     * volume even when the lock screen is down or music plays.
     */
    public void playDefaultSound(boolean ignoreSilence){
        playDefaultSound(ignoreSilence, false);
    }

    public void playDefaultSound (boolean ignoreSilence, boolean vibration) {
        Log.d(TAG,"DefaultSoundPlay: play default melody");
        SoundProfile profile = new SoundProfile(0);
        profile.vibration = vibration;

        Uri uri = Uri.parse(MyApplication.getStringPref("default"));
        Log.d(TAG,"DefaultSoundPlay: uri = "+uri.toString());
        try {
            if (uri.toString().startsWith("content")) {
                String filePath = MyApplication.getRealPathFromURI(MyApplication.context, uri);
                if (filePath.startsWith(File.separator)) filePath = "file://" + filePath;
                Log.d(TAG, "DefaultSoundPlay: uri = " + filePath);
                uri = Uri.parse(filePath);
            }

            File file = new File(uri.getPath());
            if (file.exists()) {
                profile.melodyUri = uri;
                profile.melody = uri.toString();
            }
            Log.d(TAG, "DefaultSoundPlay: melody = " + profile.melody);
            alarmActivityStart(profile, ignoreSilence);
        }catch (Exception ex) {
            Log.d(TAG,"DefaultSoundPlay: Exception getting uri. "+ex.getMessage());
        }
    }

    /**
     * Creates the Vibrator on first use; from Android 8 it vibrates through a one-shot
     * VibrationEffect at default amplitude, earlier through the plain duration call. length is in
     * milliseconds.
     */
    public void startVibrate(int length){
        if (vibrator == null)
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                    VibrationEffect.createOneShot(
                            length,
                            VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(length);
        }
        Log.d(TAG, "Vibtate ON");
    }

    // Stop vibrate process
    public void stopVibrate() {
        // Does nothing to the device until startVibrate has created the vibrator.
        if (vibrator != null) vibrator.cancel();
        Log.d(TAG, "Vibtate OFF");
    }

    /**
     * Registered in onCreate for the NOTIFICATION_LISTENER action and unregistered in onDestroy;
     * its onReceive ignores what arrives.
     */
    class NLServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
