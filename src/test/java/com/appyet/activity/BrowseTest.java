package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lemon.craft.nano.R;

import org.junit.Test;

import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumTopicFragment;
import model.ForumListItem;

public class BrowseTest extends ForumTestBase {
    public FragmentManager rootManager(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("Screen0").getChildFragmentManager();
    }

    public Fragment top(MainActivity activity) {
        return rootManager(activity).findFragmentById(R.id.forum_browse_root_frame);
    }

    public String[] names(ListView list) {
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((model.Forum) list.getItemAtPosition(i)).name;
        }
        return names;
    }

    public void open(MainActivity activity, int position) throws Exception {
        ListView list = ((ForumBrowseFragment) top(activity)).listView;
        list.performItemClick(null, position, 0);
        settle();
    }

    @Test
    public void forumsOpenLevelByLevelAndALeafListsItsTopicsPageByPage() throws Exception {
        MainActivity activity = launch();
        ListView forums = ((ForumBrowseFragment) top(activity)).listView;
        assertEquals("Community,Support,Help Desk", String.join(",", names(forums)));

        open(activity, 0);
        assertEquals("Introductions,Off-topic", String.join(",", names(((ForumBrowseFragment) top(activity)).listView)));
        activity.onBackPressed();
        settle();
        open(activity, 1);
        assertEquals("Android", String.join(",", names(((ForumBrowseFragment) top(activity)).listView)));
        activity.onBackPressed();
        settle();

        open(activity, 2);
        ForumTopicFragment topics = (ForumTopicFragment) top(activity);
        assertEquals(23, topics.adapter.getCount());
        ForumListItem announcement = topics.adapter.getItem(0);
        assertTrue(announcement.announcement);
        assertEquals("26", topics.adapter.getItem(1).topicId);
        assertEquals("27", topics.adapter.getItem(2).topicId);
        assertEquals("1", topics.adapter.getItem(3).topicId);
        assertTrue(topics.canLoadMore);

        topics.listView.setSelection(topics.listView.getCount() - 1);
        settle();
        settle();
        assertEquals(28, topics.adapter.getCount());
        assertFalse(topics.canLoadMore);
    }
}
