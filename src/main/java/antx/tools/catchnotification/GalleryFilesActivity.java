/*
 * Lists the sound files of one category, previews them and returns the chosen one. The category
 * comes from the "categoryName" extra. The list fragment reports PLAY, PAUSE, INFO and SELECT row
 * actions through onListFragmentInteraction. Local copies are played from external storage at
 * NotificationCatchApp/<name>.mp3, and a missing file is downloaded first through the item's
 * download and listener. One MediaPlayer and the row it plays for (mHolder) are shared. stopSound
 * resets that row and releases the player, and it runs before each new preview, on SELECT and in
 * onPause. SELECT also adds one to the file's rating in Firebase, then finishes with the file URI
 * under "uri".
 */
package antx.tools.catchnotification;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.io.File;
import java.lang.ref.WeakReference;

public class GalleryFilesActivity extends AppCompatActivity implements GalleryFilesFragment.OnListFragmentInteractionListener {

    private static final String TAG = "NCatchGalleryFilesAct";

    private String categoryName;
    private MediaPlayer mPlayer;
    public ProgressBar pbFilesWaiting;
    /**
     * This is the row whose icons show the current preview. The completion listener and stopSound
     * reset it, and PAUSE sets it to null.
     */
    private GalleryFilesRecyclerViewAdapter.ViewHolder mHolder = null;
    /**
     * INFO reads this to skip its dialog when the activity is finishing.
     */
    private final WeakReference<GalleryFilesActivity> galleryFilesActivityWeakReference = new WeakReference<GalleryFilesActivity>(this);

