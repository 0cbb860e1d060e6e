package app.forum.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.lemon.craft.nano.R;

import callback.FragmentCallback;

/**
 * Root of a topic list on the main screen, the twin of ForumBrowseRootFragment: it hosts a
 * ForumTopicFragment with its own arguments, and the forum screens that list opens.
 */
public class ForumTopicRootFragment extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The child manager restores its fragments after recreation.
		if (savedInstanceState == null) {
			ForumTopicFragment fragment = new ForumTopicFragment();
			fragment.setArguments(getArguments());
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
			ft.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
		MainActivity mainAct = (MainActivity) getActivity();
		mainAct.setFragmentCallback(new FragmentCallback(mainAct, this));
	}
}
