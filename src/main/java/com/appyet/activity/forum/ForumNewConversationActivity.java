package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;

import api.ForumClient;

/**
 * Starts a private conversation: recipients (names split by commas), subject and message; the result
 * is 1 once it is sent.
 */
public class ForumNewConversationActivity extends ForumNewTopicActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recipients.setVisibility(View.VISIBLE);
    }

    @Override
    public ForumClient.ActionResult send() throws Exception {
        String[] names = recipients.getText().toString().trim().split("\\s*,\\s*");
        return appContext.forumManager.newConversation(moduleId, names, subject.getText().toString(), body.getText().toString());
    }
}
