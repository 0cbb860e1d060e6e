/*
 * Covers the topic lists behind the numbered main screens. It checks what each screen lists for a
 * signed-in user and how a refusal or a stopped server ends. It also covers tapping, refreshing
 * and paging, and the scrolling, pull and theme behaviour of the list. Rows are mostly compared by
 * topic id, in the order the server sorts them, which is newest last reply first.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.lemon.craft.nano.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.forum.topic.ForumTopicFragment;
import model.ForumListItem;

public class TopicListTest extends ForumTestBase {
    /**
     * Forum rows carry no topic id, so they show up as null in the result.
     */
    public List<String> ids(ForumTopicFragment list) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            ids.add(list.adapter.getItem(i).topicId);
        }
        return ids;
    }

    @Test
    public void eachModeListsTheSignedInUsersTopics() throws Exception {
        storeAccount("alice", "secret");
        MainActivity activity = launch();

        ForumTopicFragment subscribed = openScreen(activity, 1);
        ForumListItem forum = subscribed.adapter.getItem(0);
        assertEquals(ForumListItem.ItemType.Forum, forum.type);
        assertEquals("Introductions", forum.forumName);
        // The subscribed forum row comes first, then the subscribed topics 1, 6 and 14 in server
        // order.
        assertEquals("[null, 1, 6, 14]", ids(subscribed).toString());

        ForumTopicFragment unread = openScreen(activity, 2);
        for (int i = 0; i < unread.adapter.getCount(); i++) {
            assertTrue(unread.adapter.getItem(i).hasNewPost);
        }
        // Topic 1 heads the latest list, and that list leaves out deleted topics, so its absence
        // here means the signed-in user has already read it.
        assertFalse(ids(unread).contains("1"));
        List<String> latest = ids(openScreen(activity, 3));
        assertEquals(20, latest.size());
        assertEquals("1", latest.get(0));
        assertTrue(ids(openScreen(activity, 4)).contains("29"));
        ForumTopicFragment startedBy = openScreen(activity, 5);
        for (int i = 0; i < startedBy.adapter.getCount(); i++) {
            assertEquals("alice", startedBy.adapter.getItem(i).authorName);
        }
        // The server counts only posts after a topic's first one as replies, so a topic someone
        // merely started is not in this list.
        List<String> repliedBy = ids(openScreen(activity, 6));
        assertTrue(repliedBy.contains("29"));
        assertFalse(repliedBy.contains("33"));

        // a subscribed forum opens from the Subscribed list
        subscribed = openScreen(activity, 1);
        // Position headerCount is the first adapter row, here the subscribed forum, which opens
        // inside screen 1's root fragment.
        subscribed.listView.performItemClick(null, subscribed.headerCount, 0);
        settle();
        Fragment root = activity.getSupportFragmentManager().findFragmentByTag("Screen1");
        ForumTopicFragment opened = (ForumTopicFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
        assertEquals("2", opened.forumId);
        assertEquals("[30, 29]", ids(opened).toString());
    }

    @Test
    public void aRefusedListShowsTheServersMessageAndTheEmptyView() throws Exception {
        MainActivity activity = launch();
        ForumTopicFragment startedBy = openScreen(activity, 5);
        // No account is stored; the toast shows the server's own refusal text, and the empty view
        // takes the list's place.
        assertEquals("User not found.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, startedBy.emptyView.getVisibility());
    }

    @Test
    public void aStoppedServerEndsInTheStandardErrorMessage() throws Exception {
        MainActivity activity = launch();
        // Stopping the server after launch makes the next list request fail outright, which shows
        // the app's standard error string instead of a server message.
        server.stop();
        ForumTopicFragment latest = openScreen(activity, 3);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, latest.emptyView.getVisibility());
    }

    @Test
    public void aTappedTopicOpensItsWebPage() throws Exception {
        MainActivity activity = launch();
        ForumTopicFragment latest = openScreen(activity, 3);
        // Position headerCount is topic 1; the tap opens its web page at the same address the
        // share action uses.
        latest.listView.performItemClick(null, latest.headerCount, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(forumData().url + "forum/6/topic/1-cannot-reset-my-password", intent.getDataString());
    }

    @Test
    public void refreshAndPullReloadFromTheFirstPage() throws Exception {
        storeAccount("alice", "secret");
        MainActivity activity = launch();
        ForumTopicFragment subscribed = openScreen(activity, 1);
        // Subscribed on the server without the list knowing, so it shows only after the refresh
        // item reloads; topic 2 then sorts between 1 and 6.
        app.forumManager.subscribeTopic(MainActivity.MODULE_ID, "2");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals("[null, 1, 2, 6, 14]", ids(subscribed).toString());

        app.forumManager.unsubscribeTopic(MainActivity.MODULE_ID, "1");
        // A pull refresh picks up the unsubscribe of topic 1 in the same way.
        subscribed.onRefresh();
        settle();
        assertEquals("[null, 2, 6, 14]", ids(subscribed).toString());
    }

    @Test
    public void pagingGoesOnAfterAFailedPageAndAfterARefresh() throws Exception {
        storeAccount("alice", "secret");
        MainActivity activity = launch();
        ForumTopicFragment unread = openScreen(activity, 2);
        pageThroughAFailureAndARefresh(activity, unread.listView, unread.adapter, 26);
    }

    @Test
    public void subscribedForumsShowWhenTheSubscribedTopicsAreRefused() throws Exception {
        storeAccount("alice", "secret");
        MainActivity activity = launch();
        openScreen(activity, 1);
        // From here on every call sends a wrong password, so the server refuses the
        // subscribed-topic call as signed out; the forum row must still be shown.
        forumData().client.config.setBasicPassword("changed elsewhere");
        ForumTopicFragment subscribed = openScreen(activity, 1);
        assertEquals(1, subscribed.adapter.getCount());
        assertEquals("Introductions", subscribed.adapter.getItem(0).forumName);
    }

    @Test
    public void aPullRefreshesOnlyWhileTheListIsAtItsTop() throws Exception {
        ForumTopicFragment latest = openScreen(launch(), 3);
        // At the top the list cannot scroll up, so a pull may refresh; after moving to row 10 it
        // can, and a pull must scroll instead.
        assertFalse(latest.swipeRefresh.canChildScrollUp());
        latest.listView.setSelection(10);
        settle();
        assertTrue(latest.swipeRefresh.canChildScrollUp());
    }

    @Test
    public void scrollingUpHidesTheBarsAndTheButtonAndScrollingDownShowsThem() throws Exception {
        MainActivity activity = launch();
        ForumTopicFragment topics = (ForumTopicFragment) openForum(activity, 2);
        // ScrollState.UP hides the toolbar, the bottom bar and the floating button, and DOWN
        // brings all three back.
        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarShown());
        assertEquals(View.GONE, app.bottomBar.getVisibility());
        assertTrue(topics.floatingButton.isHidden());

        topics.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarShown());
        assertEquals(View.VISIBLE, app.bottomBar.getVisibility());
        assertFalse(topics.floatingButton.isHidden());
    }

    @Test
    public void theThemeSettingPicksTheDarkOrLightCards() throws Exception {
        // Committed before launch so that the first screen is drawn with dark cards.
        app.getSettings().edit().putBoolean("dark_theme", true).commit();
        MainActivity activity = launch();
        ForumTopicFragment latest = openScreen(activity, 3);
        // Child views are indexed from the first visible position, so the first topic row, at
        // adapter position headerCount, is child headerCount minus that position; with one header
        // and no scrolling it is child 1.
        View row = latest.listView.getChildAt(latest.headerCount - latest.listView.getFirstVisiblePosition());
        assertEquals(app.getColor(R.color.card_dark), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(app.getColor(R.color.theme_dark_title), ((android.widget.TextView) row.findViewById(R.id.topictitle)).getCurrentTextColor());

        app.getSettings().edit().putBoolean("dark_theme", false).commit();
        // Reopening the screen without relaunching the activity is enough for the light setting to
        // apply.
        latest = openScreen(activity, 3);
        row = latest.listView.getChildAt(latest.headerCount - latest.listView.getFirstVisiblePosition());
        assertEquals(app.getColor(R.color.card_light), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(app.getColor(R.color.theme_light_title), ((android.widget.TextView) row.findViewById(R.id.topictitle)).getCurrentTextColor());
    }
}
