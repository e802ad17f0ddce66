package antx.tools.catchnotification;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric. The application class and the launcher
 * activity come from the manifest, the listener service is created and connected, and the host's
 * audio answers. A first catch is entered on the catch editor as a user would, and the main screen
 * is then drawn to target/main-screen.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(NCatchService.class).create().get().onListenerConnected();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> main = Robolectric.buildActivity(launcher, launch).setup();

        android.database.sqlite.SQLiteDatabase db = new DbConn(app).getReadableDatabase();
        boolean noCatch = android.database.DatabaseUtils.queryNumEntries(db, "catches") == 0;
        db.close();
        if (noCatch) {
            main.pause();
            ActivityController<CatchesActivity> editor = Robolectric.buildActivity(CatchesActivity.class).setup();
            ((EditText) editor.get().findViewById(R.id.edKeywords)).setText("meeting \"call me\"");
            editor.pause().stop().destroy();
            main.resume();
        }
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen drawn to " + png.getAbsolutePath());
    }
}
