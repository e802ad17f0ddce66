/*
 * Lets the user choose a sound and hands its URI back to the calling activity through setResult.
 * Taps on the category list arrive through onListFragmentInteraction. An entry with a positive id
 * opens GalleryFilesActivity for a result, and that result is passed back unchanged. The id-0
 * entry opens the system document picker for audio/mpeg. On KitKat and older, or when no app
 * handles that picker, it opens an in-app mp3 file dialog instead. Every route finishes with an
 * Intent that carries the chosen URI as a string under "uri".
 */
package antx.tools.catchnotification;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;

public class GalleryActivity extends AppCompatActivity implements CategoryFragment.OnListFragmentInteractionListener {

    private static final String TAG = "NCatchGallery";
    /**
     * These request codes tell the two sub-activity results apart in onActivityResult.
     */
    private static final int REQUEST_GALLERY_FILE = 64003;
    private static final int REQUEST_GET_FILE = 64004;

    public ProgressBar pbCategoryWaiting;

    private MediaPlayer mPlayer;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GalleryFilesActivity's Intent already holds "uri", so it is forwarded as is. Cancelled
        // or empty results match neither branch and leave this activity open.
        if ((requestCode == REQUEST_GALLERY_FILE) && (resultCode == RESULT_OK) && (data != null)) {
            setResult(RESULT_OK,data);
            finish();
        }
        if ((requestCode == REQUEST_GET_FILE) && (resultCode == RESULT_OK) && (data != null))
        {
            // The picker's content URI is repackaged into the same "uri" string extra, so the
            // caller reads one format from every route.
            Uri playUri = data.getData();
            Log.d(TAG, "onActivityResult: uri = " + playUri.toString());
            Intent outdata = new Intent();
            outdata.putExtra("uri", playUri.toString());
            setResult(RESULT_OK, outdata);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle( getResources().getString(R.string.GalleryActivity_title));


        pbCategoryWaiting = findViewById(R.id.pbCategoryWaiting);
        // The spinner stays visible until hideCategoryWaiting is called.
        pbCategoryWaiting.setVisibility(View.VISIBLE);
    }

    /**
     * Previews a tapped file in the in-app dialog. A playing preview is stopped and its player
     * released before a new one is made, because a stopped MediaPlayer cannot start again. If
     * building from the path throws, the bundled default beep is used. MediaPlayer.create returns
     * null when it cannot prepare the source, and then nothing plays.
     */
    private void filePlay(String path)
    {
        if ((mPlayer != null) && (mPlayer.isPlaying()))
            mPlayer.stop();
        if ((mPlayer == null) || (!mPlayer.isPlaying())) {
            if (mPlayer != null) mPlayer.release();
            try {
                mPlayer = MediaPlayer.create(MyApplication.context, Uri.parse(path));
            } catch (Exception e) {
                mPlayer = MediaPlayer.create(MyApplication.context, R.raw.default_beep);
            }
            if (mPlayer != null) {
                mPlayer.setLooping(false);
                mPlayer.start();
            }
        }
    }

    private void showInternalFileChooser(){
        OpenFileDialog fileDialog = new OpenFileDialog(this);
        fileDialog.setFolderIcon(ContextCompat.getDrawable(this, R.drawable.folder));
        fileDialog.setFileIcon(ContextCompat.getDrawable(this, R.drawable.mp3));
        // The filter is a regular expression that matches names ending in .mp3.
        fileDialog.setFilter(".*\\.mp3");
        fileDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
            @Override
            public void OnSelectedFile(String fileName) {
                // The preview is stopped and released before finishing, so no sound keeps playing
                // after this activity closes.
                if ((mPlayer != null) && (mPlayer.isPlaying()))
                    mPlayer.stop();
                if (mPlayer != null) {
                    mPlayer.release();
                    mPlayer = null;
                }

                Intent data = new Intent();
                data.putExtra("uri", Uri.fromFile(new File(fileName)).toString());
                setResult(RESULT_OK, data);
                finish();
            }
            @Override
            public void OnClickFile(String fileName) {
                // A tap only previews the file; choosing it goes through OnSelectedFile.
                filePlay(fileName);
            }
        });

        fileDialog.show();
    }

    public void hideCategoryWaiting() {
        if (pbCategoryWaiting != null)
            pbCategoryWaiting.setVisibility(View.GONE);
    }

    public void onListFragmentInteraction(GalleryCategory.GalleryCategoryItem item) {
        Log.d(TAG, "Category name : " + item.name);
        // Id 0 is the "browse" entry that GalleryCategory adds first. Database categories are
        // numbered from 1.
        if (item.id > 0) {
            Intent intent = new Intent(this, GalleryFilesActivity.class);
            intent.putExtra("categoryName", item.name);
            startActivityForResult(intent,REQUEST_GALLERY_FILE);
        }
        else
        {
            try {
                // This test uses >, so KitKat itself also gets the in-app chooser.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("audio/mpeg");
                    startActivityForResult(intent, REQUEST_GET_FILE);
                }
                else
                    showInternalFileChooser();
            } catch (ActivityNotFoundException e) {
                // If no app handles the document intent, startActivityForResult throws
                // ActivityNotFoundException and the in-app chooser is used instead.
                showInternalFileChooser();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes without a result, so the caller receives RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
