/*
 * Reads the sounds of one category from the Firebase realtime database and manages each sound's
 * local copy on external storage. The constructor starts a single read of the node named by the
 * category. Its result replaces items and then calls the GallerySoundFileListener set through
 * onLoadListener, so onLoad reaches only a listener registered before the data arrives. Each
 * GallerySoundFileItem can tell whether its mp3 is on disk, give a file Uri for it, and download
 * it with its own completion listener.
 */
package antx.tools.catchnotification;

import android.net.Uri;
import android.os.Environment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The sounds of one gallery category, read once from the realtime database node of that name
 * (sound name → license, credit, url, rating).
 */
public class GallerySoundFile {

    /**
     * Public and final so that an adapter can hold this very list; it is refilled in place and
     * cannot be replaced.
     */
    public final List<GallerySoundFileItem> items = new ArrayList<GallerySoundFileItem>();
    private GallerySoundFileListener listener;

    public static class GallerySoundFileItem {
        public final String name;
        public final String categoryName;
        /**
         * This is the key of the snapshot that was read, the last segment of the reference path:
         * for categoryName "a/b" it is "b", while categoryName keeps "a/b".
         */
        public final String originalCategoryName;
        public final String license;
        public final String credit;
        private final String url;
        private DownloadSoundFileListener downloadListener;

        public GallerySoundFileItem(String name, String categoryName, String originalCategoryName, String license, String credit, String url) {
            this.name = name;
            this.categoryName = categoryName;
            this.originalCategoryName = originalCategoryName;
            this.license = license;
            this.credit = credit;
            this.url = url;
        }

        /** <external storage>/NotificationCatchApp/<name>.mp3, where the sound is kept. */
        private File getFile() {
            // The path depends only on the sound's name, so sounds with the same name in different
            // categories share one file.
            return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + "NotificationCatchApp" + File.separator + name + ".mp3");
        }

        public boolean exists() {
            return getFile().exists();
        }

        public Uri getUri() {
            return Uri.fromFile(getFile());
        }

        /** Fetches the sound in the background; the listener hears 0 when the file is there afterwards. */
        public void download() {
            getFile().getParentFile().mkdirs();
            DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL();
            downloadFileFromURL.setOnDownloadCompleteListener(new DownloadFileFromURL.OnDownloadComplete() {
                @Override
                public void done() {
                    if (downloadListener != null) {
                        // Status is 0 when the file exists after the download and 1 otherwise; an
                        // earlier copy that is still on disk after a failed download also gives 0.
                        downloadListener.onLoad(exists() ? 0 : 1);
                    }
                }
            });
            downloadFileFromURL.execute(url, getFile().getAbsolutePath());
        }

        public void onDownloadListener(DownloadSoundFileListener listener) {
            this.downloadListener = listener;
        }

        public interface DownloadSoundFileListener {
            void onLoad(int status);
        }
    }

    public GallerySoundFile(final String categoryName) {
        FirebaseDatabase.getInstance().getReference(categoryName).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        items.clear();
                        for (DataSnapshot sound : dataSnapshot.getChildren()) {
                            // Each child of the category node is one sound: its key becomes the
                            // sound name, and its license, credit and url children become fields.
                            items.add(new GallerySoundFileItem(sound.getKey(), categoryName, dataSnapshot.getKey(),
                                    text(sound.child("license")), text(sound.child("credit")), text(sound.child("url"))));
                        }
                        if (listener != null) listener.onLoad();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read leaves items as they were but still calls onLoad, so
                        // waiting screens end.
                        if (listener != null) listener.onLoad();
                    }
                });
    }

    private static String text(DataSnapshot snapshot) {
        Object value = snapshot.getValue();
        // A missing child reads as "", and a number or boolean becomes its text, e.g. a license
        // stored as 3 becomes "3".
        return value == null ? "" : value.toString();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public interface GallerySoundFileListener {
        void onLoad();
    }

    public void onLoadListener(GallerySoundFileListener listener) {
        this.listener = listener;
    }
}
