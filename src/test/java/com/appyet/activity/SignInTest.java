/*
 * Drives the sign-in screen through its user name and password fields. Refused attempts must keep
 * the screen open and show the server's message, while a good one must finish the screen and store
 * the account. A stored account must also sign in by itself on the first load.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.appyet.activity.forum.ForumSignInActivity;
import com.lemon.craft.nano.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.forum.topic.ForumTopicFragment;

public class SignInTest extends ForumTestBase {
    /**
     * Waits with settle() after each attempt, so the toast and the sign-in state are read only
     * after the answer.
     */
    public void signIn(ForumSignInActivity activity, String userName, String password) {
        ((EditText) activity.findViewById(R.id.user_name)).setText(userName);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
        settle();
    }

    @Test
    public void aWrongPasswordIsRefusedAndAGoodOneSignsInAndIsStored() throws Exception {
        ForumSignInActivity activity = Robolectric.buildActivity(ForumSignInActivity.class,
                new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", MainActivity.MODULE_ID)).setup().get();
        // An empty and a wrong password must both give the same refusal text.
        signIn(activity, "alice", "");
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        signIn(activity, "alice", "wrong");
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(forumData().isSignedIn());

        signIn(activity, "alice", "secret");
        assertTrue(activity.isFinishing());
        assertTrue(forumData().isSignedIn());
        assertEquals("alice", app.accountStore.getUserName(forumData()));
        // The user id is taken from the server's login answer, which is 1 for the test account.
        assertEquals("1", forumData().userInfo.get("user_id"));
    }

    @Test
    public void theStoredAccountSignsInOnTheFirstLoad() throws Exception {
        storeAccount("alice", "secret");
        ForumTopicFragment unread = openScreen(launch(), 2);
        assertTrue(forumData().isSignedIn());
        // On the server the unread list needs a signed-in user, so any rows at all show the stored
        // account was used.
        assertTrue(unread.adapter.getCount() > 0);
    }
}
