package antx.tools.catchnotification;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One catch: the app, keywords and stop words it watches, the sound profile that answers it, its
 * history and its active hours. Id 0 is a new catch that is not stored yet.
 */
public class NotificationCatch {

    private int id;
    public AppProperty app;
    public String keywords;
    public String stopwords;
    public SoundProfile soundProfile;
    public boolean enable;
    public boolean keepHistory;
    public int sizeHistory;
    public int activeFrom;
    public int activeTo;

    /**
     * Loads row id_catch of the catches table. A new catch (or an id with no row) watches any
     * application with the default profile 1, is enabled and offers a history of 100.
     */
    NotificationCatch(int id_catch) {
        id = 0;
        app = new AppProperty();
        keywords = "";
        stopwords = "";
        enable = true;
        keepHistory = false;
        sizeHistory = 100;
        activeFrom = 0;
        activeTo = 0;
        int idProfile = 1;
        if (id_catch > 0) {
            SQLiteDatabase db = new DbConn(MyApplication.getAppContext()).getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT package, keywords, stopwords, id_profile, enable, keep_history, activefrom, activeto FROM catches WHERE id_catch = ?",
                    new String[]{String.valueOf(id_catch)});
            if (cursor.moveToFirst()) {
                id = id_catch;
                setApp(cursor.getString(cursor.getColumnIndex("package")));
                keywords = text(cursor, "keywords");
                stopwords = text(cursor, "stopwords");
                idProfile = cursor.getInt(cursor.getColumnIndex("id_profile"));
                enable = cursor.getInt(cursor.getColumnIndex("enable")) > 0;
                int history = cursor.getInt(cursor.getColumnIndex("keep_history"));
                keepHistory = history > 0;
                if (keepHistory) sizeHistory = history;
                activeFrom = cursor.getInt(cursor.getColumnIndex("activefrom"));
                activeTo = cursor.getInt(cursor.getColumnIndex("activeto"));
            }
            cursor.close();
            db.close();
        }
        soundProfile = new SoundProfile(idProfile);
    }

    private static String text(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return value == null ? "" : value;
    }

    /** An empty package stays "any application"; others take name and icon from the package manager. */
    private void setApp(String packageName) {
        if (packageName == null || packageName.isEmpty()) return;
        app.packageName = packageName;
        app.appName = packageName;
        PackageManager pm = MyApplication.getAppContext().getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            app.appName = pm.getApplicationLabel(info).toString();
            app.icon = pm.getApplicationIcon(info);
        } catch (PackageManager.NameNotFoundException e) {
            // An app that is gone keeps its package as its name and the placeholder icon.
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
