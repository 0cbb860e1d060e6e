package com.appyet.activity.forum;

import android.app.Activity;
import android.widget.Toast;

import com.lemon.craft.nano.R;

import api.ForumClient;
import common.ErrorLogger;
import util.LoadTask;

/**
 * Sends one action of a forum screen in the background. Done, the screen ends with result 1;
 * refused, it shows the server's message (or the standard one when the call failed) and stays.
 */
public abstract class ForumActionTask extends LoadTask<Void, Void, ForumClient.ActionResult> {
    public Activity activity;

    public ForumActionTask(Activity activity) {
        this.activity = activity;
    }

    public abstract ForumClient.ActionResult send() throws Exception;

    @Override
    public ForumClient.ActionResult doInBackground(Void... params) {
        try {
            return send();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return null;
    }

    @Override
    public void onPostExecute(ForumClient.ActionResult result) {
        if (result != null && result.success) {
            activity.setResult(1);
            activity.finish();
        } else {
            String message = result == null || result.message == null ? activity.getString(R.string.standard_error_message) : result.message;
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
