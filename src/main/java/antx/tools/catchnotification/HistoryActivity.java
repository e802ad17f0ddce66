/*
 * Shows the notification history of one catch as a list. onCreate reads the history rows for the
 * id_catch extra in one query and turns each row into a map keyed by FIELDS. In each map the
 * package is replaced by its app label and the epoch time is formatted for the device's locale.
 * The maps are then bound to the list through a SimpleAdapter.
 */
package antx.tools.catchnotification;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The notifications kept for the catch given in the "id_catch" extra, newest first.
 */
public class HistoryActivity extends AppCompatActivity {

    /**
     * These names serve both as the row map keys and as the SimpleAdapter "from" array, so their
     * order must match the four view ids given with them.
     */
    private static final String[] FIELDS = {"app", "head", "text", "time"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.HistoryActivity_title));

        // A missing extra reads 0, and the query then lists the rows stored with id_catch 0.
        int idCatch = getIntent().getIntExtra("id_catch", 0);
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        SQLiteDatabase db = new DbConn(this).getWritableDatabase();
        // Rows with the same n_datetime are ordered by id_history descending, so the one inserted
        // later comes first.
        Cursor cursor = db.rawQuery("SELECT n_package, n_head, n_text, n_datetime FROM history WHERE id_catch = ? ORDER BY n_datetime DESC, id_history DESC",
                new String[]{String.valueOf(idCatch)});
        while (cursor.moveToNext()) {
            Map<String, String> row = new HashMap<>();
            row.put(FIELDS[0], appName(cursor.getString(0)));
            row.put(FIELDS[1], cursor.getString(1));
            row.put(FIELDS[2], cursor.getString(2));
            // n_datetime holds seconds while DateFormat takes milliseconds: a stored 90 becomes
            // 90000 ms, which is 90 seconds past the epoch.
            row.put(FIELDS[3], DateFormat.getDateFormat(this).format(cursor.getLong(3) * 1000) + " "
                    + DateFormat.getTimeFormat(this).format(cursor.getLong(3) * 1000));
            rows.add(row);
        }
        cursor.close();
        db.close();

        ListView lvHistory = findViewById(R.id.lvHistory);
        lvHistory.setAdapter(new SimpleAdapter(this, rows, R.layout.adapter_history, FIELDS,
                new int[]{R.id.tvHistoryApp, R.id.tvHistoryHead, R.id.tvHistoryText, R.id.tvHistoryTime}));
    }

    private String appName(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An app that is no longer installed is shown by its package name.
            return packageName;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
