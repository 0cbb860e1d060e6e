package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.appyet.context.ApplicationContext;
import com.lemon.craft.nano.R;

import java.time.Duration;

import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumTopicFragment;
import forumserver.ForumServer;
import model.ForumData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

/** Starts the stand-in forum server on a free port and points the app's forum address at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    public ForumServer server;
    public ApplicationContext app;
    /** Runs the background tasks when settle() asks. */
    public static final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // A phone's windows are in touch mode, as a finger uses them.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        server = ForumServer.start(0, dataFile());
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // As on Android 5 and 6, and for apps that target 9 or later, an activity started from
        // outside an activity without a new task is refused.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        app.getSettings().edit().putString("forum_url", "http://localhost:" + server.getPort() + "/").commit();
    }

    public String dataFile() throws Exception {
        return "stubs/forum-data.txt";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public ForumData forumData() {
        return app.forumManager.getForumData(MainActivity.MODULE_ID);
    }

    /** Saves an account as sign-in does; the first list load signs in with it. */
    public void storeAccount(String userName, String password) {
        app.accountStore.save(forumData(), userName, password);
    }

    public void signIn() throws Exception {
        forumData();
        app.forumManager.login("alice", "secret");
    }

    public MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Opens a bottom bar screen and returns the fragment it shows (the topic list of a list root). */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T openScreen(MainActivity activity, int screen) throws Exception {
        activity.openScreen(screen);
        settle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Screen" + screen);
        Fragment list = fragment.getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
        return (T) (list != null ? list : fragment);
    }

    /** The screen on top of the Forums root. */
    public Fragment browseTop(MainActivity activity) {
        Fragment root = activity.getSupportFragmentManager().findFragmentByTag("Screen0");
        return root.getChildFragmentManager().findFragmentById(com.lemon.craft.nano.R.id.forum_browse_root_frame);
    }

    /** Taps the forum at this position of the forum list on top of the Forums root. */
    public Fragment openForum(MainActivity activity, int position) throws Exception {
        ((ForumBrowseFragment) browseTop(activity)).listView.performItemClick(null, position, 0);
        settle();
        return browseTop(activity);
    }

    /** Long-presses the topic row of this adapter index; returns the context menu's dialog. */
    public android.app.AlertDialog longPress(ForumTopicFragment list, int index) {
        ListView listView = list.listView;
        View row = listView.getChildAt(index + list.headerCount - listView.getFirstVisiblePosition());
        row.performLongClick();
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    public void choose(android.app.AlertDialog menu, String title) throws Exception {
        pick(menu, title);
        settle();
    }

    /** Chooses the menu item and leaves its background work waiting. */
    public void pick(android.app.AlertDialog menu, String title) {
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(title)) {
                items.performItemClick(null, i, 0);
            }
        }
    }

    /** Scrolls to the list's last row, which asks for the next page. */
    public void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        settle();
    }

    /** Taps the last row of the list (the loading footer while pages follow) as a finger would. */
    public void tapLastRow(ListView list) {
        View row = list.getChildAt(list.getLastVisiblePosition() - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Pages a list of 20 rows on through a refused page, a tap on the loading row and a refresh;
     * each time the signed-in user's list reaches all its rows.
     */
    public void pageThroughAFailureAndARefresh(MainActivity activity, ListView list, android.widget.Adapter adapter, int all) throws Exception {
        assertEquals(20, adapter.getCount());
        forumData().client.config.setBasicPassword("changed elsewhere");
        scrollToEnd(list);
        assertEquals(View.VISIBLE, list.getVisibility());
        tapLastRow(list);

        forumData().client.config.setBasicPassword("secret");
        scrollToEnd(list);
        assertEquals(all, adapter.getCount());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        scrollToEnd(list);
        assertEquals(all, adapter.getCount());
    }

    /** Runs the main looper until no background task is left and every posted result is handled. */
    public static void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (tasks.runAll() > 0);
    }
}
