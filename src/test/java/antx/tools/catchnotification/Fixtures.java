/*
 * Shared helpers for the Robolectric tests. reset() sets static state back to known values, and
 * the activity tests call it from setUp. profile, catchRow, insert, exec and count reach the app's
 * tables through a new DbConn each time and close it afterwards. The remaining helpers build
 * notifications, write files, check a player's source and wait for background work.
 */
package antx.tools.catchnotification;

import android.app.Notification;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.android.billingclient.api.PurchaseRecord;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** Rows, notifications and files that the tests start from, and the host's state reset. */
final class Fixtures {

    /** A 1x1 GIF image. */
    static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1, 0, 0, 0, 0,
            44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

    /**
     * No instances; the class holds only static helpers.
     */
    private Fixtures() {
    }

    /** Statics outlive a test's application, so each test starts them anew; the host's audio answers. */
    static void reset() {
        MyApplication.PhoneState = false;
        MyApplication.alertActivityVisible = false;
        MyApplication.nCatchService = null;
        GalleryCategory.items.clear();
        // Each test starts without the full version, so a test that buys it does not affect the
        // next one.
        PurchaseRecord.setPurchasedForTest(MyApplication.FULL_VERSION_SKU, false);
        // US default, so texts match the English resources unless a test switches the locale.
        Locale.setDefault(Locale.US);
        // Every media source reports a 1000 ms length and no prepare delay, so players can prepare
        // and play any Uri without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Adds a profile with vibration on, volume 5 and tune.mp3, and returns the new id_profile.
     */
    static int profile(String name, int type, String melodyUri) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("type", type);
        cv.put("vibration", 1);
        cv.put("melody", "tune.mp3");
        cv.put("melodyUri", melodyUri);
        cv.put("volumeLevel", 5);
        return insert("profiles", cv);
    }

    /**
     * Adds an enabled catch and returns its id_catch. keepHistory is the value stored in
     * keep_history, where 0 means off.
     */
    static int catchRow(String pack, String keywords, String stopwords, int profile, int keepHistory, int from, int to) {
        ContentValues cv = new ContentValues();
        cv.put("package", pack);
        cv.put("keywords", keywords);
        cv.put("stopwords", stopwords);
        cv.put("id_profile", profile);
        cv.put("enable", 1);
        cv.put("keep_history", keepHistory);
        cv.put("activefrom", from);
        cv.put("activeto", to);
        return insert("catches", cv);
    }

    static int insert(String table, ContentValues cv) {
        SQLiteDatabase db = new DbConn(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // SQLiteDatabase.insert returns the new rowid, or -1 on failure; the cast to int holds for
        // the small ids these tests create.
        int id = (int) db.insert(table, null, cv);
        db.close();
        return id;
    }

    static void exec(String sql, Object... args) {
        SQLiteDatabase db = new DbConn(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL(sql, args);
        db.close();
    }

    static long count(String query) {
        SQLiteDatabase db = new DbConn(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The query must return one row holding one number, as count(*) does.
        long n = android.database.DatabaseUtils.longForQuery(db, query, null);
        db.close();
        return n;
    }

    static StatusBarNotification sbn(String pkg, String title, String text) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "test")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(text).build();
        // Notification id 7 with no tag; pkg is used both as the package and as the op package.
        return new StatusBarNotification(pkg, pkg, 7, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The player plays the given Uri through the host's audio. */
    static void assertSource(String uri, android.media.MediaPlayer player) {
        org.junit.Assert.assertTrue(player.isPlaying());
        org.junit.Assert.assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(uri)),
                shadowOf(player).getDataSource());
    }

    static File write(File file, byte[] data) throws IOException {
        // Creates any missing folders, such as NotificationCatchApp, before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Lets background work (AsyncTask, Giphy's executor) finish and runs what it posted to the main thread. */
    static void settle() throws InterruptedException {
        // About one second in all: 50 rounds of a 20 ms sleep, with the main looper drained after
        // each.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
