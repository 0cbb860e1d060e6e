package common;

import android.util.Log;

/**
 * Writes caught exceptions and errors to the log, so a failed step is reported without ending the app.
 */
public class ErrorLogger {
    public static final String TAG = "Forum";

    public static void logException(Exception ex) {
        Log.e(TAG, "Exception", ex);
    }

    public static void logError(Error ex) {
        Log.e(TAG, "Error", ex);
    }
}
