/*
 * Shows one level of a forum tree as a list and navigates deeper on tap. onCreate takes the
 * module's shared ForumData, and onCreateView builds the list and starts ForumLoadTask. That task
 * fills forumData in the background and keeps the entries whose parentId equals this fragment's
 * forumId. A tap goes to openForum, which checks the same flat forum list to choose between
 * drilling down and showing topics. It then swaps the next fragment into this fragment's own
 * container.
 */
package app.forum.topic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants;
import com.lemon.craft.nano.R;

import java.util.ArrayList;
import java.util.List;

import common.ErrorLogger;
import model.Forum;
import model.ForumData;
import util.LoadTask;

/**
 * Lists the child forums of "ForumId" (the top-level forums when it is absent). A forum with
 * sub-forums, or one that holds only sub-forums, opens another ForumBrowseFragment; any other opens
 * its topic list. Both go on the back stack of the container this fragment lives in.
 */
public class ForumBrowseFragment extends Fragment {
	public ApplicationContext appContext;
	public long moduleId;
	public String forumId;
	public ForumData forumData;
	public ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		moduleId = getArguments().getLong("ModuleId");
		// Without a ForumId the id "-1" is used, so the list shows the entries whose parentId is
		// "-1".
		forumId = getArguments().getString("ForumId", "-1");
		// The load task fills this object's config and forums, and openForum later scans the same
		// forums list.
		forumData = appContext.forumManager.getForumData(moduleId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = (ListView) inflater.inflate(R.layout.forum_browse, container, false);
		// The background follows the theme setting at the moment the view is built.
		listView.setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openForum((Forum) parent.getItemAtPosition(position));
			}
		});
		// Loading starts with each new view, so coming back through the back stack reloads the
		// list.
		new ForumLoadTask().execute();
		return listView;
	}

	public void openForum(Forum forum) {
		// subOnly alone makes the forum a branch. Otherwise it is a branch when any entry in the
		// flat list names it as parent; the scan runs through the whole list.
		boolean hasChildren = forum.subOnly;
		for (Forum child : forumData.forums) {
			if (forum.id.equals(child.parentId)) {
				hasChildren = true;
			}
		}
		Fragment fragment;
		Bundle args = new Bundle();
		if (hasChildren) {
			fragment = new ForumBrowseFragment();
			args.putLong("ModuleId", moduleId);
			args.putString("ForumId", forum.id);
		} else {
			fragment = new ForumTopicFragment();
			args.putLong("ARG_MODULE_ID", moduleId);
			args.putString("ARG_FORUM_ID", forum.id);
			args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
		}
		fragment.setArguments(args);
		String tag = fragment.getClass().getSimpleName();
		FragmentTransaction ft = getParentFragmentManager().beginTransaction();
		// getId is the id of the container this fragment sits in, so the next screen replaces this
		// one in place. Its back stack entry lives on the same manager, which Back pops.
		ft.replace(getId(), fragment, tag);
		ft.addToBackStack(tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	/**
	 * Loads the forum's config and tree on first use, so the lists opened later know what the forum
	 * allows, and picks this forum's children.
	 */
	public class ForumLoadTask extends LoadTask<Void, Void, List<Forum>> {
		@Override
		public List<Forum> doInBackground(Void... params) {
			try {
				// The config is loaded only the first time for this ForumData.
				if (forumData.config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}
				// Called to fill forumData.forums; its return value is not used, and the children
				// are picked from the shared list below.
				appContext.forumManager.getForum(moduleId, forumId);
				List<Forum> children = new ArrayList<Forum>();
				for (Forum forum : forumData.forums) {
					if (forumId.equals(forum.parentId)) {
						children.add(forum);
					}
				}
				return children;
			} catch (Exception ex) {
				// Any failure is logged and turns into null, which onPostExecute shows as the
				// standard error toast.
				ErrorLogger.logException(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(List<Forum> forums) {
			// The fragment may have been removed while loading, and getString throws once it is
			// detached.
			if (!isAdded()) return;
			if (forums == null) {
				Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
			} else {
				listView.setAdapter(new ForumAdapter(forums));
			}
		}
	}

	/** Forum rows on the dark or light card. */
	public class ForumAdapter extends ArrayAdapter<Forum> {
		public ForumAdapter(List<Forum> forums) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(appContext, 0, forums);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			// Rows are reused, so a recycled row keeps the layout of the theme it was built under.
			if (row == null) {
				int layout = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
				row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
			}
			((TextView) row.findViewById(R.id.title)).setText(getItem(position).name);
			return row;
		}
	}
}
