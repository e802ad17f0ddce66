/*
 * Exercises DbConn's create and upgrade paths. For each older schema version, the test writes a
 * database file in that version's shape, stamps it with the version, and lets DbConn open it. Each
 * loop round then loads the catch and its profile through NotificationCatch and counts rows with
 * Fixtures. At the end of the round it deletes the file, so the next version starts from an empty
 * slate.
 */
package antx.tools.catchnotification;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The database: schema 8 on a new install, and files of every older version upgraded with their rows. */
@RunWith(RobolectricTestRunner.class)
public class DbConnTest {

    /** Creates the file as version v of the app left it, with one profile and one catch. */
    private static void oldDatabase(Application app, int v) {
        // Uses the same file name that DbConn opens, so the next getWritableDatabase finds this
        // file and upgrades it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ncdata"), null);
        // Columns appear by version: keep_history from 4, stopwords from 5, and activefrom and
        // activeto from 6. A v of 3, for example, builds none of them.
        db.execSQL("create table catches (id_catch integer primary key autoincrement, package text, keywords text, id_profile integer, enable integer"
                + (v >= 4 ? ", keep_history integer default 0" : "") + (v >= 5 ? ", stopwords text" : "")
                + (v >= 6 ? ", activefrom integer default 0, activeto integer default 0" : "") + ")");
        // sysvol exists from version 2, stopsec from 3 and backimg from 7.
        db.execSQL("create table profiles (id_profile integer primary key autoincrement, name text, type integer, vibration integer, melody text, melodyUri text, volumeLevel integer"
                + (v >= 2 ? ", sysvol integer default 1" : "") + (v >= 3 ? ", stopsec integer default 60" : "")
                + (v >= 7 ? ", backimg text default ''" : "") + ")");
        // The history table exists only from version 4 on.
        if (v >= 4) {
            db.execSQL("create table history (id_history integer primary key autoincrement, id_catch integer, n_package text, n_head text, n_text text, n_intent text, n_datetime integer default 0)");
        }
        // Inserts only columns that every version has, so the same statements work for v from 1 to
        // 7.
        db.execSQL("insert into profiles (id_profile, name, type, vibration, melody, melodyUri, volumeLevel) values (1, 'Old', 1, 0, 'a.mp3', 'file:///a.mp3', 3)");
        db.execSQL("insert into catches (package, keywords, id_profile, enable) values ('com.chat', 'meeting', 1, 1)");
        // Stamps the file with version v, so opening it through DbConn must bring it from v up to
        // 8.
        db.setVersion(v);
        db.close();
    }

    @Test
    public void everyOldVersionIsUpgradedToEightWithItsRowsKept() {
        Application app = RuntimeEnvironment.getApplication();
        for (int v = 1; v <= 7; v++) {
            oldDatabase(app, v);
            SQLiteDatabase db = new DbConn(app).getWritableDatabase();
            assertEquals(8, db.getVersion());
            db.close();

            NotificationCatch loaded = new NotificationCatch(1);
            assertEquals("meeting", loaded.keywords);
            assertEquals("com.chat", loaded.app.packageName);
            assertEquals("Old", loaded.soundProfile.name);
            // Only a version 1 file lacks sysvol and ends up false; files from version 2 on
            // already carry the column's default of 1.
            assertEquals(v == 1 ? false : true, loaded.soundProfile.sysvol);
            assertEquals(60, loaded.soundProfile.stopsec);
            assertEquals(true, loaded.soundProfile.repeat);
            assertEquals(0, Fixtures.count("SELECT count(*) FROM history"));
            // One catch crossed with one profile gives exactly one row, but only if the new
            // columns hold 0, 0 and 1.
            assertEquals(1, Fixtures.count("SELECT count(*) FROM catches, profiles WHERE activefrom = 0 AND stopafterplay = 0 AND repeat = 1"));
            // Deleted so that the next version builds its own file.
            app.deleteDatabase("ncdata");
        }
    }

    @Test
    public void aNewInstallHasTheDefaultProfile() {
        // With no file present, DbConn creates schema 8, and row 1 is the default profile.
        SoundProfile profile = new SoundProfile(1);
        assertEquals("Default sound profile", profile.name);
        assertEquals("default", profile.melody);
        assertEquals(0, profile.type);
    }
}
