/*
 * Holds one sound profile's settings, filled either from built-in defaults or from one row of the
 * profiles table. A non-positive id builds a default profile in memory with no database access. A
 * positive id opens DbConn on MyApplication.getAppContext(), reads that row, copies its columns
 * into the fields and closes the cursor and the database. When no row matches, a second default
 * set is used, which differs from the first in type and melody.
 */
package antx.tools.catchnotification;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SoundProfile {
    private int id; //идентификатор профиля
    public String name; // имя профиля
    public int type; // тип профиля
    public boolean vibration; // вибрация
    public String melody; // мелодия (аудиофайл)
    public Uri melodyUri; // URI аудио-файла
    public int volumeLevel; // уровень громкости
    public boolean sysvol; // Звук как на телефоне
    /**
     * Not a column of its own: it is derived from the three-way sysvol column when the row is
     * read.
     */
    public boolean ignoreSilence; // Игнорировать режим "В тишину" в настройках системы
    public int stopsec; // количество секунд для остановки мелодии
    public String backimg; //фоновое изображение
    public boolean repeat; //зацикливание мелодии
    public boolean stopafterplay; // остановка после проигрывания

    SoundProfile(int id_profile) {
        // Non-positive ids (a profile not yet saved, for example) get type 0, melody "default",
        // volume 7 and a 60-second stop.
        if (id_profile <= 0) {
            id = id_profile;
            name = "";
            type = 0;
            vibration = true;
            melody = "default";
            melodyUri = null;
            volumeLevel = 7;
            sysvol = true;
            ignoreSilence = false;
            stopsec = 60;
            backimg = "";
            stopafterplay = false;
            repeat = true;
        } else {
            Context c = MyApplication.getAppContext();
            DbConn dbHelper = new DbConn(c);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // id_profile is an int, so the concatenated text is always a plain number.
            Cursor cursor = db.rawQuery("SELECT name, type, vibration, melody, melodyUri, volumeLevel, sysvol, stopsec, backimg, repeat, stopafterplay FROM profiles WHERE id_profile = " + id_profile, null);

            // If the cursor has rows but moveToFirst fails, every field keeps its Java default,
            // including id 0 and null strings.
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    id = id_profile;
                    // определяем номера столбцов
                    int nameIndex = cursor.getColumnIndex("name");
                    name = cursor.getString(nameIndex);
                    int typeIndex = cursor.getColumnIndex("type");
                    type = cursor.getInt(typeIndex);
                    int vibrationIndex = cursor.getColumnIndex("vibration");
                    if (cursor.getInt(vibrationIndex) == 0) {
                        vibration = false;
                    } else {
                        vibration = true;
                    }
                    int melodyIndex = cursor.getColumnIndex("melody");
                    melody = cursor.getString(melodyIndex);
                    int melodyUriIndex = cursor.getColumnIndex("melodyUri");
                    melodyUri = Uri.parse(cursor.getString(melodyUriIndex));
                    int volumeLevelIndex = cursor.getColumnIndex("volumeLevel");
                    volumeLevel = cursor.getInt(volumeLevelIndex);
                    int sysvolIndex = cursor.getColumnIndex("sysvol");
                    // The column encodes two flags: 0 gives sysvol false and ignoreSilence true;
                    // -1 gives both false; any other value, such as 1, gives sysvol true and
                    // ignoreSilence false.
                    if (cursor.getInt(sysvolIndex) == 0) {
                        sysvol = false;
                        ignoreSilence = true;
                    } else if (cursor.getInt(sysvolIndex) == (-1)){
                        sysvol = false;
                        ignoreSilence = false;
                    } else {
                        sysvol = true;
                        ignoreSilence = false;
                    }
                    int stopsecIndex = cursor.getColumnIndex("stopsec");
                    stopsec = cursor.getInt(stopsecIndex);
                    int backimgIndex = cursor.getColumnIndex("backimg");
                    backimg = cursor.getString(backimgIndex);
                    // A NULL column becomes "", matching the empty background of the default
                    // profiles.
                    if (backimg == null) { backimg = ""; }
                    int repeatIndex = cursor.getColumnIndex("repeat");
                    // Any non-zero integer counts as true, as with vibration above.
                    repeat = cursor.getInt(repeatIndex) != 0;
                    int stopafterplayIndex = cursor.getColumnIndex("stopafterplay");
                    stopafterplay = cursor.getInt(stopafterplayIndex) != 0;
                }
            } else {
                // No matching row: the id is kept but the defaults differ from the non-positive
                // case, with type 1 and an empty melody instead of type 0 and "default".
                id = id_profile;
                name = "";
                type = 1;
                vibration = true;
                melody = "";
                melodyUri = null;
                volumeLevel = 7;
                sysvol = true;
                ignoreSilence = false;
                stopsec = 60;
                backimg = "";
                stopafterplay = false;
                repeat = true;
            }
            // Both are closed whichever branch ran, so each construction opens and releases its
            // own connection.
            cursor.close();
            db.close();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
