package util;

import android.os.AsyncTask;

/**
 * The forum screens' background task: doInBackground runs on a worker thread, onPreExecute and
 * onPostExecute on the main thread.
 */
public abstract class LoadTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
