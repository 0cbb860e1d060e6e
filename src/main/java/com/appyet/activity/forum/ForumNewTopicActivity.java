/*
 * Builds the compose screen and sends its content through ForumActionTask, which runs send off the
 * main thread. The send button wraps an anonymous task whose send calls this activity's send. A
 * subclass therefore changes what is sent by overriding send alone, as
 * ForumNewConversationActivity does with the recipients field.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.lemon.craft.nano.R;

import api.ForumClient;

/**
 * Posts a new topic (subject and message) to the forum ARG_FORUM_ID of ARG_MODULE_ID; the result is 1
 * once it is posted.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    /**
     * Only the conversation subclass shows and reads this field.
     */
    public EditText recipients;
    public EditText subject;
    public EditText body;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_compose);
        appContext = (ApplicationContext) getApplicationContext();
        // 0 when the extra is missing.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        recipients = (EditText) findViewById(R.id.recipients);
        subject = (EditText) findViewById(R.id.subject);
        body = (EditText) findViewById(R.id.body);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ForumActionTask(ForumNewTopicActivity.this) {
                    @Override
                    public ForumClient.ActionResult send() throws Exception {
                        // Dispatches to the runtime class, so a subclass's send is what runs.
                        return ForumNewTopicActivity.this.send();
                    }
                }.execute();
            }
        });
    }

    public ForumClient.ActionResult send() throws Exception {
        // The fields are read when the task calls send, so they hold whatever was typed at that
        // moment.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), subject.getText().toString(), body.getText().toString());
    }
}