    /**
     * Adds one to <originalCategoryName>/<name>/rating in Firebase inside a transaction, so
     * increments from several clients do not overwrite each other. The outcome is only logged and
     * never delays the selection.
     */
    private void increaseCounter(final GallerySoundFile.GallerySoundFileItem item)
    {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference mDatabase = database.getReference(item.originalCategoryName);
        mDatabase.child(item.name).child("rating").runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // Firebase may pass null when no rating exists yet or before it knows the
                        // server value. Then 1 is written, and doTransaction is run again if the
                        // server holds a different value.
                        Long p = mutableData.getValue(Long.class);
                        if (p == null) {
                            mutableData.setValue(1);
                        }
                        else {
                            p += 1;
                            mutableData.setValue(p);
                        }
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(
                            DatabaseError databaseError,
                            boolean committed,
                            DataSnapshot dataSnapshot) {
                        Log.d(TAG, "transaction:onComplete:" + databaseError);
                    }
                }
        );
    }

    /**
     * Starts only when no preview is playing. If creating the player fails and returns null, start
     * throws a NullPointerException, which is caught, and mPlayer ends up null with nothing
     * playing.
     */
    private void playSound(String name)
    {
        if ((mPlayer == null) || (!mPlayer.isPlaying())) {
            try {
                File sdcard = Environment.getExternalStorageDirectory();
                mPlayer = MediaPlayer.create(this,
                        Uri.parse(new File(sdcard.getAbsolutePath() + File.separator + "NotificationCatchApp" + File.separator + name + ".mp3").toString()));
                mPlayer.start();

                // When playback ends, the row's play icon comes back and the player is released.
                // If mHolder was cleared, the resulting NullPointerException is caught and only
                // the player is released.
                final MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {

                    public void onCompletion(MediaPlayer mp) {
                        try {
                            mHolder.ivPlayFile.setVisibility(View.VISIBLE);
                            mHolder.ivPauseFile.setVisibility(View.INVISIBLE);
                            mHolder.pbWaitFile.setVisibility(View.INVISIBLE);
                        }
                        catch (NullPointerException e)
                        {
                            Log.d(TAG, "onCompletion: mHolder == null");
                        }

                        if (mPlayer != null)
                            mPlayer.release();

                        mPlayer = null;
                    }
                };

                mPlayer.setOnCompletionListener(listener);

            } catch (Exception e) {
                mPlayer = null;
            }
        }
    }

    /**
     * Can be called when nothing is playing, because every step checks for null first.
     */
    private void stopSound() {
        if (mHolder != null) {
            mHolder.ivPauseFile.setVisibility(View.INVISIBLE);
            mHolder.pbWaitFile.setVisibility(View.INVISIBLE);
            mHolder.ivPlayFile.setVisibility(View.VISIBLE);
        }
        if ((mPlayer != null) && (mPlayer.isPlaying()))
            mPlayer.stop();
        // A stopped player cannot start again, so it is released; the next PLAY creates one.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void hideFilesWaiting() {
        if (pbFilesWaiting != null)
            pbFilesWaiting.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery_files);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        pbFilesWaiting = findViewById(R.id.pbFilesWaiting);
        // The spinner stays visible until hideFilesWaiting is called.
        pbFilesWaiting.setVisibility(View.VISIBLE);

        // GalleryActivity sends the category name in this extra, and it is shown as the title.
        categoryName = getIntent().getStringExtra("categoryName");
        Log.d(TAG, "onCreate: categoryName : " + categoryName);
        getSupportActionBar().setTitle(categoryName);
    }

    @Override
    public void onListFragmentInteraction(final GalleryFilesRecyclerViewAdapter.ViewHolder holder, int action) {
        final GallerySoundFile.GallerySoundFileItem mItem = holder.mItem;

        switch (action)
        {
            case GalleryFilesRecyclerViewAdapter.PLAY:
            {
                Log.d(TAG, "Action: PLAY");
                // The previous preview stops and its row is reset first, so at most one row shows
                // the pause icon.
                stopSound();

                mHolder = holder;
                // With a local copy the preview starts at once. Otherwise the row shows a spinner
                // until the download listener reports back.
                if (mItem.exists()) {
                    holder.ivPlayFile.setVisibility(View.INVISIBLE);
                    holder.ivPauseFile.setVisibility(View.VISIBLE);
                    holder.pbWaitFile.setVisibility(View.INVISIBLE);
                    Log.d(TAG, "Playing file : " + mItem.name);
                    playSound(mItem.name);
                } else {
                    Log.d(TAG, "Download file : " + mItem.categoryName + "/" + mItem.name + ".mp3");
                    holder.ivPlayFile.setVisibility(View.INVISIBLE);
                    holder.ivPauseFile.setVisibility(View.INVISIBLE);
                    holder.pbWaitFile.setVisibility(View.VISIBLE);
                    mItem.download();
                    mItem.onDownloadListener(new GallerySoundFile.GallerySoundFileItem.DownloadSoundFileListener() {
                        public void onLoad(int status) {
                            // Status 0 means the download succeeded. Any other value restores the
                            // play icon and shows an error toast.
                            if (status == 0) {
                                holder.ivPlayFile.setVisibility(View.INVISIBLE);
                                holder.ivPauseFile.setVisibility(View.VISIBLE);
                                holder.pbWaitFile.setVisibility(View.INVISIBLE);
                                Log.d(TAG, "Playing file after downloading");
                                playSound(holder.mItem.name);
                            } else {
                                holder.ivPlayFile.setVisibility(View.VISIBLE);
                                holder.ivPauseFile.setVisibility(View.INVISIBLE);
                                holder.pbWaitFile.setVisibility(View.INVISIBLE);
                                Log.d(TAG, "Error occured during download");
                                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.downloadError), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }
                break;
            }
            case GalleryFilesRecyclerViewAdapter.PAUSE:
            {
                Log.d(TAG, "Action: PAUSE");
                stopSound();
                // With mHolder cleared, a later stopSound or completion no longer touches this
                // row's icons.
                mHolder = null;
                mPlayer = null;
                break;
            }
            case GalleryFilesRecyclerViewAdapter.INFO:
            {
                // Showing a dialog for an activity that is finishing can fail with a window token
                // error, so the dialog is skipped then.
                if (!(this.galleryFilesActivityWeakReference.get() == null || this.galleryFilesActivityWeakReference.get().isFinishing())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The message gives the file name with .mp3, the license and the credits, each
                    // after its localized label.
                    builder.setMessage(getResources().getString(R.string.gfa_name) + " " + mItem.name + ".mp3\n" +
                                                getResources().getString(R.string.gfa_license) + " " + mItem.license + "\n" +
                                                getResources().getString(R.string.gfa_credits) + " " + mItem.credit)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
            }
            case GalleryFilesRecyclerViewAdapter.SELECT:
            {
                stopSound();
                // The rating is counted on every SELECT, before the file is known to exist and
                // whatever the download's outcome.
                increaseCounter(mItem);
                if (mItem.exists()) {
                    Intent data = new Intent();
                    // The local file goes back under "uri", which GalleryActivity forwards to its
                    // own caller.
                    data.putExtra("uri", mItem.getUri().toString());
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Log.d(TAG, "Download file : " + mItem.categoryName + "/" + mItem.name + ".mp3");
                    holder.ivPlayFile.setVisibility(View.INVISIBLE);
                    holder.ivPauseFile.setVisibility(View.INVISIBLE);
                    holder.pbWaitFile.setVisibility(View.VISIBLE);
                    mItem.download();
                    final String itemname = mItem.name;
                    mItem.onDownloadListener(new GallerySoundFile.GallerySoundFileItem.DownloadSoundFileListener() {
                        public void onLoad(int status) {
                            if (status == 0) {
                                Intent data = new Intent();
                                // This path has to match the one playSound builds: <external
                                // storage>/NotificationCatchApp/<name>.mp3.
                                String downloadedFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                                        File.separator + "NotificationCatchApp" + File.separator +
                                        itemname + ".mp3";
                                data.putExtra("uri", Uri.fromFile(new File(downloadedFilePath)).toString());
                                setResult(RESULT_OK, data);
                                finish();
                            } else {
                                holder.ivPlayFile.setVisibility(View.VISIBLE);
                                holder.ivPauseFile.setVisibility(View.INVISIBLE);
                                holder.pbWaitFile.setVisibility(View.INVISIBLE);
                                Log.d(TAG, "Error occured during download");
                                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.downloadError), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes without a result. GalleryActivity acts only on RESULT_OK, so it stays open.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the preview whenever this activity leaves the foreground, so no sound plays on in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopSound();
    }
}
