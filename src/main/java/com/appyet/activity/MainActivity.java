/*
 * Hosts the main screen: one fragment in main_frame chosen by a bottom-bar index, and a toolbar
 * that can slide away. onCreate builds one button per label and opens screen 0 on a fresh start.
 * openScreen maps each index to the forum tree, a topic list in a SCREEN_MODES mode, or the inbox.
 * Root fragments register a FragmentCallback in onResume, and onBackPressed asks it first, so Back
 * pops screens inside the root before leaving. Topic and conversation picks from the list
 * fragments open web pages in an external viewer.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants;
import com.lemon.craft.nano.R;

import java.util.Map;

import api.ForumClient;
import app.forum.topic.ForumBrowseRootFragment;
import app.forum.topic.ForumConversationBoxFragment;
import app.forum.topic.ForumTopicFragment;
import app.forum.topic.ForumTopicRootFragment;
import callback.FragmentCallback;
import model.ForumData;
import model.ForumListItem;

/**
 * The launcher: a toolbar laid over the content and a bottom bar whose buttons open the forum
 * screens: Forums, the topic lists of the signed-in user and the inbox.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.TopicSelectionListener, ForumConversationBoxFragment.OnConversationSelectedListener {
    /**
     * The single forum module this activity serves; the arguments of each screen carry it.
     */
    public static final long MODULE_ID = 1;
    /** The topic list of each bottom bar button; Forums (0) and Inbox (7) are no topic lists. */
    public static final Constants.DisplayMode[] SCREEN_MODES = {null, Constants.DisplayMode.Subscribed,
            Constants.DisplayMode.Unread, Constants.DisplayMode.Timeline, Constants.DisplayMode.Participated,
            Constants.DisplayMode.StartedBy, Constants.DisplayMode.RepliedBy, null};

    public ApplicationContext appContext;
    public Toolbar toolbar;
    /**
     * Tracks the last requested state; it changes before the animation ends.
     */
    public boolean toolbarShown = true;
    /**
     * Set by the root fragment in view; cleared on each screen switch until the new root registers
     * in onResume.
     */
    public FragmentCallback fragmentCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Color.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor));
        setSupportActionBar(toolbar);
        appContext.bottomBar = findViewById(R.id.bottom_bar);

        LinearLayout buttons = (LinearLayout) findViewById(R.id.bottom_bar_items);
        // openScreen expects indexes 0 to SCREEN_MODES.length - 1, so these labels must match
        // SCREEN_MODES in count and order.
        String[] labels = getResources().getStringArray(R.array.bottom_bar_items);
        for (int i = 0; i < labels.length; i++) {
            // A final copy of the index for the click listener to capture.
            final int screen = i;
            Button button = new Button(this);
            button.setText(labels[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openScreen(screen);
                }
            });
            buttons.addView(button);
        }
        // After recreation the fragment manager restores the shown screen, and opening it again
        // would drop that screen's state.
        if (savedInstanceState == null) {
            openScreen(0);
        }
    }

    /** Opens the screen of the bottom bar button at this index. */
    public void openScreen(int screen) {
        Fragment fragment;
        Bundle args = new Bundle();
        if (screen == 0) {
            fragment = new ForumBrowseRootFragment();
            args.putLong("ModuleId", MODULE_ID);
        } else if (screen == SCREEN_MODES.length - 1) {
            fragment = new ForumConversationBoxFragment();
            args.putLong("ARG_MODULE_ID", MODULE_ID);
        } else {
            // The user name comes from the saved account and the id from userInfo, which is loaded
            // after sign-in. Before sign-in the id is null and the name may be null too.
            ForumData forumData = appContext.forumManager.getForumData(MODULE_ID);
            Map<String, Object> userInfo = forumData.userInfo;
            fragment = new ForumTopicRootFragment();
            args.putLong("ARG_MODULE_ID", MODULE_ID);
            args.putSerializable("ARG_DISPLAY_MODE", SCREEN_MODES[screen]);
            args.putString("ARG_USER_NAME", appContext.accountStore.getUserName(forumData));
            args.putString("ARG_USER_ID", userInfo == null ? null : (String) userInfo.get("user_id"));
        }
        fragment.setArguments(args);
        // The old root is about to be replaced, so Back must not pop its children.
        fragmentCallback = null;
        // The tag "Screen" plus the index lets onActivityResult find the inbox.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, fragment, "Screen" + screen).commit();
    }

    public void setFragmentCallback(FragmentCallback callback) {
        fragmentCallback = callback;
    }

    @Override
    public void onBackPressed() {
        // Falls back to the default Back when no root has registered or its child back stack is
        // empty.
        if (fragmentCallback == null || !fragmentCallback.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /** The inbox started the new-conversation screen for request 8; it reloads on its result. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 8 is forwarded only while the inbox fragment is in the manager; other requests
        // stop here.
        Fragment inbox = getSupportFragmentManager().findFragmentByTag("Screen" + (SCREEN_MODES.length - 1));
        if (requestCode == 8 && inbox != null) {
            inbox.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Animator.AnimatorListener listener) {
        toolbarShown = false;
        // Moves the toolbar up by its bottom edge so it ends fully above the top; the listener
        // replaces any earlier one on this animator.
        toolbar.animate().translationY(-toolbar.getBottom()).setListener(listener);
    }

    public void showToolbar(Animator.AnimatorListener listener) {
        toolbarShown = true;
        toolbar.animate().translationY(0).setListener(listener);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        openTopic(this, moduleId, forumId, topicId);
    }

    /** Opens the selected topic's web page. */
    public static void openTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // The title and announcement flag come from the list item last stored in forumState, so
        // the list must set currentItem before calling onTopicSelected.
        ForumListItem item = appContext.forumState.currentItem;
        String url = ForumClient.getTopicUrl(appContext.forumManager.getForumData(moduleId), topicId, item.title, forumId, item.announcement);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the conversation's page on the forum's site. */
    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // The conversation link is the forum address plus "conversation/" and the id.
        String url = appContext.forumManager.getForumData(moduleId).url + "conversation/" + conversationId;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
