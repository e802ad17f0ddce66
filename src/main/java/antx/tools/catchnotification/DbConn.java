/*
 * Creates and upgrades the SQLite database "ncdata" at schema version 8, with three tables. The
 * catches table holds matching rules: package, keywords, stopwords, an active window and a profile
 * id. The profiles table holds sound settings, and history holds recorded notifications linked to
 * a catch by id_catch. onCreate builds the version-8 schema directly and seeds one profile with id
 * 1. onUpgrade reaches the same columns by adding them one step at a time inside a single
 * transaction. Any column added to one path has to be added to the other, or new and upgraded
 * installs end up with different tables.
 */
package antx.tools.catchnotification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbConn extends SQLiteOpenHelper {
    public DbConn(Context context) {
        // The version passed here must equal the newVersion == 8 check in onUpgrade. With any
        // other target, onUpgrade runs no statements.
        super(context, "ncdata", null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table catches (id_catch integer primary key autoincrement," +
                "package text," +
                "keywords text," +
                "id_profile integer," +
                "enable integer," +
                "keep_history integer default 0," +
                "stopwords text," +
                "activefrom integer default 0," +
                "activeto integer default 0);");
        sqLiteDatabase.execSQL("create table profiles (id_profile integer primary key autoincrement," +
                "name text," +
                "type integer," +
                "vibration integer," +
                "melody text," +
                "melodyUri text," +
                "volumeLevel integer," +
                "sysvol integer default 1," +
                "stopsec integer default 60," +
                "backimg text default \'\'," +
                "repeat integer default 1," +
                "stopafterplay integer default 0);");
        // This positional insert follows the column order of the create statement above:
        // id_profile 1, name, type 0, vibration 1, melody 'default', melodyUri '', volumeLevel 7,
        // sysvol 1, stopsec 60, backimg '', repeat 1, stopafterplay 0. A new profiles column needs
        // a value here too, or SQLite rejects the insert because the value count differs from the
        // column count.
        sqLiteDatabase.execSQL("insert into profiles values (1, 'Default sound profile', 0, 1, 'default', '', 7, 1, 60, '', 1, 0);");
        sqLiteDatabase.execSQL("create table history (id_history integer primary key autoincrement," +
                "id_catch integer," +
                "n_package text," +
                "n_head text," +
                "n_text text," +
                "n_intent text," +
                "n_datetime integer default 0);");
        // onUpgrade creates these two history indexes under the same names when it adds the
        // history table.
        sqLiteDatabase.execSQL("create index `id_catch_idx` ON `history` (`id_catch` ASC);");
        sqLiteDatabase.execSQL("create index `datetime_idx` ON `history` (`n_datetime` DESC);");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Each step below tests oldVersion <= n, so a database at that version gets every later
        // step in order. For example, from 3 it gains keep_history and history, then stopwords,
        // activefrom and activeto, backimg, and finally repeat and stopafterplay.
        if (newVersion == 8)
        {
            // If any statement throws, setTransactionSuccessful is skipped and endTransaction
            // rolls back every step, so the database is never left half-migrated. The exception
            // still leaves onUpgrade.
            sqLiteDatabase.beginTransaction();
            try {
                // Only a version-1 database runs this step, because it tests equality rather than
                // <=.
                if (oldVersion == 1) {
                    sqLiteDatabase.execSQL("alter table profiles add column sysvol integer default 1;");
                    // Profiles that already exist get sysvol 0, while the profile seeded by
                    // onCreate and later inserts that omit the column get 1.
                    sqLiteDatabase.execSQL("update profiles set sysvol = 0;");
                }
                if (oldVersion <= 2) {
                    sqLiteDatabase.execSQL("alter table profiles add column stopsec integer default 60;");
                }
                if (oldVersion <= 3) {
                    sqLiteDatabase.execSQL("alter table catches add column keep_history integer default 0;");
                    // These statements match onCreate, since the history table and its indexes
                    // first appear in version 4.
                    sqLiteDatabase.execSQL("create table history (id_history integer primary key autoincrement," +
                            "id_catch integer," +
                            "n_package text," +
                            "n_head text," +
                            "n_text text," +
                            "n_intent text," +
                            "n_datetime integer default 0);");
                    sqLiteDatabase.execSQL("create index `id_catch_idx` ON `history` (`id_catch` ASC);");
                    sqLiteDatabase.execSQL("create index `datetime_idx` ON `history` (`n_datetime` DESC);");
                }
                if (oldVersion <= 4) {
                    // Rows upgraded here get '' for stopwords. In a table built by onCreate the
                    // column has no default, so an insert that omits it stores null.
                    sqLiteDatabase.execSQL("alter table catches add column stopwords text default \'\';");
                }
                if (oldVersion <= 5) {
                    sqLiteDatabase.execSQL("alter table catches add column activefrom integer default 0;");
                    sqLiteDatabase.execSQL("alter table catches add column activeto integer default 0;");
                }
                if (oldVersion <= 6) {
                    sqLiteDatabase.execSQL("alter table profiles add column backimg text default \'\';");
                }
                if (oldVersion <= 7)
                {
                    sqLiteDatabase.execSQL("alter table profiles add column repeat integer default 1;");
                    sqLiteDatabase.execSQL("alter table profiles add column stopafterplay integer default 0;");
                }
                sqLiteDatabase.setTransactionSuccessful();
            }
            finally {
                sqLiteDatabase.endTransaction();
            }
        }
    }
}
