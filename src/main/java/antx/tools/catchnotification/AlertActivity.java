/*
 * Shows a full-screen alert over the lock screen for a caught notification, plays a melody and
 * vibrates, and closes on a button press, at the end of the melody or when a timer runs out.
 * onCreate and onNewIntent read the same intent extras into a SoundProfile and a few flags.
 * onResume then sets the stream volumes and starts a MediaPlayer, the vibration and the close
 * timer. onPause undoes this by restoring the saved volumes, stopping the vibration and releasing
 * the player. The notification title and package, when given, fill a header whose app icon is
 * loaded by a LoadApplicationIcon task, and MyApplication.alertActivityVisible tracks whether the
 * screen is in the foreground.
 */
package antx.tools.catchnotification;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AlertActivity extends Activity {

    static final String TAG = "NCatchAlert";
    private ImageView ivAlertNoteIcon;
    private TextView tvAlertNoteText;
    private RelativeLayout rlNotification;
    private LinearLayout llAlertSubscribe;
    private LinearLayout llAlertDonate;
    private ImageView ivBell;
    private GifImageView ivGif;
    private ImageView ivPoweredByBlack;
    /**
     * Built from intent extras in onCreate and partly refreshed in onNewIntent; onResume reads it
     * for playback and onPause reads it for the restore conditions.
     */
    private SoundProfile profile;
    private Button btnUnlockFirst;
    private Button btnUnlockSecond;
    private MediaPlayer mPlayer;
    private Vibrator vibrator;
    private AudioManager audioManager;
    /**
     * Notification stream level saved in onResume; -1 means it was not saved this round, and
     * onPause restores it only when it is set and volumeMuteNotification is true.
     */
    private int notifVolume;
    private boolean volumeMuteNotification = false;
    /**
     * Music stream level from before onResume raised the stream to its maximum; onPause puts it
     * back.
     */
    private int initVolume;

    /**
     * When true, the playback gain follows profile.volumeLevel; when false, it follows the current
     * notification volume.
     */
    private boolean setvolume;
    /**
     * When false, onResume and onPause leave both the music stream volume and the player gain
     * untouched.
     */
    private boolean notbusy;
    /**
     * Set from the checking extra; when true, every close path calls finish instead of
     * finishAffinity, so only this screen closes and the activities below it in the task stay.
     */
    private boolean isChecking;
    private int maxVolume;
    private int maxVolumeN;
    private Timer timer;

    /**
     * With no backimg name, or when the GIF can't be opened, the bell shows and the GIF and its
     * badge are hidden; otherwise the named GIF is shown.
     */
    private void setBackImage() {
        if ((profile.backimg==null) || profile.backimg.isEmpty()) {
            ivGif.setVisibility(View.GONE);
            ivPoweredByBlack.setVisibility(View.GONE);
            ivBell.setVisibility(View.VISIBLE);
        } else {
            // For backimg "cat" the path is the external storage root followed by
            // NotificationCatchApp/cat.gif.
            String gifpath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "NotificationCatchApp"+ File.separator + profile.backimg + ".gif";
            try {
                ivBell.setVisibility(View.GONE);
                ivGif.setVisibility(View.VISIBLE);
                ivPoweredByBlack.setVisibility(View.VISIBLE);

                GifDrawable gifFromFile = new GifDrawable(gifpath);
                ivGif.setImageDrawable(gifFromFile);
            } catch (IOException e) {
                ivGif.setVisibility(View.GONE);
                ivPoweredByBlack.setVisibility(View.GONE);
                ivBell.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * The full version hides both the subscribe and donate blocks; otherwise the subscribe block
     * is hidden when rusUser is false, and the donate block is made visible when it is true.
     */
    private void uiSubscribeUpdate() {
        if (MyApplication.fullVersion()) {
            llAlertSubscribe.setVisibility(View.GONE);
            llAlertDonate.setVisibility(View.GONE);
        } else if (!MyApplication.rusUser()) {
            llAlertSubscribe.setVisibility(View.GONE);
        } else {
            llAlertDonate.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // These flags let the alert turn the screen on, appear above the lock screen and keep the
        // screen on while it is shown.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
        super.onAttachedToWindow();
    }

    /**
     * Back is swallowed, so the alert closes only through the unlock buttons, the completion
     * listener or the timer.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        ivAlertNoteIcon = findViewById(R.id.ivAlertNoteIcon);
        tvAlertNoteText = findViewById(R.id.tvAlertNoteText);
        rlNotification = findViewById(R.id.rlNotification);

        ivBell = findViewById(R.id.ivBell);
        ivGif = findViewById(R.id.ivGif);
        ivPoweredByBlack = findViewById(R.id.ivPoweredByBlack);

        // A non-empty title shows the header with that text, plus the app icon loaded off the main
        // thread when a package is given; otherwise the header is hidden.
        String noteTitle = getIntent().getStringExtra("title");
        if ((noteTitle != null) && (noteTitle.length() > 0)) {
            rlNotification.setVisibility(View.VISIBLE);
            String notePackage = getIntent().getStringExtra("package");
            if (notePackage != null) {
                LoadApplicationIcon loadApplicationIcon = new LoadApplicationIcon(notePackage);
                loadApplicationIcon.execute();
            }
            tvAlertNoteText.setText(noteTitle);
        } else {
            rlNotification.setVisibility(View.GONE);
        }

        // Defaults for absent extras: vibration on, level 7, ignore silence, a 300 s limit and
        // repeat on; melody and backimg stay null when missing.
        profile = new SoundProfile(0);
        profile.melody = getIntent().getStringExtra("melody");
        profile.vibration = getIntent().getBooleanExtra("vibration", true);
        profile.volumeLevel = getIntent().getIntExtra("volumeLevel", 7);
        profile.ignoreSilence = getIntent().getBooleanExtra("ignoreSilence", true);
        setvolume = getIntent().getBooleanExtra("setvolume", true);
        notbusy = getIntent().getBooleanExtra("notbusy", true);
        profile.stopsec = getIntent().getIntExtra("stopsec", 300);
        profile.backimg = getIntent().getStringExtra("backimg");

        isChecking = getIntent().getBooleanExtra("checking", false);
        profile.stopafterplay = getIntent().getBooleanExtra("stopafterplay", false);
        profile.repeat = getIntent().getBooleanExtra("repeat", true);

        // Both unlock buttons close the screen the same way: the whole task normally, or only this
        // screen during a check.
        btnUnlockFirst = findViewById(R.id.btnUnlockFirst);
        //noinspection ConstantConditions
        btnUnlockFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isChecking) {
                    AlertActivity.this.finishAffinity();
                } else {
                    AlertActivity.this.finish();
                }
            }
        });

        btnUnlockSecond = findViewById(R.id.btnUnlockSecond);
        //noinspection ConstantConditions
        btnUnlockSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isChecking) {
                    AlertActivity.this.finishAffinity();
                } else {
                    AlertActivity.this.finish();
                }
            }
        });

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        llAlertSubscribe = findViewById(R.id.llAlertSubscribe);
        llAlertDonate = findViewById(R.id.llAlertDonate);

        setBackImage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including those in onResume, see this newest
        // alert.
        setIntent(intent);

        String noteTitle = getIntent().getStringExtra("title");
        if ((noteTitle != null) && (noteTitle.length() > 0)) {
            rlNotification.setVisibility(View.VISIBLE);
            String notePackage = getIntent().getStringExtra("package");
            if (notePackage != null) {
                LoadApplicationIcon loadApplicationIcon = new LoadApplicationIcon(notePackage);
                loadApplicationIcon.execute();
            }
            tvAlertNoteText.setText(noteTitle);
        } else {
            rlNotification.setVisibility(View.GONE);
        }

        // ignoreSilence is not read again here, so the value from the intent that created the
        // activity stays in force.
        profile.melody = getIntent().getStringExtra("melody");
        profile.vibration = getIntent().getBooleanExtra("vibration", true);
        profile.volumeLevel = getIntent().getIntExtra("volumeLevel", 7);
        profile.stopsec = getIntent().getIntExtra("stopsec", 300);
        profile.backimg = getIntent().getStringExtra("backimg");
        setvolume = getIntent().getBooleanExtra("setvolume", true);
        notbusy = getIntent().getBooleanExtra("notbusy", true);

        isChecking = getIntent().getBooleanExtra("checking", false);
        profile.stopafterplay = getIntent().getBooleanExtra("stopafterplay", false);
        profile.repeat = getIntent().getBooleanExtra("repeat", true);

        setBackImage();
    }

    @Override
    public void onPause() {
        super.onPause();

        MyApplication.alertActivityVisible = false;
        stopVibrate();

        // The same condition under which onResume saved initVolume and raised the music stream
        // decides whether that volume is put back.
        if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) || (profile.ignoreSilence)) {
            if (notbusy) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initVolume, 0);
        }

        if ((notifVolume!=-1) && (volumeMuteNotification)) {
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notifVolume, 0);
            volumeMuteNotification = false;
        }

        // The player is stopped and released here; onResume creates a new one each time it runs.
        if (mPlayer != null) {
            try {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            } finally {
                mPlayer = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MyApplication.alertActivityVisible = true;
        btnUnlockFirst.setVisibility(View.VISIBLE);

        uiSubscribeUpdate();

        // Reset to -1 so that onPause skips the notification restore when the playback block below
        // doesn't run.
        notifVolume = -1;
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
        }

        if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) || profile.ignoreSilence) {

            // A null melody throws inside the try and, like an unusable URI, falls back to the
            // bundled default sound; MediaPlayer.create can also return null, which the check
            // below covers.
            try {
                if (profile.melody.equals("default") || (profile.melody.length() <= 0))
                    mPlayer = MediaPlayer.create(this, R.raw.default_sound);
                else
                    mPlayer = MediaPlayer.create(this, Uri.parse(profile.melody));
            } catch(Exception e) {
                mPlayer = MediaPlayer.create(this, R.raw.default_sound);
            }

            // The current and maximum levels of both streams are saved before any change, for the
            // gain math and for the restore in onPause.
            initVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            notifVolume=audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            maxVolumeN=audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

            if (mPlayer == null) {
                mPlayer = MediaPlayer.create(this, R.raw.default_sound);
            }

            if (notbusy) {
                // The music stream goes to its maximum, and the player gain alone sets the
                // loudness.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);

                float gain;
                if (setvolume) {
                    // Maps levels 0 to 10 onto a gain from 0 to 1 along a log curve: level 7 gives
                    // 1 - ln 4 / ln 11 ≈ 1 - 0.578 = 0.422, and level 10 gives 1.
                    gain = (float) (1 - (Math.log(11 - profile.volumeLevel) / Math.log(11)));
                    Log.d(TAG,"Setting volume of media stream: " + profile.volumeLevel);
                } else {
                    // Uses the same curve over the larger of the two stream maxima, with the
                    // notification level capped at maxV - 1 so the log argument stays at least 1;
                    // with maxima 15 and 7 and notification level 5, maxV is 15 and the gain is 1
                    // - ln 10 / ln 15 ≈ 0.150.
                    int maxV = Math.max(maxVolume, maxVolumeN);
                    gain = (float) (1 - (Math.log(maxV - ((notifVolume>(maxV-1)) ? (maxV-1) : notifVolume)) / Math.log(maxV)));
                    // The logged level is scaled to the music range with integer division before
                    // rounding, so 5 * 15 / 7 gives 10.
                    Log.d(TAG,"Setting system notification volume of media stream: " + Math.round(notifVolume * maxVolume / maxVolumeN));
                }

                mPlayer.setVolume(gain, gain);
            }

            volumeMuteNotification = false;
            // In normal ringer mode the notification stream is silenced while the alert plays; the
            // flag tells onPause to restore notifVolume.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                volumeMuteNotification = true;
                audioManager.setStreamVolume( AudioManager.STREAM_NOTIFICATION, 0, 0);
            }

            // Loops only when repeat is set and stopafterplay is not; otherwise the completion
            // listener fires after one play, stops the vibration and, with stopafterplay, closes
            // the screen.
            mPlayer.setLooping(!profile.stopafterplay && profile.repeat);
            mPlayer.start();

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    stopVibrate();
                    if (profile.stopafterplay) {
                        if (!isChecking) {
                            AlertActivity.this.finishAffinity();
                        } else {
                            AlertActivity.this.finish();
                        }
                    }
                }
            });
        }

        if (profile.vibration) {
            // Vibration runs only in normal or vibrate ringer mode; ignoreSilence does not extend
            // it to silent mode.
            if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) || (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) {
                startVibrate();
            }
        }

        // Closes after stopsec seconds (300 gives 300000 ms). With stopafterplay, a fixed 60 s
        // limit applies alongside the completion listener. Each resume starts the time anew.
        if (timer != null) timer.cancel();
        if (!profile.stopafterplay) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                               public void run() {
                                   AlertActivity.this.finish();
                               }
                           },
                    profile.stopsec * 1000);
        } else {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                               public void run() {
                                   AlertActivity.this.finish();
                               }
                           },
                    60000);
        }

        // Clears the alert notification, if posted, once the alert is on screen.
        NotificationManager mNotificationManager = (NotificationManager) MyApplication.context.getSystemService(NOTIFICATION_SERVICE);
        //noinspection ConstantConditions
        mNotificationManager.cancel(NCatchService.NOTICE_ID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An alert closed before its time leaves no timer behind.
        if (timer != null) timer.cancel();
    }

    /**
     * Pattern entries alternate wait and buzz times in ms (wait 0, buzz 100, wait 200, buzz 300,
     * wait 400), and repeat index 0 loops the whole 1000 ms cycle until stopVibrate cancels it.
     */
    public void startVibrate() {
        //1000ms = 1(s)

        //noinspection PrimitiveArrayArgumentCanBeReplacedByIntVarargs
        long[] pattern = {
                0,100,200,
                300,400
        };

        // The vibrator is fetched lazily, so stopVibrate does nothing before the first start.
        if (vibrator == null) vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, 0);
    }

    public void stopVibrate(){
        if (vibrator != null)
            vibrator.cancel();
    }

    /**
     * Fetches the posting app's icon in the background and sets it on the header in onPostExecute,
     * which runs on the main thread; an unknown package shows the none_black drawable.
     */
    private class LoadApplicationIcon extends AsyncTask<String, String, String> {
        private Drawable icon;
        private String packagename;

        public LoadApplicationIcon(String packagename) {
            this.packagename = packagename;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                icon = MyApplication.context.getPackageManager().getApplicationIcon(packagename);
            } catch (PackageManager.NameNotFoundException e) {
                icon = AlertActivity.this.getResources().getDrawable(R.drawable.none_black);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String args) {
            ivAlertNoteIcon.setImageDrawable(icon);
        }
    }

}
