/*
 * Edits one sound profile row in the profiles table. onCreate wires the form, UpdateViews copies
 * the SoundProfile fields into the widgets, and commitData copies them back and either inserts or
 * updates the row. Widget listeners and picker results (ringtone, gallery file, downloaded GIF)
 * write to soundProfile directly, so soundProfile is the state every path shares. The profile is
 * saved on pause, on back or home (both also return id_profile to the caller), and before a check
 * run. A check run either opens AlertActivity with the profile as extras or plays a local preview
 * through a MediaPlayer, which raises the media stream and scales loudness with player gain.
 */
package antx.tools.catchnotification;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.giphy.sdk.core.models.Media;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ProfilesActivity extends AppCompatActivity implements View.OnClickListener {

    private DbConn dbConn;
    /**
     * Name from the "newname" extra, or empty when the extra is absent. UpdateViews offers it as a
     * suggested name only while the profile's own name is empty.
     */
    private String defaultName;
    private SoundProfile soundProfile;
    private EditText etProfileName;
    private CheckBox cbVibration;
    private EditText etSoundFileName;
    private SeekBar sbVolume;
    private TextView tvVolume;
    private Button btnDelete;
    private Button btnCheck;
    private Button btnGif;
    private CheckBox cbIgnoreSilence;
    private RadioButton rbAlert;
    private RadioButton rbMelody;
    private RadioButton rbStopAfterPlay;
    private RadioButton rbStopAfterSec;
    private RadioButton rbBackImageNone;
    private RadioButton rbBackImageGif;
    private CheckBox cbRepeat;
    private CheckBox cbSysvol;
    private Spinner spStopSec;
    /**
     * Stop-after values indexed by spinner position. onItemSelected maps a position to a value and
     * UpdateViews maps it back, so R.array.stopsec_array must list its twelve entries in the same
     * order.
     */
    private static final int[] STOPSEC_ARRAY = {200, 3, 5, 10, 15, 20, 30, 45, 60, 90, 120, 180};
    private ImageButton ibPlayPause;
    /**
     * Preview player. onClick replaces it on every start, and onPause releases it and sets it to
     * null.
     */
    private MediaPlayer mPlayer;
    private static final String TAG = "NCatchProfileA";

    /*
       For audio
    */
    private AudioManager audioManager;
    /**
     * Stream maxima are read once in onCreate. onClick uses them to put the media stream at full
     * level and to rescale the notification level onto the media range.
     */
    private int maxVolume;
    private int maxVolumeN;
    private int notifVolume;
    /**
     * Read again before each preview start, so initVolume is always the media level that the stop,
     * completion and pause paths restore.
     */
    private int initVolume;

    // For gif
    private GifGallery gifGallery;
    /**
     * Request codes that onActivityResult tells apart. The permission requests use the separate
     * codes 1337 and 1340.
     */
    private static final int REQUEST_RINGTONE = 64001;
    private GifImageView gifView;
    private static final int REQUEST_GALLERY = 64002;

    /**
     * Points at this activity. Dialog code checks that it is still set and that the activity is
     * not finishing before it shows an AlertDialog.
     */
    private final WeakReference<ProfilesActivity> profilesActivityWeakReference = new WeakReference<ProfilesActivity>(ProfilesActivity.this);
    private ImageView ivPoweredBy;
    private ProgressBar pbGifImage;

    /**
     * функция отображения данных
     */
    private void UpdateViews() {

        // Copies soundProfile into every widget. It runs at the end of onCreate and on every
        // onResume, so any edit not yet copied into soundProfile would be overwritten here. Type 0
        // disables the alert-only stop and background controls, and any other type enables them.
        etProfileName.setText(soundProfile.name);
        // The suggested name applies only to an unnamed profile, and only when the caller passed a
        // non-empty name.
        if (soundProfile.name.length() == 0 && defaultName.length() > 0) {
            etProfileName.setText(getResources().getString(R.string.name_for) + " " + defaultName);
        }

        if (soundProfile.type == 0) {
            rbMelody.setChecked(true);
            rbAlert.setChecked(false);

            rbStopAfterPlay.setEnabled(false);
            rbStopAfterSec.setEnabled(false);
            spStopSec.setEnabled(false);
            rbBackImageNone.setEnabled(false);
            rbBackImageGif.setEnabled(false);

        } else {
            rbAlert.setChecked(true);
            rbMelody.setChecked(false);

            rbStopAfterPlay.setEnabled(true);
            rbStopAfterSec.setEnabled(true);
            spStopSec.setEnabled(true);
            rbBackImageNone.setEnabled(true);
            rbBackImageGif.setEnabled(true);
        }

        cbVibration.setChecked(soundProfile.vibration);
        etSoundFileName.setText(soundProfile.melody);
        sbVolume.setProgress(soundProfile.volumeLevel);
        cbSysvol.setChecked(soundProfile.sysvol);
        cbIgnoreSilence.setChecked(soundProfile.ignoreSilence);

        // поиск порядкового номера для seconds (StopSec)
        int p = 0;
        // Scans for the stored value. The last match wins, and an unknown value leaves p at 0:
        // stopsec 15 selects position 4, while stopsec 7 falls back to position 0.
        for (int i = 0; i < STOPSEC_ARRAY.length; i++) {
            if (STOPSEC_ARRAY[i] == soundProfile.stopsec) {
                p = i;
            }
        }
        spStopSec.setSelection(p);
        // Must come after the type radios are set above, because setGifView shows a GIF only while
        // rbAlert is checked.
        setGifView(soundProfile.backimg);

        cbRepeat.setChecked(soundProfile.repeat);

        // Exactly one of the two stop radios ends up checked, chosen by stopafterplay.
        rbStopAfterSec.setChecked(!soundProfile.stopafterplay);
        rbStopAfterPlay.setChecked(soundProfile.stopafterplay);

        // cbRepeat активен, когда включен будильник и условие StopAfterSec
        cbRepeat.setEnabled(!(soundProfile.stopafterplay) && (soundProfile.type != 0));

    }

    /**
     * Функция проверки профиля
     */
    private void checkProfile() {
        // Type 1 runs a real alert. Any preview is stopped first, then AlertActivity receives
        // every setting as an extra, with checking set to true. Callers run commitData first so
        // the extras match the form.
        if (soundProfile.type == 1) {
            Log.d(TAG, "alarmActivityStart: Alarm activity starting ...");
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
            }
            Intent notificationDialog = new Intent(Intent.ACTION_MAIN);
            notificationDialog.setClass(MyApplication.context, AlertActivity.class);
            notificationDialog.putExtra("package", "");
            notificationDialog.putExtra("title", MyApplication.context.getResources().getString(R.string.Alert_header));
            if (soundProfile.melodyUri != null) {
                notificationDialog.putExtra("melody", soundProfile.melodyUri.toString());
            } else {
                notificationDialog.putExtra("melody", "");
            }
            notificationDialog.putExtra("vibration", soundProfile.vibration);
            notificationDialog.putExtra("volumeLevel", soundProfile.volumeLevel);
            // The extra is the inverse of sysvol: true means the alert should apply volumeLevel
            // itself.
            notificationDialog.putExtra("setvolume", !(soundProfile.sysvol));
            notificationDialog.putExtra("ignoreSilence", soundProfile.ignoreSilence);
            notificationDialog.putExtra("stopsec", soundProfile.stopsec);
            notificationDialog.putExtra("checking", true);
            notificationDialog.putExtra("backimg", soundProfile.backimg);
            notificationDialog.putExtra("stopafterplay", soundProfile.stopafterplay);
            notificationDialog.putExtra("repeat", soundProfile.repeat);
            MyApplication.alertActivityVisible = true;
            startActivity(notificationDialog);

        } else {
            // Melody profiles have no alert screen, so the check is the same play/pause toggle as
            // the button. Pressing Check again while the preview plays stops it.
            onClick(ibPlayPause);
        }
    }

    /**
     * функция записи в базу данных.
     */
    private void commitData() {

        // Copies the form into soundProfile, then writes every column. Id 0 means the profile is
        // new, so it is inserted and takes the generated row id; any other id updates its own row.
        // A blank or whitespace-only name is stored as the noname string.
        soundProfile.name = etProfileName.getText().toString().trim();
        if (soundProfile.name.length() == 0) {
            soundProfile.name = getResources().getString(R.string.noname);
        }
        soundProfile.volumeLevel = sbVolume.getProgress();
        soundProfile.vibration = cbVibration.isChecked();
        // When neither type radio is checked, the previous type is kept.
        if (rbAlert.isChecked()) {
            soundProfile.type = 1;
        }
        if (rbMelody.isChecked()) {
            soundProfile.type = 0;
        }
        Bundle bundle = new Bundle();
        if (rbAlert.isChecked()) {
            bundle.putString("type", "Alert");
        }
        if (rbAlert.isChecked()) {
            bundle.putString("type", "Melody");
        }
        soundProfile.sysvol = cbSysvol.isChecked();
        soundProfile.ignoreSilence = cbIgnoreSilence.isChecked();
        // stopsec is not read here because the spinner's selection listener already writes it to
        // soundProfile.
        soundProfile.stopafterplay = rbStopAfterPlay.isChecked();
        soundProfile.repeat = cbRepeat.isChecked();

        SQLiteDatabase db = dbConn.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("name", soundProfile.name);
        cv.put("type", soundProfile.type);
        cv.put("vibration", soundProfile.vibration);
        cv.put("melody", soundProfile.melody);
        // A missing URI is stored as an empty string rather than null.
        if (soundProfile.melodyUri != null) {
            cv.put("melodyUri", soundProfile.melodyUri.toString());
        } else {
            cv.put("melodyUri", "");
        }
        cv.put("volumeLevel", soundProfile.volumeLevel);
        // sysvol and ignoreSilence share one column. sysvol on gives 1; sysvol off with
        // ignoreSilence on gives 0; both off gives -1. ignoreSilence has no column of its own, so
        // it can only be recovered through this encoding.
        cv.put("sysvol", (soundProfile.sysvol || soundProfile.ignoreSilence ? (soundProfile.sysvol ? 1 : 0) : -1));

        cv.put("stopsec", soundProfile.stopsec);
        cv.put("backimg", soundProfile.backimg);
        cv.put("repeat", soundProfile.repeat);
        cv.put("stopafterplay", soundProfile.stopafterplay);

        // The id set by the insert is the one onBackPressed and the home button return to the
        // caller. It also makes later commits update the row instead of inserting again.
        if (soundProfile.getId() == 0) {
            soundProfile.setId((int) db.insert("profiles", null, cv));
        } else {
            db.update("profiles", cv, "id_profile = " + soundProfile.getId(), null);
        }
        db.close();
    }

    /**
     * функция удаления записи
     */
    private void deleteProfile() {
        // Profiles with id 1 or lower are never deleted, matching the hidden delete button in
        // onCreate. After the delete, every catches row that pointed at this profile is repointed
        // to profile 1, so no catch refers to a removed profile.
        if (soundProfile.getId() > 1) {
            SQLiteDatabase db = dbConn.getWritableDatabase();
            db.delete("profiles",
                    "id_profile = " + soundProfile.getId(), null);
            ContentValues cv = new ContentValues();
            cv.put("id_profile", "1");
            db.update("catches", cv, "id_profile = " + soundProfile.getId(), null);
            db.close();
        }
    }

    private boolean hasPermission(String permission) {

            // checkSelfPermission exists only from API 23. Callers reach this inside SDK_INT >= M
            // checks, or from onRequestPermissionsResult, which follows a requestPermissions call
            // made on those versions.
            return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);

    }

    /**
     * Отобразим гифку по имени
     *
     * @param gifName - name
     */
    private void setGifView(String gifName) {

        // Shows the named GIF from NotificationCatchApp on external storage, but only for alert
        // profiles. A null or empty name, or the melody type, hides the image, its credit view and
        // the progress bar. If the file cannot be opened, the None radio is checked instead, and
        // that radio's listener then clears soundProfile.backimg.
        if (gifName != null && !gifName.isEmpty() && rbAlert.isChecked()) {

            String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    File.separator + "NotificationCatchApp" + File.separator + gifName + ".gif";
            pbGifImage.setVisibility(View.GONE);
            gifView.setVisibility(View.VISIBLE);
            ivPoweredBy.setVisibility(View.VISIBLE);
            try {
                // GifDrawable throws IOException when the file is missing or unreadable, for
                // example when it has not been downloaded yet.
                GifDrawable gifFromPath = new GifDrawable( path );
                gifView.setImageDrawable( gifFromPath );
                // In every call shown, gifName comes from soundProfile.backimg or was just stored
                // there. backimg is therefore non-empty, and the GIF radio's listener does not
                // open the gallery again.
                rbBackImageGif.setChecked(true);
            } catch(IOException e) {
                gifView.setVisibility(View.GONE);
                ivPoweredBy.setVisibility(View.GONE);
                rbBackImageNone.setChecked(true);
            }
        } else {
            pbGifImage.setVisibility(View.GONE);
            gifView.setVisibility(View.GONE);
            ivPoweredBy.setVisibility(View.GONE);
        }

    }

    /**
     * Вызов диалога выбора мелодии оповещения
     */
    private void showFileChooser() {

        // On API 23 and later, a missing storage permission shows an explanation whose OK requests
        // it with code 1337. onRequestPermissionsResult then calls this method again once both
        // permissions are granted. Otherwise the folder is ensured and a dialog offers the two
        // sound sources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (profilesActivityWeakReference.get() != null && !profilesActivityWeakReference.get().isFinishing()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    String message = (MyApplication.context.getResources().getString(R.string.permission_storage_explanation));
                    alertDialogBuilder.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(MainActivity.INITIAL_PERMS_RW, 1337);
                            }
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return;
            }
        }

        // Checking sound-folder, creating if not exist
        File sdcard = Environment.getExternalStorageDirectory();
        // The same NotificationCatchApp folder holds the downloaded GIFs that setGifView reads.
        File appSoundDir = new File(sdcard.getAbsolutePath() + File.separator
                + "NotificationCatchApp");
        if (!appSoundDir.exists()) {
            appSoundDir.mkdirs();
        }

        if (profilesActivityWeakReference.get() != null && !profilesActivityWeakReference.get().isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // Offers two sources: GalleryActivity (REQUEST_GALLERY) or the system notification
            // ringtone picker (REQUEST_RINGTONE), opened with no preselected sound.
            alertDialogBuilder.setPositiveButton(R.string.ProfileActivity_gallery, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent intent = new Intent(ProfilesActivity.this, GalleryActivity.class);
                    startActivityForResult(intent, ProfilesActivity.REQUEST_GALLERY);
                }
            }).setNeutralButton(R.string.ProfileActivity_preinstalled, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, MyApplication.context.getResources().getString(R.string.ProfileActivity_choose_title));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                    startActivityForResult(intent, ProfilesActivity.REQUEST_RINGTONE);
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Диалог выбора GIF
     */
    private void showGifGallery() {
        // Same permission gate as showFileChooser, but with code 1340. A grant shows the gallery
        // directly from onRequestPermissionsResult, and a denial resets the background to None.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (profilesActivityWeakReference.get() != null && !profilesActivityWeakReference.get().isFinishing()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    String message = (MyApplication.context.getResources().getString(R.string.permission_storage_gif_explanation));
                    alertDialogBuilder.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();
                            requestPermissions(MainActivity.INITIAL_PERMS_RW, 1340);
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return;
            }

        }

        gifGallery.show(getSupportFragmentManager());
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Первый параметр код запроса.
        if (resultCode == RESULT_OK) {

            if (requestCode == ProfilesActivity.REQUEST_RINGTONE) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    try {
                        // A content URI from the ringtone picker is turned into a file path
                        // through MyApplication.getRealPathFromURI before it is stored.
                        if (uri.toString().startsWith("content")) {
                            soundProfile.melodyUri = Uri.parse(MyApplication.getRealPathFromURI(MyApplication.context, uri));
                        } else {
                            soundProfile.melodyUri = uri;
                        }
                        String tmpMelody = soundProfile.melodyUri.getPath();
                         // melody is the last path segment: /media/audio/notifications/Ping.ogg
                         // gives Ping.ogg. A path with no separator gives the whole path, since
                         // lastIndexOf returns -1 and the substring starts at 0.
                         soundProfile.melody = tmpMelody.substring(tmpMelody.lastIndexOf(File.separator) + 1, tmpMelody.length());
                        etSoundFileName.setText(soundProfile.melody);
                    } catch (Exception e) {
                    }
                }
            }
            if (requestCode == ProfilesActivity.REQUEST_GALLERY) {
                if (data != null) {
                    // GalleryActivity returns the choice as the string extra "uri", not as the
                    // intent's data.
                    Uri uri = Uri.parse(data.getStringExtra("uri"));
                    Log.d(TAG, "onActivityResult: uri = " + uri.toString());
                    if (uri != null) {
                        try {
                            if (uri.toString().startsWith("content")) {
                                String newUriText;
                                String rpURI = MyApplication.getRealPathFromURI(MyApplication.context, uri);
                                if (rpURI.startsWith(File.separator)) {
                                    newUriText = "file://" + rpURI;
                                } else {
                                    newUriText = rpURI;
                                }
                                uri = Uri.parse(newUriText);
                                Log.d(TAG, "onActivityResult: converting uri from content = " + uri.toString());
                            }
                            // The file must exist on disk before it is stored. Otherwise a toast
                            // reports it and the profile keeps its previous sound.
                            if (new File(uri.getPath()).exists()) {
                                soundProfile.melodyUri = uri;
                                String tmpMelody = soundProfile.melodyUri.getPath();
                                soundProfile.melody = tmpMelody.substring(tmpMelody.lastIndexOf(File.separator) + 1, tmpMelody.length());
                                etSoundFileName.setText(soundProfile.melody);
                            } else {
                                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.ProfileActivity_filenotfound), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "onActivityResult: Exception getting uri. " + e.getMessage());
                        }
                    }
                }
            }

        }
    }

    @Override
    public void onBackPressed() {

        // Saves before finishing and returns id_profile. For a new profile, that is the id
        // commitData just received from the insert.
        commitData();
        Intent intent = new Intent();
        intent.putExtra("id_profile", soundProfile.getId());
        setResult(RESULT_OK, intent);
        finish();

    }

    @Override
    public void onClick(View view) {
        // Toggles the preview. A playing player is stopped and the media stream restored to
        // initVolume. Otherwise a new player is created, volumes are adjusted and playback starts.
        if ((mPlayer != null) && (mPlayer.isPlaying())) {
            if (mPlayer != null) {
                mPlayer.stop();
                ibPlayPause.setImageResource(android.R.drawable.ic_media_play);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initVolume,
                        0);
            }
        } else {
            // A stopped or finished preview cannot start again; a new player takes its place.
            if (mPlayer != null) mPlayer.release();
            try {
                // The melody name "default" selects the bundled beep, and any other name plays
                // melodyUri. An exception, such as one from a null melodyUri, falls back to the
                // beep.
                if (! soundProfile.melody.equals("default")) {
                    Log.d(TAG, "onClick: playing = " + soundProfile.melodyUri.toString());
                    mPlayer = MediaPlayer.create(this, soundProfile.melodyUri);
                } else {
                    mPlayer = MediaPlayer.create(this, R.raw.default_beep);
                }
            } catch (Exception e) {
                mPlayer = MediaPlayer.create(this, R.raw.default_beep);
            }
            // MediaPlayer.create returns null for a source it cannot prepare.
            if (mPlayer == null) mPlayer = MediaPlayer.create(this, R.raw.default_beep);

            // Read fresh for each start, so stopping, completing or pausing restores the level the
            // user had just before this preview.
            initVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);    // Music = for media
            notifVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            Log.d(TAG, "onClick: initVolumeLevel = " + initVolume + "; notificationVolumeLevel = " + notifVolume);

            // When other audio is already playing, the stream level and gain are left alone and
            // the preview plays at the player's default volume.
            if (!audioManager.isMusicActive()) {
                Log.d(TAG, "Max media volume: " + maxVolume);
                Log.d(TAG, "Initial media volume: " + initVolume);
                Log.d(TAG, "Max notification volume: " + maxVolumeN);
                Log.d(TAG, "Notification volume: " + notifVolume);
                // The media stream goes to its maximum so that the player gain alone sets
                // loudness.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
                        0);
                float gain = 0;
                if (! soundProfile.sysvol)  {
                    // Slider progress p maps to gain 1 - log10(10 - p): p = 0 gives 0, p = 5 gives
                    // about 0.30, and p = 9 gives 1.
                    gain = (float) (1 - (Math.log(10 - sbVolume.getProgress()) / Math.log(10)));
                    Log.d(TAG, "onClick: set user volume level: " + sbVolume.getProgress());
                } else {
                    // With system volume, the notification level is rescaled to the media range
                    // and mapped the same way. For example, notifVolume 5 with maxVolumeN 7 and
                    // maxVolume 15 gives 75 / 7 = 10 by integer division, and a gain of 1 - ln 5 /
                    // ln 15, about 0.41.
                    int recalcNotifVolume = Math.round(notifVolume * maxVolume / maxVolumeN);
                    gain = (float) (1 - (Math.log(maxVolume - recalcNotifVolume) / Math.log(maxVolume)));
                    Log.d(TAG, "onClick: set notification volume level on media stream after approximations: " + Math.round(notifVolume * maxVolume / maxVolumeN));
                }
                if (mPlayer != null) {
                    mPlayer.setVolume(gain, gain);
                }

            }
            if (mPlayer != null) {
                // Looping is off, so the completion listener runs once at the end to reset the
                // icon and the media stream.
                mPlayer.setLooping(false);
                mPlayer.start();
                ibPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        // Runs when the preview finishes on its own. The stop branch above does
                        // the same two steps for a manual stop.
                        ibPlayPause.setImageResource(android.R.drawable.ic_media_play);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initVolume,
                                0);
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Finds views, attaches listeners, builds the profile for the id_profile extra and reads
        // the audio ranges. UpdateViews is called last, after every view field it touches has been
        // assigned.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profiles);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.ProfileActivity_title));

        gifView = findViewById(R.id.gifView);
        ivPoweredBy = findViewById(R.id.ivPoweredBy);
        pbGifImage = findViewById(R.id.pbGifImage);
        rbBackImageNone = findViewById(R.id.rbBackImageNone);
        rbBackImageGif = findViewById(R.id.rbBackImageGif);

        // GIF picker: choosing a Media downloads its original GIF to
        // NotificationCatchApp/<slug>.gif. The progress bar stays visible until the download
        // listener calls setGifView.
        gifGallery = new GifGallery(MyApplication.context);
        gifGallery.setOnSelectionListener(new GifGallery.OnSelectionListener() {
            @Override
            public void onSelected(Media media) {

                // The slug serves as both the file name and backimg, so the stored name and the
                // file on disk stay paired.
                final String gifTitle = media.getSlug();
                String url = media.getImages().getOriginal().getGifUrl();

                String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        File.separator + "NotificationCatchApp" + File.separator + gifTitle + ".gif";
                // A Media without an original GIF URL is ignored, and the profile keeps its
                // current background.
                if (url != null) {
                    new File(path).getParentFile().mkdirs();
                    pbGifImage.setVisibility(View.VISIBLE);
                    gifView.setVisibility(View.GONE);
                    ivPoweredBy.setVisibility(View.GONE);
                    DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL();
                    downloadFileFromURL.setOnDownloadCompleteListener(new DownloadFileFromURL.OnDownloadComplete() {
                        @Override
                        public void done() {
                            setGifView(gifTitle);
                        }
                    });
                    downloadFileFromURL.execute(url, path);
                    // backimg is set before the GIF radio is checked, so that radio's listener
                    // sees a non-empty name and does not reopen the gallery. It is set right away,
                    // not when the download ends.
                    soundProfile.backimg = gifTitle;
                    rbBackImageGif.setChecked(true);
                }

            }
        });

        // Choosing None hides the GIF and clears backimg, which commitData then stores as an empty
        // string.
        rbBackImageNone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    gifView.setVisibility(View.GONE);
                    ivPoweredBy.setVisibility(View.GONE);
                    // remove gif
                    soundProfile.backimg = "";
                }
            }
        });

        // Checking the GIF radio opens the gallery only when no GIF has been chosen yet. The Gif
        // button opens it every time.
        rbBackImageGif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    if (soundProfile.backimg.isEmpty()) {
                        showGifGallery();
                    }
                }
            }
        });

        btnGif = findViewById(R.id.buttonGif);
        btnGif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGifGallery();
            }
        });

        // The id is 0 when the extra is missing, which commitData treats as a new profile.
        soundProfile = new SoundProfile(getIntent().getIntExtra("id_profile", 0));
        dbConn = new DbConn(this);
        etProfileName = findViewById(R.id.etProfileName);
        defaultName = getIntent().getStringExtra("newname");
        if (defaultName == null) {
            defaultName = "";
        }
        cbRepeat = findViewById(R.id.cbRepeat);
        rbAlert = findViewById(R.id.rbAlert);
        rbMelody = findViewById(R.id.rbMelody);
         cbVibration = findViewById(R.id.cbVibration);

        etSoundFileName = findViewById(R.id.etSoundFileName);
        ibPlayPause = findViewById(R.id.ibPlayPause);
        tvVolume = findViewById(R.id.tvVolume);
        sbVolume = findViewById(R.id.sbVolume);
        cbIgnoreSilence = findViewById(R.id.cbIgnoreSilence);

        etSoundFileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }

        });

        ibPlayPause.setOnClickListener(this);

        // Progress runs from 0 to 10, the range the gain formula in onClick expects.
        sbVolume.setMax(10);
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dragging the slider changes a running preview only when the finger lifts, using
                // the same gain mapping as onClick.
                if ((mPlayer != null && mPlayer.isPlaying())) {
                    float gain = (float) (1 - (Math.log(10 - sbVolume.getProgress()) / Math.log(10)));
                    mPlayer.setVolume(gain, gain);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }
        });

        spStopSec = findViewById(R.id.spStopsec);
        // Spinner labels come from R.array.stopsec_array, and their positions must line up with
        // STOPSEC_ARRAY.
        ArrayAdapter<CharSequence> ar = ArrayAdapter.createFromResource(this,
                R.array.stopsec_array, android.R.layout.simple_spinner_item);
        ar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        rbStopAfterSec = findViewById(R.id.rbStopAfterSec);
        rbStopAfterPlay = findViewById(R.id.rbStopAfterPlay);

        // Each stop radio unchecks the other on click, so only one is checked at a time.
        rbStopAfterSec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbStopAfterPlay.setChecked(false);
                rbStopAfterSec.setChecked(true);
            }
        });
        rbStopAfterPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rbStopAfterSec.setChecked(false);
                rbStopAfterPlay.setChecked(true);
            }
        });

        spStopSec.setAdapter(ar);
        spStopSec.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view, int pos, long id) {
                        // The position indexes STOPSEC_ARRAY: position 4 stores 15.
                        soundProfile.stopsec = STOPSEC_ARRAY[pos];
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });
        // Enables the alert-only controls when the alert type is chosen and disables them
        // otherwise. It then re-runs setGifView, because a GIF is shown only for alert profiles.
        rbAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    rbStopAfterPlay.setEnabled(true);
                    rbStopAfterSec.setEnabled(true);
                    spStopSec.setEnabled(true);
                    rbBackImageNone.setEnabled(true);
                    rbBackImageGif.setEnabled(true);
                    // Repeat applies only when the alert stops after seconds.
                    cbRepeat.setEnabled(rbStopAfterSec.isChecked());

                } else {

                    rbStopAfterPlay.setEnabled(false);
                    rbStopAfterSec.setEnabled(false);
                    spStopSec.setEnabled(false);
                    rbBackImageNone.setEnabled(false);
                    rbBackImageGif.setEnabled(false);
                    cbRepeat.setEnabled(false);

                }
                setGifView(soundProfile.backimg);
            }
        });

        // Keeps cbRepeat's enabled state in step with this radio whenever its checked state
        // changes, including changes made by UpdateViews.
        rbStopAfterSec.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    cbRepeat.setEnabled(true);
                } else {
                    cbRepeat.setEnabled(false);
                }
            }
        });

        btnCheck = findViewById(R.id.btnProfileCheck);
        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves first, so the check runs with exactly what the form shows and the profile
                // has an id.
                commitData();
                checkProfile();
            }
        });

        btnDelete = findViewById(R.id.btnProfileDelete);
        // Profiles with id 1 or lower, including a new profile with id 0, get no delete button,
        // matching the guard in deleteProfile.
        if (soundProfile.getId() > 1) {
            btnDelete.setVisibility(View.VISIBLE);
        } else {
            btnDelete.setVisibility(View.GONE);
        }

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteProfile();
                // Finishes without setResult, so the caller receives a cancelled result and no id.
                finish();
            }
        });

        cbSysvol = findViewById(R.id.cbSysvol);
        // When system volume is on, it takes over loudness, so the profile's own volume slider and
        // ignoreSilence are disabled. The flag is also written straight into soundProfile.
        cbSysvol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tvVolume.setEnabled(false);
                    sbVolume.setEnabled(false);
                    soundProfile.sysvol = true;
                    cbIgnoreSilence.setEnabled(false);
                } else {
                    tvVolume.setEnabled(true);
                    sbVolume.setEnabled(true);
                    soundProfile.sysvol = false;
                    cbIgnoreSilence.setEnabled(true);
                }
            }
        });
        // Hardware volume keys then adjust the media stream, which is the stream the preview plays
        // on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        initVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);    // Music = for media
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        maxVolumeN = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        Log.d(TAG, "onCreate: Max media volume = " + maxVolume + ". Max notification volume = " + maxVolumeN);

        UpdateViews();
        // Keeps the keyboard hidden when the screen opens, even though the name field is editable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button saves and returns id_profile exactly as onBackPressed does. Other
            // items get the default handling.
            case android.R.id.home:
                commitData();
                Intent intent = new Intent();
                intent.putExtra("id_profile", soundProfile.getId());
                setResult(RESULT_OK, intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps soundProfile in step with the form, so the UpdateViews call
        // in onResume shows the user's edits instead of reverting them. It also stores the profile
        // when a picker or AlertActivity comes to the front.
        commitData();

        // The player is released and set to null, so the next preview builds a new one, and the
        // media stream returns to initVolume.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            ibPlayPause.setImageResource(android.R.drawable.ic_media_play);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initVolume,
                    0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Both storage permissions must be granted. The request code decides whether to reopen the
        // sound chooser (1337) or the GIF gallery (1340). On denial a message is shown, and for
        // the GIF request the None radio is checked, which clears backimg.
        switch (requestCode) {
            case 1337:
            case 1340:
                if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (requestCode == 1337) {
                        showFileChooser();
                    }
                    if (requestCode == 1340) {
                        gifGallery.show(getSupportFragmentManager());
                    }
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    String message = (MyApplication.context.getResources().getString(R.string.permission_error_message));
                    alertDialogBuilder.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    if (requestCode == 1340) {
                        rbBackImageNone.setChecked(true);
                    }
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onActivityResult when returning from a picker, and refreshes the form from
        // soundProfile, which onPause already brought up to date.
        UpdateViews();
    }
}
