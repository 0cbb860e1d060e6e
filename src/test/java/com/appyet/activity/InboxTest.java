/*
 * Checks the inbox screen (bottom bar screen 7) against the forum server. It covers rows with
 * author, avatar and time, the signed-out message, a sent conversation showing after reload,
 * paging past a refused page, and opening a tapped conversation. Tests that need a signed-in user
 * call signIn before the screen loads.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lemon.craft.nano.R;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.forum.topic.ForumConversationBoxFragment;
import common.DateHelper;

public class InboxTest extends ForumTestBase {
    /**
     * Builds a fresh row through the adapter with no recycled view, so its texts can be read
     * without laying out the list.
     */
    public View row(ForumConversationBoxFragment inbox, int index) {
        return inbox.adapter.getView(index, null, inbox.listView);
    }

    public String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theInboxListsConversationsWithAuthorAvatarAndTime() throws Exception {
        signIn();
        ForumConversationBoxFragment inbox = openScreen(launch(), 7);
        // The signed-in user has three conversations; bob's is the last row and has id "1".
        assertEquals(3, inbox.adapter.getCount());
        View bobs = row(inbox, 2);
        assertEquals("bob", text(bobs, R.id.conversationauthor));
        assertEquals("1", inbox.adapter.getItem(2).conversationId);
        Date fourDaysAgo = inbox.adapter.getItem(2).timestamp;
        // bob's row shows a date, while the row sent during the reload test shows a clock time.
        assertEquals(DateHelper.formatDate(app, fourDaysAgo, java.util.TimeZone.getDefault()), text(bobs, R.id.conversationtime));
        // With no avatar address, no image controller is set on the icon.
        assertNull(((SimpleDraweeView) bobs.findViewById(R.id.usericon)).getController());
        // alice has an avatar address
        assertNotNull(((SimpleDraweeView) row(inbox, 0).findViewById(R.id.usericon)).getController());
        assertEquals("alice", text(row(inbox, 0), R.id.conversationauthor));
    }

    @Test
    public void aSignedOutInboxShowsTheServersMessageAndTheEmptyView() throws Exception {
        ForumConversationBoxFragment inbox = openScreen(launch(), 7);
        // While signed out, the server's refusal text is shown as a toast and the list stays
        // empty.
        assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, inbox.emptyView.getVisibility());
    }

    @Test
    public void aSentConversationAppearsOnceTheInboxReloads() throws Exception {
        MainActivity activity = launch();
        openScreen(activity, 7);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // While signed out, new conversation starts sign-in instead of the compose screen.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        signIn();
        ForumConversationBoxFragment inbox = openScreen(activity, 7);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // Compose is started for a result, and the same intent is used to build the compose
        // activity.
        Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity send = Robolectric.buildActivity(ForumNewConversationActivity.class, compose).setup().get();
        ((EditText) send.findViewById(R.id.recipients)).setText("bob, carol");
        ((EditText) send.findViewById(R.id.subject)).setText("Meet-up");
        ((EditText) send.findViewById(R.id.body)).setText("Saturday at ten?");
        send.findViewById(R.id.send).performClick();
        settle();
        // A sent conversation finishes compose with result code 1.
        assertEquals(1, shadowOf(send).getResultCode());

        // Handing result 1 back makes the inbox reload; the new conversation comes first, four
        // rows in all.
        shadowOf(activity).receiveResult(compose, 1, null);
        settle();
        assertEquals(4, inbox.adapter.getCount());
        assertEquals("Meet-up", inbox.adapter.getItem(0).title);
        Date now = inbox.adapter.getItem(0).timestamp;
        // A conversation sent just now shows its clock time, not its date.
        assertEquals(DateHelper.formatTime(app, now, java.util.TimeZone.getDefault()), text(row(inbox, 0), R.id.conversationtime));
    }

    @Test
    public void theInboxPagesOnAfterAFailedPageAndAfterARefresh() throws Exception {
        signIn();
        // 18 notes plus the 3 stored conversations give 21, one more than the first page of 20.
        for (int i = 0; i < 18; i++) {
            app.forumManager.newConversation(MainActivity.MODULE_ID, new String[] {"bob"}, "Note " + i, "Hello");
        }
        MainActivity activity = launch();
        ForumConversationBoxFragment inbox = openScreen(activity, 7);
        pageThroughAFailureAndARefresh(activity, inbox.listView, inbox.adapter, 21);
    }

    @Test
    public void aTappedConversationOpensItsPage() throws Exception {
        signIn();
        MainActivity activity = launch();
        ForumConversationBoxFragment inbox = openScreen(activity, 7);
        // Row 1 is conversation "2"; tapping it opens the forum's conversation page in a viewer.
        inbox.listView.performItemClick(null, 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(forumData().url + "conversation/2", intent.getDataString());
    }
}
