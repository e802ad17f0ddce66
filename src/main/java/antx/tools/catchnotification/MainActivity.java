/*
 * The app's start screen: it lists the notification catches and the sound profiles, each opening
 * its own editing screen. It also holds the catching switch, the way to the notification-listener
 * settings and the choice of the default sound. Both lists are reloaded from the database in
 * onResume, and the catches' enable flags are written back in onPause, so edits from other screens
 * show on return and switch changes are kept. At start it asks for the storage and phone-state
 * permissions and creates the app folder once storage is allowed.
 */
package antx.tools.catchnotification;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher: the catches and the stored profiles, the catching switch, the way to the
 * notification-listener settings and the default sound.
 */
public class MainActivity extends AppCompatActivity {

    public static final String[] INITIAL_PERMS_RW = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * These request codes tell the permission answer and the ringtone picker's result apart in
     * their callbacks.
     */
    private static final int INITIAL_REQUEST = 1336;
    private static final int DEFAULT_SOUND_REQUEST = 1338;

    /**
     * Filled by getProfilesListDb; the profile adapter holds this same list, so it is refilled in
     * place and not reassigned.
     */
    public ArrayList<SoundProfile> profilesList = new ArrayList<>();
    private final ArrayList<NotificationCatch> catchesList = new ArrayList<>();
    private CatchAdapter catchAdapter;
    private ProfileAdapter profileAdapter;
    private DbConn dbConn;
    private Button btnListenerSettings;
    private TextView tvDefaultSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((MyApplication) getApplication()).mainActivity = this;
        dbConn = new DbConn(this);

        ListView lvCatches = findViewById(R.id.lvCatches);
        catchAdapter = new CatchAdapter(this, catchesList);
        lvCatches.setAdapter(catchAdapter);
        lvCatches.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes catchesList, the same list that was handed to CatchAdapter.
                openCatch(catchesList.get(i).getId());
            }
        });
        findViewById(R.id.btnNewCatch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new-catch button opens CatchesActivity with id 0 instead of a stored catch's
                // id.
                openCatch(0);
            }
        });

        ListView lvProfiles = findViewById(R.id.lvProfiles);
        profileAdapter = new ProfileAdapter(this, profilesList);
        lvProfiles.setAdapter(profileAdapter);
        lvProfiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(MainActivity.this, ProfilesActivity.class);
                intent.putExtra("id_profile", profilesList.get(i).getId());
                startActivity(intent);
            }
        });

        SwitchCompat swService = findViewById(R.id.swService);
        // Only a stored 1 checks the switch; a pref that was never set reads -1 and leaves the
        // switch off.
        swService.setChecked(MyApplication.getIntPref("Service") == 1);
        swService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                MyApplication.setPref("Service", checked ? 1 : 0);
            }
        });

        btnListenerSettings = findViewById(R.id.btnListenerSettings);
        btnListenerSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(NCatchService.getIntentNotificationListenerSettings());
            }
        });

        tvDefaultSound = findViewById(R.id.tvDefaultSound);
        tvDefaultSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                String sound = MyApplication.getStringPref("default");
                // With no default sound, the picker gets null as the current choice; otherwise the
                // stored string is parsed back into the Uri it was saved from.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, MyApplication.hasDefaultSound() ? Uri.parse(sound) : null);
                startActivityForResult(intent, DEFAULT_SOUND_REQUEST);
            }
        });
        findViewById(R.id.ibPlayDefault).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The default sound is played by the listener, so only while it runs.
                if (MyApplication.nCatchService != null && MyApplication.hasDefaultSound()) {
                    MyApplication.nCatchService.playDefaultSound(true);
                }
            }
        });

        // The call state comes with storage in one request: PhoneStateBroadcastReceiver needs it.
        String[] perms = {INITIAL_PERMS_RW[0], INITIAL_PERMS_RW[1], Manifest.permission.READ_PHONE_STATE};
        // Below Android M, permissions are granted at install, so the folder is created straight
        // away; the request is made only while any of the three permissions is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (checkSelfPermission(perms[0]) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(perms[1]) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(perms[2]) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(perms, INITIAL_REQUEST);
        } else {
            createAppFolder();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first answer, read storage as perms lists it, decides whether the folder is
        // created.
        if (requestCode == INITIAL_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createAppFolder();
        }
    }

    /** NotificationCatchApp on external storage keeps the downloaded sounds and GIFs. */
    private static void createAppFolder() {
        new File(Environment.getExternalStorageDirectory(), "NotificationCatchApp").mkdirs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCatches();
        getProfilesListDb();
        catchAdapter.notifyDataSetChanged();
        profileAdapter.notifyDataSetChanged();
        // The settings button is hidden while this app is among the enabled notification
        // listeners, and it shows again if that access is revoked while the screen is away.
        boolean listener = NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName());
        btnListenerSettings.setVisibility(listener ? View.GONE : View.VISIBLE);
        // The stored pref is the Uri string written by onActivityResult.
        tvDefaultSound.setText(MyApplication.hasDefaultSound() ? soundTitle(Uri.parse(MyApplication.getStringPref("default"))) : getString(R.string.MainActivity_nodefault));
    }

    /** The sound's title as the ringtone picker shows it; a sound that can't be opened has none, so its file name. */
    private String soundTitle(Uri sound) {
        Ringtone ringtone = RingtoneManager.getRingtone(this, sound);
        // getRingtone gives null when the sound can't be resolved, and then a path ending in
        // "/NotificationCatchApp/beep.mp3" shows as "beep.mp3".
        return ringtone == null ? sound.getLastPathSegment() : ringtone.getTitle(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The catch switches only write into the list; their state is stored here.
        SQLiteDatabase db = dbConn.getWritableDatabase();
        // Each catch's row is updated by its id, and enable is stored as the text "1" or "0".
        for (NotificationCatch notificationCatch : catchesList) {
            ContentValues values = new ContentValues();
            values.put("enable", notificationCatch.enable ? "1" : "0");
            db.update("catches", values, "id_catch = ?", new String[]{String.valueOf(notificationCatch.getId())});
        }
        db.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DEFAULT_SOUND_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // Choosing silent in the picker returns no Uri, which is stored as "NULL" and read by
            // hasDefaultSound as no sound.
            MyApplication.setPref("default", uri == null ? "NULL" : uri.toString());
        }
    }

    private void openCatch(int id) {
        Intent intent = new Intent(this, CatchesActivity.class);
        intent.putExtra("id_catch", id);
        startActivity(intent);
    }

    private void loadCatches() {
        catchesList.clear();
        // Ordered by id so that list positions stay stable between reloads.
        for (int id : ids("SELECT id_catch FROM catches ORDER BY id_catch")) {
            catchesList.add(new NotificationCatch(id));
        }
    }

    /** Reloads profilesList from the profiles table. */
    public void getProfilesListDb() {
        profilesList.clear();
        for (int id : ids("SELECT id_profile FROM profiles ORDER BY id_profile")) {
            profilesList.add(new SoundProfile(id));
        }
    }

    /**
     * Collects the first column of every row as ints, opening and closing the database on each
     * call.
     */
    private ArrayList<Integer> ids(String query) {
        ArrayList<Integer> ids = new ArrayList<>();
        SQLiteDatabase db = dbConn.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        db.close();
        return ids;
    }
}
