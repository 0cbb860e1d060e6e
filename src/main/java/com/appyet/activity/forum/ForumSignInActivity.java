/*
 * Reads the credentials on a tap and sends them through ForumActionTask, which closes the screen
 * with result 1 on success or shows the message on refusal. In the background it first selects
 * this module's ForumData and then calls login. Only on success does it save the account and load
 * the user info, in that order.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.lemon.craft.nano.R;

import api.ForumClient;
import model.ForumData;

/** Signs in to the forum of ARG_MODULE_ID with a user name and password, and saves the account. */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public ForumData forumData;
    public EditText userName;
    public EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        // Module 0 is used when the extra is missing.
        forumData = appContext.forumManager.getForumData(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        userName = (EditText) findViewById(R.id.user_name);
        password = (EditText) findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read on the main thread before the task starts, so the background
                // code does not touch the views.
                final String name = userName.getText().toString();
                final String secret = password.getText().toString();
                new ForumActionTask(ForumSignInActivity.this) {
                    @Override
                    public ForumClient.ActionResult send() throws Exception {
                        // login acts on the forum last asked for
                        appContext.forumManager.getForumData(forumData.moduleId);
                        ForumClient.ActionResult result = appContext.forumManager.login(name, secret);
                        if (result.success) {
                            // Saved before the user info is loaded; MainActivity's topic screens
                            // read this saved name for their arguments.
                            appContext.accountStore.save(forumData, name, secret);
                            appContext.forumManager.loadUserInfo(forumData.moduleId);
                        }
                        return result;
                    }
                }.execute();
            }
        });
    }
}
