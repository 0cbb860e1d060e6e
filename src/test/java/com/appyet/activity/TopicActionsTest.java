/*
 * Exercises the long-press menu on topic rows, the share action, and posting a new topic from a
 * forum's floating button. Subscription changes are checked both in the row and against the server
 * through the forum manager. Refusals are checked by the toast text the server sent. Some tests
 * change the client's basic password after signing in, so the server's per-call sign-in check
 * fails and it answers with its sign-in message.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.lemon.craft.nano.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.forum.topic.ForumTopicFragment;
import model.ForumListItem;

public class TopicActionsTest extends ForumTestBase {
    /**
     * Asks the server directly for items 0 through 50, both ends included, so only the first 51
     * subscribed topics are searched.
     */
    public boolean subscribedOnServer(String topicId) throws Exception {
        for (model.Topic topic : app.forumManager.getSubscribedTopics(MainActivity.MODULE_ID, 0, 50)) {
            if (topic.topicId.equals(topicId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void longPressSubscribesThePressedTopicAndAgainUnsubscribes() throws Exception {
        storeAccount("alice", "secret");
        ForumTopicFragment latest = openScreen(launch(), 3);
        // Captured before the long press; the toggle updates this same item, so its subscribed
        // flag can be asserted afterwards.
        ForumListItem second = latest.adapter.getItem(1);
        AlertDialog menu = longPress(latest, 1);
        assertEquals(second.title, shadowOf(menu).getTitle().toString());
        choose(menu, app.getString(R.string.toggle_subscribe));
        assertTrue(second.subscribed);
        assertTrue(subscribedOnServer(second.topicId));
        // List positions count the header rows, so item 1 is the child at headerCount + 1; the
        // same view is checked again after unsubscribing.
        View icon = latest.getChildViewAt(1 + latest.headerCount).findViewById(R.id.subscribe_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());

        choose(longPress(latest, 1), app.getString(R.string.toggle_subscribe));
        assertFalse(subscribedOnServer(second.topicId));
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void aRefusedSubscribeShowsTheServersMessage() throws Exception {
        storeAccount("alice", "secret");
        ForumTopicFragment latest = openScreen(launch(), 3);
        // The server checks the basic-auth name and password on every call, so after this the
        // subscribe call counts as signed out and is refused.
        forumData().client.config.setBasicPassword("changed elsewhere");
        choose(longPress(latest, 0), app.getString(R.string.toggle_subscribe));
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSubscribeRefusedAfterTheUserLeftStillSaysWhy() throws Exception {
        storeAccount("alice", "secret");
        MainActivity activity = launch();
        ForumTopicFragment latest = openScreen(activity, 3);
        forumData().client.config.setBasicPassword("changed elsewhere");
        // Switching to screen 2 before settle() means the refusal arrives after the user has left
        // this list; the toast must still show.
        pick(longPress(latest, 0), app.getString(R.string.toggle_subscribe));
        activity.openScreen(2);
        settle();
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTitleAndTheTopicsWebAddress() throws Exception {
        MainActivity activity = launch();
        ForumTopicFragment latest = openScreen(activity, 3);
        choose(longPress(latest, 0), app.getString(R.string.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Topic 1 lives in forum 6, and the shared address is built from the forum url, both ids
        // and a hyphenated form of the title.
        assertEquals("Cannot reset my password\n\n" + forumData().url + "forum/6/topic/1-cannot-reset-my-password",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void newTopicAsksASignedOutUserToSignInAndAppearsOncePosted() throws Exception {
        MainActivity activity = launch();
        ForumTopicFragment helpDesk = (ForumTopicFragment) openForum(activity, 2);
        helpDesk.floatingButton.performClick();
        // While signed out, the button opens sign-in instead of the composer.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        signIn();
        helpDesk.floatingButton.performClick();
        Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewTopicActivity newTopic = Robolectric.buildActivity(ForumNewTopicActivity.class, compose).setup().get();
        newTopic.findViewById(R.id.send).performClick();
        settle();
        // With both fields blank, the expected text is the same one the server's new_topic refusal
        // uses, and the composer must stay open.
        assertEquals("Subject and message are required.", ShadowToast.getTextOfLatestToast());
        assertFalse(newTopic.isFinishing());
        ((EditText) newTopic.findViewById(R.id.subject)).setText("Printer not found");
        ((EditText) newTopic.findViewById(R.id.body)).setText("The app cannot see my printer.");
        newTopic.findViewById(R.id.send).performClick();
        settle();
        assertTrue(newTopic.isFinishing());
        assertEquals(1, shadowOf(newTopic).getResultCode());

        // Robolectric does not pass the result back by itself, so the composer's result code 1 is
        // delivered to the main activity here to make the list reload.
        shadowOf(activity).receiveResult(compose, 1, null);
        settle();
        // announcement and stickies stay on top; the new topic leads the rest
        assertEquals("Printer not found", helpDesk.adapter.getItem(3).title);
    }
}
