/*
 * Exercises the sound gallery under Robolectric against a realtime-database tree that is read from
 * a local JSON file whose path goes in through a system property. setUp writes one sound file and
 * a tree whose root maps category names to counts and whose Birds node holds two sounds, and
 * tearDown clears the property again. Each test builds the gallery or the files screen and calls
 * Fixtures.settle() before the assertions that depend on loading or downloading. It then reaches
 * list rows through holder and clicks them. Downloaded sounds are expected at the path that kept
 * builds on external storage.
 */
package antx.tools.catchnotification;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sound gallery: categories and sounds from the realtime database, download, select and browse. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private Application app;
    /**
     * The tree file is written in setUp, rewritten by the broken-download test, and read back by
     * the select test to check the stored rating.
     */
    private File tree;
    /**
     * Only robin.mp3 is written here; owl.mp3 never exists, so owl's download fails in the
     * failed-download test.
     */
    private File sounds;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        app = RuntimeEnvironment.getApplication();
        sounds = new File(app.getCacheDir(), "server");
        Fixtures.write(new File(sounds, "robin.mp3"), new byte[]{1, 2, 3});
        // The root says Birds has 2 sounds and Bells 1; robin starts with rating 4, which
        // selecting it is expected to raise to 5.
        tree = Fixtures.write(new File(app.getCacheDir(), "tree.json"), ("{\"root\": {\"Birds\": 2, \"Bells\": 1},"
                + "\"Birds\": {\"robin\": {\"license\": \"CC0\", \"credit\": \"Ann\", \"url\": \"" + Uri.fromFile(new File(sounds, "robin.mp3")) + "\", \"rating\": 4},"
                + "\"owl\": {\"license\": \"CC-BY\", \"credit\": \"Bob\", \"url\": \"" + Uri.fromFile(new File(sounds, "owl.mp3")) + "\"}}}").getBytes(StandardCharsets.UTF_8));
        // Every activity built afterwards reads this tree; the broken-download test overwrites the
        // same file, so the path stays valid.
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, tree.getPath());
    }

    @After
    public void tearDown() {
        // Cleared so the property does not carry over into other test classes running in the same
        // JVM.
        System.clearProperty(FirebaseDatabase.FILE_PROPERTY);
    }

    /**
     * Takes the root view of the activity's first fragment as the RecyclerView;
     * findViewHolderForAdapterPosition gives null for a row not laid out, so callers use it only
     * after the list has been filled.
     */
    private static RecyclerView.ViewHolder holder(AppCompatActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().getFragments().get(0).getView();
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void categoriesComeFromTheRootNodeAndOpenTheirSounds() throws Exception {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Fixtures.settle();
        assertEquals(View.GONE, gallery.findViewById(R.id.pbCategoryWaiting).getVisibility());
        // Three entries for two root categories: position 0 is the browse entry clicked in the
        // next test, and Bells comes before Birds even though the root names Birds first.
        assertEquals(3, GalleryCategory.items.size());
        assertEquals("Bells", GalleryCategory.items.get(1).name);
        CategoryRecyclerViewAdapter.ViewHolder birds = (CategoryRecyclerViewAdapter.ViewHolder) holder(gallery, 2);
        // The count label shows the root's value for Birds, 2, not the number of sounds under the
        // Birds node.
        assertEquals("2", birds.mCnt.getText().toString());
        birds.mView.performClick();
        Intent files = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GalleryFilesActivity.class.getName(), files.getComponent().getClassName());
        // The category name travels as "categoryName", the same key that files() passes when it
        // opens the files screen directly.
        assertEquals("Birds", files.getStringExtra("categoryName"));

        // Checked without settling: a second gallery is expected to have its waiting indicator
        // hidden as soon as setup returns.
        GalleryActivity again = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.pbCategoryWaiting).getVisibility());
    }

    @Test
    public void browseOpensTheDocumentPickerOrElseTheBuiltInMp3Chooser() throws Exception {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Fixtures.settle();
        // Position 0 is the browse entry rather than a category.
        holder(gallery, 0).itemView.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // A picked document's URI is expected to come back unchanged as the "uri" string extra of
        // the gallery's own result.
        shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/song")));
        assertEquals("content://docs/song", shadowOf(gallery).getResultIntent().getStringExtra("uri"));

        // An mp3 inside a Music folder and a text file at the storage root give the built-in
        // chooser something to list and navigate.
        File song = Fixtures.write(new File(Environment.getExternalStorageDirectory(), "Music/song.mp3"), new byte[]{1});
        Fixtures.write(new File(Environment.getExternalStorageDirectory(), "notes.txt"), new byte[]{1});
        // With activity checking on, Robolectric resolves started intents against registered
        // activities, so the document picker finds no handler and the gallery must fall back to
        // its own chooser.
        shadowOf(app).checkActivities(true);
        GalleryActivity noPicker = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        holder(noPicker, 0).itemView.performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView files = (ListView) ((ViewGroup) chooser.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(2, files.getCount());
        // The first click at position 1 is expected to leave a two-entry list whose second entry
        // is the mp3; a second click on that same position then plays it.
        files.performItemClick(null, 1, 1);
        assertEquals(2, files.getCount());
        assertEquals(song, files.getItemAtPosition(1));
        files.performItemClick(null, 1, 1);
        Fixtures.assertSource(song.getPath(), ReflectionHelpers.getField(noPicker, "mPlayer"));
        // Confirming returns the played file's URI and finishes the gallery.
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.settle();
        assertEquals(Uri.fromFile(song).toString(), shadowOf(noPicker).getResultIntent().getStringExtra("uri"));
        assertTrue(noPicker.isFinishing());
    }

    /**
     * Opens the files screen for Birds the way the gallery does and settles, so the rows are
     * loaded before the caller reads them.
     */
    private GalleryFilesActivity files() throws Exception {
        GalleryFilesActivity activity = Robolectric.buildActivity(GalleryFilesActivity.class,
                new Intent(app, GalleryFilesActivity.class).putExtra("categoryName", "Birds")).setup().get();
        Fixtures.settle();
        return activity;
    }

    /**
     * The local copy that a download or a selection of the named sound is expected to produce.
     */
    private static File kept(String name) {
        return new File(Environment.getExternalStorageDirectory(), "NotificationCatchApp/" + name + ".mp3");
    }

    @Test
    public void aSoundIsDownloadedAndPlayedPausedAndItsInfoShown() throws Exception {
        GalleryFilesActivity activity = files();
        assertEquals(View.GONE, activity.findViewById(R.id.pbFilesWaiting).getVisibility());
        // Owl is at position 0 and robin at 1, the reverse of their order in the tree.
        GalleryFilesRecyclerViewAdapter.ViewHolder robin = (GalleryFilesRecyclerViewAdapter.ViewHolder) holder(activity, 1);
        assertEquals("robin", robin.mItem.name);

        robin.ivPlayFile.performClick();
        // Checked before settling: the progress indicator shows while the download is still
        // pending.
        assertEquals(View.VISIBLE, robin.pbWaitFile.getVisibility());
        Fixtures.settle();
        assertTrue(kept("robin").exists());
        assertEquals(View.VISIBLE, robin.ivPauseFile.getVisibility());
        android.media.MediaPlayer player = ReflectionHelpers.getField(activity, "mPlayer");
        // The player is expected to read the downloaded local copy, not the file URL from the
        // tree.
        Fixtures.assertSource(kept("robin").getPath(), player);

        robin.ivPauseFile.performClick();
        assertEquals(View.VISIBLE, robin.ivPlayFile.getVisibility());
        // Pausing swaps the icons back and stops playback without releasing the player.
        assertTrue(!player.isPlaying());

        robin.ivInfoFile.performClick();
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The dialog lists the file name with its .mp3 extension, then the license and credit
        // fields from the tree.
        assertEquals("Name: robin.mp3\nLicense: CC0\nCredits: Ann", info);
    }

    @Test
    public void selectCountsTheRatingDownloadsAndReturnsTheFileToTheProfile() throws Exception {
        GalleryFilesActivity activity = files();
        ((GalleryFilesRecyclerViewAdapter.ViewHolder) holder(activity, 1)).btnSelectFile.performClick();
        Fixtures.settle();
        // Read back from the tree file: selecting robin raises its rating from 4 to 5.
        assertEquals(5, new JSONObject(new String(Files.readAllBytes(tree.toPath()), StandardCharsets.UTF_8))
                .getJSONObject("Birds").getJSONObject("robin").getInt("rating"));
        Intent result = shadowOf(activity).getResultIntent();
        // The result points at the downloaded copy, so the file is expected to exist locally
        // before the URI is returned.
        assertEquals(Uri.fromFile(kept("robin")).toString(), result.getStringExtra("uri"));
        assertTrue(activity.isFinishing());

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Fixtures.settle();
        ((CategoryRecyclerViewAdapter.ViewHolder) holder(gallery, 2)).mView.performClick();
        // Opening a category is expected to start the files screen for a result, so that its reply
        // can be passed back.
        ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
        shadowOf(gallery).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The gallery is expected to pass the files screen's result on unchanged as its own
        // result.
        assertEquals(result, shadowOf(gallery).getResultIntent());
    }

    @Test
    public void aDownloadBrokenOffLeavesNoFileAndShowsTheError() throws Exception {
        // Port 0 picks a free ephemeral port, the backlog is 2, and binding to loopback keeps the
        // server local to the test.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // The sound's server sends a first chunk and drops the connection, for each of the
            // download's two requests.
            new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = server.accept()) {
                        // The request headers are read up to the blank line, so the response goes
                        // out only after the client has finished sending.
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                        String line;
                        while ((line = request.readLine()) != null && !line.isEmpty()) ;
                        // One 3-byte chunk goes out with no closing zero-length chunk, so closing
                        // the socket cuts the body short and the client sees a truncated stream.
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nID3\r\n".getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException closed) {
                        // The server is closed when the try block ends, which makes a pending
                        // accept throw; the thread then stops.
                        return;
                    }
                }
            }).start();
            // The tree is replaced before files() so that the screen loads only owl, whose URL now
            // points at the local server.
            Fixtures.write(tree, ("{\"Birds\": {\"owl\": {\"url\": \"http://127.0.0.1:" + server.getLocalPort() + "/owl.mp3\"}}}").getBytes(StandardCharsets.UTF_8));
            GalleryFilesActivity activity = files();
            ((GalleryFilesRecyclerViewAdapter.ViewHolder) holder(activity, 0)).ivPlayFile.performClick();
            Fixtures.settle();
            // A download that breaks off is expected to leave no partial file behind.
            assertFalse(kept("owl").exists());
            assertEquals(app.getString(R.string.downloadError), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndThePlayIconAgain() throws Exception {
        GalleryFilesActivity activity = files();
        GalleryFilesRecyclerViewAdapter.ViewHolder owl = (GalleryFilesRecyclerViewAdapter.ViewHolder) holder(activity, 0);
        // Owl's URL names a file in the server folder that was never written.
        assertEquals("owl", owl.mItem.name);
        owl.ivPlayFile.performClick();
        Fixtures.settle();
        assertEquals(app.getString(R.string.downloadError), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, owl.ivPlayFile.getVisibility());
        // After the error the play icon returns and the progress indicator is INVISIBLE rather
        // than GONE.
        assertEquals(View.INVISIBLE, owl.pbWaitFile.getVisibility());
    }
}
