package callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/** Lets the main screen's Back first pop the screens opened inside its current root fragment. */
public class FragmentCallback {
    public MainActivity activity;
    public Fragment fragment;

    public FragmentCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Pops the root fragment's top child screen; false when there is none. */
    public boolean onBackPressed() {
        FragmentManager childManager = fragment.getChildFragmentManager();
        if (childManager.getBackStackEntryCount() == 0) {
            return false;
        }
        childManager.popBackStack();
        return true;
    }
}
