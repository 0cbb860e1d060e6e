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
import model.ForumData;
import util.LoadTask;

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
        forumData = appContext.forumManager.getForumData(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        userName = (EditText) findViewById(R.id.user_name);
        password = (EditText) findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SignInTask().execute(userName.getText().toString(), password.getText().toString());
            }
        });
    }

    public class SignInTask extends LoadTask<String, Void, ForumClient.ActionResult> {
        @Override
        public ForumClient.ActionResult doInBackground(String... account) {
            try {
                appContext.forumManager.getForumData(forumData.moduleId);
                ForumClient.ActionResult result = appContext.forumManager.login(account[0], account[1]);
                if (result.success) {
                    appContext.accountStore.save(forumData, account[0], account[1]);
                    appContext.forumManager.loadUserInfo(forumData.moduleId);
                }
                return result;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumClient.ActionResult result) {
            if (result != null && result.success) {
                finish();
            } else {
                Toast.makeText(ForumSignInActivity.this, result == null || result.message == null ? getString(R.string.standard_error_message) : result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
