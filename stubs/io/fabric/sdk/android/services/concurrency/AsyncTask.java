/*
 * Stand-in for Fabric's AsyncTask (io.fabric.sdk.android:fabric is not served here). It hands the
 * task on to android.os.AsyncTask: doInBackground runs on its background executor, and
 * onPreExecute, onProgressUpdate and onPostExecute on the main thread.
 */
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
