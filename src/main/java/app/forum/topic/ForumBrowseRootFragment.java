/*
 * Hosts one child ForumBrowseFragment in the forum_browse_root_frame container and passes on the
 * module id this fragment received. onCreateView reads ModuleId from the arguments, and
 * onActivityCreated then posts a zero-delay task that adds the child only when no fragment tagged
 * ForumBrowseFragment exists yet. onResume registers a FragmentCallback for this fragment on the
 * MainActivity.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.lemon.craft.nano.R;

import callback.FragmentCallback;
import common.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
	public ApplicationContext appContext;
	public long moduleId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			
			// Posting to the handler, even with a zero delay, runs the transaction after the
			// current lifecycle callback returns; the isAdded check drops it if the fragment was
			// detached in between.
			new Handler().postDelayed(new Runnable() {

		        @Override 
		        public void run() {
		        	if (!isAdded())
		        		return;
		        	
		    		if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
		                ForumBrowseFragment fragment = new ForumBrowseFragment();
		    			Bundle args = new Bundle();
		    			// moduleId was already set in onCreateView, which runs before
		    			// onActivityCreated.
		    			args.putLong("ModuleId", moduleId);

		    			fragment.setArguments(args);
		    			fragment.setRetainInstance(true);
		    			FragmentTransaction ft = ForumBrowseRootFragment.this.getChildFragmentManager().beginTransaction();
		    			ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
		    			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		    			ft.commit();
		    		}            
		        }
		    }, 0);
			

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Bundle arg = getArguments();
		// Throws if the fragment has no arguments; a Bundle without the ModuleId key yields 0.
		moduleId = arg.getLong("ModuleId");
		
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			setMenuVisibility (true);
			MainActivity mainAct = (MainActivity)getActivity();
			// The cast throws unless the host is a MainActivity; the exception is logged and no
			// callback is set.
			mainAct.setFragmentCallback(new FragmentCallback(mainAct, this));
			
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
	
}
