package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.lemon.craft.nano.R;

import api.ForumClient;
import common.ErrorLogger;
import util.LoadTask;

/**
 * Posts a new topic (subject and message) to the forum ARG_FORUM_ID of ARG_MODULE_ID; the result is 1
 * once it is posted.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText recipients;
    public EditText subject;
    public EditText body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_compose);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        recipients = (EditText) findViewById(R.id.recipients);
        subject = (EditText) findViewById(R.id.subject);
        body = (EditText) findViewById(R.id.body);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SendTask().execute();
            }
        });
    }

    public ForumClient.ActionResult send() throws Exception {
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject.getText().toString(), body.getText().toString());
    }

    public class SendTask extends LoadTask<Void, Void, ForumClient.ActionResult> {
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
                setResult(1);
                finish();
            } else {
                Toast.makeText(ForumNewTopicActivity.this, result == null || result.message == null ? getString(R.string.standard_error_message) : result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
