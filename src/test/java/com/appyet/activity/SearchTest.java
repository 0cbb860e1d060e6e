/*
 * Checks topic search against a forum server whose data file is rewritten for this class, so its
 * guest_search setting can be switched off. A submitted query starts the search activity, which
 * the test builds from the recorded intent before reading its result list. The other tests cover
 * the app-bar search text opening the search view, and the search item being hidden for a
 * signed-out user.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.appyet.activity.forum.ForumSearchActivity;
import com.lemon.craft.nano.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.forum.topic.ForumTopicFragment;

public class SearchTest extends ForumTestBase {
    /**
     * Read by dataFile(), so a change takes effect only when the server is started again
     * afterwards, as the last test does.
     */
    public boolean guestSearch = true;

    @Override
    public String dataFile() throws Exception {
        // Swaps only the exact guest_search line of the base data for the current value; a base
        // file without that text passes through unchanged, in the config record format
        // ForumServer.load parses.
        String data = Files.readString(Path.of(super.dataFile())).replace("config|guest_search|true", "config|guest_search|" + guestSearch);
        // A fresh temporary copy on each call leaves the shared base file untouched.
        File file = File.createTempFile("forum-data", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), data);
        return file.getPath();
    }

    @Test
    public void aSubmittedQueryListsTheTopicsWhoseTitleOrContentMatch() throws Exception {
        ForumTopicFragment latest = openScreen(launch(), 3);
        assertTrue(latest.searchMenuItem.isVisible());
        latest.onQueryTextSubmit("password");
        // Robolectric records started activities instead of launching them, so the intent is read
        // here and the activity is built below.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());

        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        settle();
        ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The server matches the query against titles and every post body, ignoring case, and
        // sorts hits by newest last reply, giving topics 1 then 6.
        assertEquals(2, results.adapter.getCount());
        assertEquals("1", results.adapter.getItem(0).topicId);
        assertEquals("6", results.adapter.getItem(1).topicId);
    }

    @Test
    public void searchModeTwoShowsTheAppBarSearchTextThatOpensTheSearch() throws Exception {
        app.getSettings().edit().putInt("search_mode", 2).commit();
        MainActivity activity = launch();
        ForumTopicFragment latest = openScreen(activity, 3);
        View searchText = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, searchText.getVisibility());
        searchText.performClick();
        assertTrue(latest.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void searchIsHiddenWhenSignedOutAndTheForumAllowsNoGuestSearch() throws Exception {
        // The server reads its data file only when it starts, so it is stopped and started again
        // around the change to guestSearch.
        server.stop();
        guestSearch = false;
        startServer();
        ForumTopicFragment latest = openScreen(launch(), 3);
        assertFalse(latest.searchMenuItem.isVisible());
    }
}
