/*
 * Hosts a ForumTopicFragment in Search mode that fills the whole activity, and opens the chosen
 * topics the way the main screen does.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.activity.MainActivity;
import com.appyet.context.Constants;

import app.forum.topic.ForumTopicFragment;

/** Lists the topics of ARG_MODULE_ID that match ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.TopicSelectionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // After recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            // Copies all extras, including ARG_MODULE_ID and ARG_SEARCH_QUERY, then adds the mode,
            // so the fragment gets the same arguments plus Search.
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // Relies on the list having stored the chosen item in forumState.
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
