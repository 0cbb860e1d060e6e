/*
 * Drives the Forums screen through the forum tree with taps and back presses. The forum server is
 * fed from the shared data file, and each step is settled before its result is checked.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.appyet.context.Constants;

import org.junit.Test;

import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumTopicFragment;

public class BrowseTest extends ForumTestBase {
    /**
     * Joins the shown forum names, each followed by ';', e.g. "Introductions;Off-topic;".
     */
    public String names(Object fragment) {
        ListView list = ((ForumBrowseFragment) fragment).listView;
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            names.append(((model.Forum) list.getItemAtPosition(i)).name).append(';');
        }
        return names.toString();
    }

    @Test
    public void forumsOpenTheirChildrenAndALeafListsItsTopicsPageByPage() throws Exception {
        MainActivity activity = launch();
        assertEquals("Community;Support;Help Desk;", names(browseTop(activity)));
        // Community holds only sub-forums; Support has topics and a sub-forum
        assertEquals("Introductions;Off-topic;", names(openForum(activity, 0)));
        activity.onBackPressed();
        // Lets the back transaction and any reload finish before the next tap.
        settle();
        assertEquals("Android;", names(openForum(activity, 1)));
        activity.onBackPressed();
        settle();

        // Help Desk is a leaf, so tapping it shows a topic list instead of forums.
        ForumTopicFragment topics = (ForumTopicFragment) openForum(activity, 2);
        assertEquals(Constants.DisplayMode.Browse, topics.displayMode);
        // announcements, then stickies (each pinned list reversed), then the first page of 20
        String[] first = {"28", "26", "27", "1", "2"};
        for (int i = 0; i < first.length; i++) {
            assertEquals(first[i], topics.adapter.getItem(i).topicId);
        }
        assertTrue(topics.adapter.getItem(0).announcement);
        assertTrue(topics.adapter.getItem(1).sticky);
        assertEquals("alice", topics.adapter.getItem(3).authorName);
        assertEquals(2, topics.adapter.getItem(3).replyCount);
        // 23 rows are the 3 pinned topics plus the first page of 20.
        assertEquals(23, topics.adapter.getCount());

        scrollToEnd(topics.listView);
        // The second page adds only 5 rows, fewer than a full page, so the list stops asking for
        // more.
        assertEquals(28, topics.adapter.getCount());
        assertFalse(topics.canLoadMore);
    }

    @Test
    public void backPopsTheScreensOfTheRootBeforeLeaving() throws Exception {
        MainActivity activity = launch();
        openForum(activity, 0);
        // Introductions, the first child of Community, opens a topic list.
        assertTrue(openForum(activity, 0) instanceof ForumTopicFragment);
        activity.onBackPressed();
        settle();
        assertEquals("Introductions;Off-topic;", names(browseTop(activity)));
        activity.onBackPressed();
        settle();
        assertEquals("Community;Support;Help Desk;", names(browseTop(activity)));
        // Back from the root forum list is the last step before the activity leaves.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
