package antx.tools.catchnotification;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.android.billingclient.api.PurchaseRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Application state shared by the screens and the listener: preferences, the installed apps, the
 * call state and the licence.
 */
public class MyApplication extends Application {

    /** The store's product id of the full version. */
    public static final String FULL_VERSION_SKU = "full_version";
    private static final String PREFS = "NCatchPrefs";

    public static Context context;
    public static volatile boolean PhoneState = false;
    public static volatile boolean alertActivityVisible = false;
    public static boolean debug_mode = false;
    public static NCatchService nCatchService;

    public MainActivity mainActivity;
    /** "Any application" first, then the installed launchable apps by name. */
    public ArrayList<AppProperty> appList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        loadAppList();
    }

    public static Context getAppContext() {
        return context;
    }

    private void loadAppList() {
        appList.clear();
        appList.add(new AppProperty());
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppProperty> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            AppProperty app = new AppProperty();
            app.appName = info.loadLabel(pm).toString();
            app.packageName = info.activityInfo.packageName;
            app.icon = info.loadIcon(pm);
            apps.add(app);
        }
        Collections.sort(apps, new Comparator<AppProperty>() {
            @Override
            public int compare(AppProperty a, AppProperty b) {
                return a.appName.compareToIgnoreCase(b.appName);
            }
        });
        appList.addAll(apps);
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** A missing key reads -1. */
    public static int getIntPref(String key) {
        return prefs().getInt(key, -1);
    }

    public static void setPref(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** A missing key reads "". */
    public static String getStringPref(String key) {
        return prefs().getString(key, "");
    }

    public static void setPref(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** Whether the app store records the full-version purchase. */
    public static boolean fullVersion() {
        return PurchaseRecord.isPurchased(FULL_VERSION_SKU);
    }

    /** Whether the device's language is Russian. */
    public static boolean rusUser() {
        return "ru".equals(Locale.getDefault().getLanguage());
    }

    /** The file path behind a content Uri, from MediaStore's DATA column. */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        try {
            int column = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            cursor.moveToFirst();
            return cursor.getString(column);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /** Whether pref "default" holds a sound ("NULL" or nothing means none). */
    public static boolean hasDefaultSound() {
        String sound = getStringPref("default");
        return !sound.isEmpty() && !sound.equals("NULL");
    }

    /**
     * While a default sound is set, the system's own notification sound is muted, so that the
     * app's default sound plays in its place. Only below Oreo: from there on NCatchService.getSound
     * never reports a sound request, so the app would not play it and notifications would be silent.
     */
    public void disableBuildInNotificationSound() {
        if (hasDefaultSound() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
        }
    }

    public void enableBuildInNotificationSound() {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
    }
}
