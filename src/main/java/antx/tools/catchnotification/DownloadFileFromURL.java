package antx.tools.catchnotification;

import android.util.Log;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads f_url[0] to the local file path f_url[1] in the background, then calls the completion
 * listener.
 */
class DownloadFileFromURL extends AsyncTask<String, String, String> {

    private final String TAG = "NCatchApp_download";
    private OnDownloadComplete onDownloadComplete;

    DownloadFileFromURL() {
    }

    @Override
    protected String doInBackground(String... f_url) {
        int count;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(f_url[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // Progress below divides by this length. For example, 512 of 2048 bytes reports "25".
            int lenghtOfFile = connection.getContentLength();

            // download the file
            input = new BufferedInputStream(url.openStream(), 8192);

            // Output stream
            output = new FileOutputStream(f_url[1]);

            byte data[] = new byte[1024];

            long total = 0;

            // read returns -1 at end of stream. Only the first count bytes of data are valid.
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

        } catch (Exception e) {
            // Failures are only logged. doInBackground always returns null, so onPostExecute and
            // the listener run after both success and failure. A file begun here is removed, so a
            // listener that looks for the file sees the failure.
            Log.e(TAG, "Error: " + e.getMessage());
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
            if (output != null) new File(f_url[1]).delete();
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected void onProgressUpdate(String... progress) {}

    @Override
    protected void onPostExecute(String file_url) {
        Log.d(TAG, "Downloading complete");
        // setOnDownloadCompleteListener must have been called before the task finishes, since the
        // listener is used here without a check.
        onDownloadComplete.done();
    }

    interface OnDownloadComplete {
        void done();
    }

    public void setOnDownloadCompleteListener(OnDownloadComplete onDownloadComplete) {
        this.onDownloadComplete = onDownloadComplete;
    }

}
