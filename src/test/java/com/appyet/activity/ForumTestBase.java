package com.appyet.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import forumserver.ForumServer;
import model.ForumData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in forum server on a free port and points the app's forum address at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    public ForumServer server;
    public ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        server = ForumServer.start(0, dataFile());
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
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

    /** Runs the main looper until no background task is left and every posted result is handled. */
    public static void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("background work did not finish");
    }
}
