/*
 * Shows one forum module's topics as a paged list, and in Subscribed mode also the subscribed
 * forums, picking the server query from the display mode passed in the arguments. onCreate grabs
 * the application context, onViewCreated sets up pull-to-refresh, and onActivityCreated reads the
 * arguments, adds the header spacer, footer, floating button and listeners, then starts a
 * LoadTopicsTask unless one already exists. Each task fetches page pageIndex + 1 in the
 * background, turns the Topic and Forum results into ForumListItem rows and appends them to
 * TopicListAdapter. Scrolling to the end loads the next page while canLoadMore holds and no load
 * runs; swipe, the refresh menu and a created topic clear the rows and restart from page 0. Taps
 * and the context menu convert list positions to adapter indices through headerCount to open,
 * share or toggle a subscription, and scroll direction hides or shows the floating button and the
 * toolbar.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.lemon.craft.nano.R;

import api.ForumClient;
import common.ColorHelper;
import common.DateHelper;
import common.DisplayUtils;
import common.ErrorLogger;
import model.Forum;
import model.ForumData;
import model.ForumListItem;
import model.Topic;
import util.ColorTools;
import util.LoadTask;
import util.MenuIcons;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements search-view callbacks, pull-to-refresh and the observable list's scroll callbacks, so
 * all these events arrive as methods on this fragment.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    public TextView emptyView;
    public ObservableListView listView;
    public ApplicationContext appContext;
    public TopicListAdapter adapter;
    public SearchView searchView = null;
    public MenuItem searchMenuItem = null;
    /**
     * True while more pages may exist; it becomes false after a page shorter than pageSize or
     * after a single-shot mode loads, and it gates both the footer and the scroll trigger.
     */
    public boolean canLoadMore = true;
    /**
     * Set in LoadTopicsTask.onPreExecute and cleared in onPostExecute, so the scroll listener
     * cannot start a second page load while one is running.
     */
    public boolean loading = false;
    /**
     * Index of the last page added to the adapter; -1 means none yet, so the next request asks for
     * page pageIndex + 1, which is 0 after a reset.
     */
    public int pageIndex = -1;
    /**
     * Rows asked for per page; a page returning fewer topics than this ends paging.
     */
    public int pageSize = 20;
    public int listOffset = 0;
    public String forumId;
    public long moduleId;
    public ForumData forumData;
    public Module module;
    public String searchQuery;
    public Constants.DisplayMode displayMode;
    public TopicSelectionListener topicListener;
    public MainActivity mainActivity;
    public View headerView;
    public String userName;
    public String userId;
    public View footerView;
    /**
     * Number of header views added to the list, 0 or 1; list positions count the header and
     * adapter indices do not, so handlers subtract this before calling adapter.getItem.
     */
    public int headerCount;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Created while the fragment is constructed, so posted runnables run on that thread's looper;
     * onRefresh uses it to stop the spinner later.
     */
    public final Handler handler = new Handler();
    public FloatingActionButton floatingButton;
    /**
     * Set in onCreateOptionsMenu to true only in Browse mode; onActivityCreated and
     * onUpOrCancelMotionEvent read it to decide whether the floating button is used at all.
     */
    public boolean showFab = false;

    /**
     * Resolves the theme's actionBarSize attribute to pixels; -1 comes back when the attribute
     * cannot be resolved. The TypedArray is recycled before returning because it is a pooled
     * object.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] { R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarHeight = a.getDimensionPixelSize( 0, -1 );
        a.recycle();
        return actionBarHeight;
    }

    /**
     * The host activity must implement this, which onAttach enforces; openTopicAt calls it with
     * the module, forum and topic ids of a tapped topic row.
     */
    public interface TopicSelectionListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Maps a list position (header included) to the child view on screen; ListView only keeps
     * children for visible rows, so the index is shifted by the first visible position. With rows
     * 5 to 9 visible, index 7 gives child 2 and index 12 gives null.
     */
    public final View getChildViewAt(int index) {
        try {
            int firstVisible = listView.getFirstVisiblePosition();
            int lastVisible = listView.getLastVisiblePosition();
            if (index >= firstVisible && index <= lastVisible) {
                return listView.getChildAt(index - firstVisible);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        return null;
    }

    /**
     * The bar is set GONE only when the fade ends, through HideProgressListener, so it stays
     * visible while fading. The early return covers task callbacks that arrive after the view is
     * gone.
     */
    public final void hideLoadingBar() {
        try {
            if (getView() == null) {
                return;
            }

            ProgressBar progress = (ProgressBar)getView().findViewById(R.id.progress);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            anim.setAnimationListener(new HideProgressListener(progress));
            progress.startAnimation(anim);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Holds the bar that the fade-out targets and hides it in onAnimationEnd; start and repeat
     * need no action.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progress) {
            progressBar = progress;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Chooses between this fragment's topic list and ForumBrowseFragment's sub-forum list for
     * forumId. Topics open when the forum is not subOnly and no forum in forumData names it as
     * parent, or when currentForumId is the same String object as forumId; otherwise the browse
     * list opens. Either way the parent fragment's child manager replaces a frame and pushes onto
     * the back stack, so Back returns here, and commitAllowingStateLoss lets the commit go through
     * after state was saved.
     */
    public void openForumBrowse(Long moduleId, String forumId, String currentForumId) {
        try {
            ForumData forumData = appContext.forumManager.getForumData(moduleId);
            Forum forum = appContext.forumManager.getForum(moduleId, forumId);
            // An id unknown to the forum manager opens nothing.
            if (forum == null) {
                return;
            }

            // A forum with child forums is browsed instead of listing its topics
            boolean isFound = false;
            // For a subOnly forum the scan is skipped, since the test below sends it to the browse
            // list whatever its children are.
            if (!forum.subOnly) {
                for (Forum child : forumData.forums) {
                    if (child.parentId.equals(forumId)) {
                        isFound = true;
                        break;
                    }
                }
            }

            if (!forum.subOnly && !isFound || currentForumId == forumId) {
                // Open Topic
                Fragment frag = new ForumTopicFragment();
                // These ARG_ keys and the Browse mode are what onActivityCreated reads back when
                // the new instance starts.
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
                frag.setArguments(args);
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.forum_topic_root_frame, frag, "ForumTopicFragment");
                ft.addToBackStack("ForumTopicFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commitAllowingStateLoss();
            } else {
                // Open Browse
                Fragment frag = new ForumBrowseFragment();
                Bundle args = new Bundle();
                // The browse fragment takes its own key names, not the ARG_ keys used by this
                // fragment.
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                frag.setArguments(args);
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.forum_browse_root_frame, frag, "ForumBrowseFragment");
                ft.addToBackStack("ForumBrowseFragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The index is an adapter index, already shifted by the caller. Passing "-1" as the current
     * forum id leaves the choice in openForumBrowse to the forum's subOnly flag and its child
     * scan.
     */
    public final void openForumAt(int index) {
        try {
            ForumListItem item = adapter.getItem(index);
            openForumBrowse(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Only Topic rows go on; the chosen item is put in appContext.forumState.currentItem before
     * the listener is told, so it is already there when the listener runs.
     */
    public final void openTopicAt(int index) {
        try {
            ForumListItem item = adapter.getItem(index);

            if (item == null)
                return;

            if (item.type != ForumListItem.ItemType.Topic) {
                return;
            }

            appContext.forumState.currentItem = item;
            topicListener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Called from onCreateOptionsMenu only when the host is MainActivity. It binds the host
     * activity's searchable info when the search service is available and registers this fragment
     * as query and close listener, so a submitted query reaches onQueryTextSubmit.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * The index is an adapter index. Forum rows and missing items are ignored; for a topic the web
     * URL comes from ForumClient.getTopicUrl and is sent as plain text "title\n\nurl" through a
     * chooser. Errors as well as exceptions are caught and logged.
     */
    public final void shareTopic(int index) {
        try {
            ForumListItem item = adapter.getItem(index);

            if (item == null) {
                return;
            }

            if (item.type != ForumListItem.ItemType.Topic) {
                return;
            }

            String webUrl = ForumClient.getTopicUrl(forumData, item.topicId, item.title, item.forumId, item.announcement);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + webUrl);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Shows the bar at once, with no fade; any failure to find the view is logged.
     */
    public final void showLoadingBar() {
        try {
            ProgressBar progress = (ProgressBar)getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Takes a list position, so the adapter index is position minus headerCount, while
     * getChildViewAt takes the raw position. The icon flips to the predicted state before the
     * request starts, and ToggleSubscribeTask flips it back if the server refuses. With one
     * header, a long-press on list position 3 toggles adapter item 2.
     */
    public final void toggleSubscribe(int position) {
        try {
            if (adapter.getItem(position - headerCount).subscribed) {
                getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            } else {
                getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            }
            new ToggleSubscribeTask(position - headerCount).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Returning false leaves text changes to the SearchView's default handling; nothing filters
     * live.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    /**
     * Returning false lets the SearchView collapse in its usual way.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Opens ForumSearchActivity with the module id and query, then collapses the expanded search
     * item. Returning true tells the SearchView the submit was handled, so it does not launch its
     * own search intent.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", s);
        startActivity(intent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * The spinner is stopped after a fixed 1000 ms, whether or not the reload has finished.
     */
    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000); // Delay in millis

        // A reload starts only when no load is running; otherwise only the spinner shows. In
        // Subscribed mode the subscription cache is cleared first. Clearing the adapter and
        // resetting pageIndex to -1 restarts from page 0, with paging and its footer back on.
        if (loadTask == null || loadTask.getStatus() == LoadTask.Status.FINISHED) {
            if (displayMode == Constants.DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscriptionCache(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            pageIndex = -1;
            canLoadMore = true;
            // The footer was removed when the last page arrived; it goes back before reloading so
            // the new first page can show more-loading again.
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView);
            }
            // The field is assigned before execute so the scroll listener sees the running task
            // and does not start another.
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Flips one topic's subscription on the server; position is an adapter index. The local flag
     * is flipped in doInBackground before the request, and onPostExecute flips it back when the
     * request fails, so item.subscribed ends matching the server.
     */
    public class ToggleSubscribeTask extends LoadTask<Void,Void,ForumClient.ActionResult> {
        public int position;
        public ForumListItem item;

        public ToggleSubscribeTask(int position) {
            this.position = position;

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showLoadingBar();
            try {
                // The item is read on the main thread before background work; a missing or
                // non-topic row cancels the task.
                item = adapter.getItem(position);

                if (item == null || item.type != ForumListItem.ItemType.Topic) {
                    cancel(false);
                }
            }
            catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ForumClient.ActionResult doInBackground(Void... voids) {
            try {
                // The branch uses the old value: a subscribed topic is set false and unsubscribed,
                // an unsubscribed one is set true and subscribed.
                if (item.subscribed) {
                    item.subscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                }
                else {
                    item.subscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            }
            catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // Reached only after an exception; onPostExecute treats null as a failure.
            return null;
        }

        @Override
        public void onPostExecute(ForumClient.ActionResult result) {
            hideLoadingBar();
            // A null result means the request threw. Either way the server kept its state, so the
            // flag and the icon go back. The server's message is shown when present, else the
            // standard error text, through the application context as the fragment may be
            // detached by now.
            if (result == null || !result.success) {
                // Inverting once undoes the single flip made in doInBackground, and
                // notifyDataSetChanged redraws the icon from the restored flag.
                item.subscribed = !item.subscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(appContext, result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(appContext, appContext.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Renders ForumListItem rows in two kinds: Forum rows use a dark or light browse card picked
     * per theme, all other rows use the itemLayout given at construction, which LoadTopicsTask
     * picks by theme.
     */
    public class TopicListAdapter extends ArrayAdapter<ForumListItem> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int itemLayout;

        public TopicListAdapter(Context context, int textViewResourceId, List<ForumListItem> objects, int listItemLayout) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.itemLayout = listItemLayout;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // ListView recycles views per type, so a forum card is never handed to a topic row.
            // getItemViewType returns ItemType ordinals, so those ordinals must stay in the range
            // 0 to 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Reads through the fragment's adapter field, which refers to this adapter once
            // LoadTopicsTask has assigned it.
            ForumListItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Forum rows: the title and icon take the dimmer footer colour when the server
            // supports unread state, the user is signed in and the forum has no new posts;
            // otherwise they take the title colour.
            ViewHolder holder = null;
            int type = getItemViewType(position);
            if (type == ForumListItem.ItemType.Forum.ordinal()) {
                try {
                    // A holder is built only for a newly inflated view; a recycled view brings its
                    // holder back through the tag.
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();
                        holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                        holder.title = (TextView) convertView.findViewById(R.id.title);

                        convertView.setTag(holder);
                    }

                    holder = (ViewHolder) convertView.getTag();
                    ForumListItem item = adapter.getItem(position);
                    holder.title.setText(item.forumName);
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumData.isUnreadSupported() && forumData.isSignedIn() && !item.hasNewPost) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumData.isUnreadSupported() && forumData.isSignedIn() && !item.hasNewPost) {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.icon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            } else {
                try {
                    if (convertView == null) {
                        // Topic rows use the theme-specific card layout chosen when the adapter
                        // was made.
                        convertView = inflater.inflate(itemLayout, null, false);
                        holder = new ViewHolder();
                        holder.topicTitle = (TextView) convertView.findViewById(R.id.topictitle);
                        holder.replyNum = (TextView) convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView) convertView.findViewById(R.id.breaker);
                        holder.likeNum = (TextView) convertView.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) convertView.findViewById(R.id.breaker3);
                        holder.viewNum = (TextView) convertView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);

                        holder.topicAuthor = (TextView) convertView.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView) convertView.findViewById(R.id.shortcontent);
                        holder.topicTime = (TextView) convertView.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView) convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView) convertView.findViewById(R.id.forumtitle);

                        convertView.setTag(holder);
                    }
                    holder = (ViewHolder) convertView.getTag();
                    ForumListItem item = adapter.getItem(position);

                    // Same dimming rule as forum rows: read topics of a signed-in user on an
                    // unread-capable server get the footer colour.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumData.isUnreadSupported() && forumData.isSignedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumData.isUnreadSupported() && forumData.isSignedIn() && !item.hasNewPost) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // Strike-through is set and cleared explicitly because a recycled view keeps
                    // the paint flags of the row it showed before.
                    if (item.deleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    holder.topicTitle.setText(item.title);
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewNum.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // Author name falls back from authorName to authorDisplayName to
                    // authorUserName; with all three null the text is cleared so a recycled row
                    // does not keep an old name.
                    String author = item.authorName;
                    if (author == null) {
                        author = item.authorDisplayName;
                    }
                    if (author == null) {
                        author = item.authorUserName;
                    }
                    if (author == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(author);
                    }

                    // Each count shows with its icon only when above zero; a zero count hides
                    // both.
                    if (item.viewCount > 0) {
                        holder.viewNum.setText(String.valueOf(item.viewCount));
                        holder.viewNum.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNum.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyNum.setText(String.valueOf(item.replyCount));
                        holder.replyNum.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNum.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // The like count carries its own separator, breaker3, which shows and hides
                    // with it.
                    if (item.likeCount > 0) {
                        holder.likeNum.setText(String.valueOf(item.likeCount));
                        holder.likeNum.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNum.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // The last reply time is preferred over the post time; today's times show as a
                    // clock time and other days as a date, both in the device's default zone.
                    Date time = item.lastReplyTime;
                    if (time == null) {
                        time = item.postTime;
                    }
                    if (time != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateHelper.isSameDay(time, new Date())) {
                            holder.topicTime.setText(DateHelper.formatTime(appContext, time, TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateHelper.formatDate(appContext, time, TimeZone.getDefault()));
                        }
                    } else {
                        // With no time the view stays VISIBLE with empty text, so it still counts
                        // as visible in the separator logic below.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is loaded by the Fresco view from the parsed URI;
                    // otherwise a theme-matched default avatar is shown.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.closed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }
                    if (item.sticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }
                    if (item.announcement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Separators start hidden and are turned on from how many of replies, views
                    // and time are visible. Three visible shows both; two shows breaker only for
                    // replies plus views with time gone, otherwise breaker2. Example: 3 replies, 0
                    // views, time visible gives a count of 2, not the first pair, so only breaker2
                    // shows.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);

                    int stackCount = 0;
                    if (holder.replyNum.getVisibility() == View.VISIBLE)
                        stackCount++;

                    if (holder.viewNum.getVisibility() == View.VISIBLE)
                        stackCount++;

                    if (holder.topicTime.getVisibility() == View.VISIBLE)
                        stackCount++;


                    if (stackCount == 3)
                    {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    }
                    else if (stackCount == 2)
                    {
                        if (holder.replyNum.getVisibility() == View.VISIBLE && holder.viewNum.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE)
                        {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        }
                        else
                        {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The icon is rebuilt from the item flag on every bind, which is how a
                    // reverted toggle becomes visible after notifyDataSetChanged.
                    if (item.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            }

            return convertView;
        }
    }

    /**
     * One holder class serves both row types: forum rows fill only title and icon, topic rows fill
     * the other fields.
     */
    public class ViewHolder {
        public TextView topicTitle;
        public TextView topicAuthor;
        public TextView replyNum;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeNum;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewNum;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContent;
        public TextView topicTime;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closeIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;
        public TextView title;
        public ImageView icon;
    }

    /**
     * Loads one page, number pageIndex + 1. The list fields are filled in doInBackground and read
     * in onPostExecute. succeeded and errorMessage change only through the StartedBy and RepliedBy
     * result wrappers.
     */
    public class LoadTopicsTask extends LoadTask<Void, Void, Boolean> {
        public boolean succeeded = true;
        public String errorMessage;
        public List<Topic> topics;
        public List<Topic> stickyTopics;
        public List<Topic> announcements;
        public List<Forum> forums;

        @Override
        public void onPreExecute() {
            // Set on the main thread before any background work, so onScroll cannot start a second
            // load in between.
            loading = true;
            // The full loading bar shows only for an empty list; later pages rely on the footer.
            if (adapter == null || adapter.getCount() == 0) {
                showLoadingBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                // pageIndex is read once here, so the whole task asks for a single page number
                // even if the field changes meanwhile.
                int nextPage = pageIndex + 1;
                // Config and user info are loaded lazily; when user info is missing and no session
                // exists, a login with the stored account name and password happens first, so user
                // info is loaded after the login.
                if (forumData.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (forumData.userInfo == null) {
                    if (!appContext.forumManager.isLoggedIn()) {
                        String username = appContext.accountStore.getUserName(forumData);
                        String password = appContext.accountStore.getPassword(forumData);
                        appContext.forumManager.login(username, password);
                    }
                    appContext.forumManager.loadUserInfo(moduleId);
                }

                if (displayMode == Constants.DisplayMode.Browse) {
                    // Only the first page also fetches sticky ("TOP") and announcement ("ANN")
                    // topics; the plain list uses an empty filter.
                    if (nextPage == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, nextPage, pageSize, "TOP");
                        announcements = appContext.forumManager.getTopics(moduleId, forumId, nextPage, pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, nextPage, pageSize, "");
                } else if (displayMode == Constants.DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, nextPage, pageSize);

                    // Subscribed forums are refreshed and fetched only with the first page, so
                    // they appear once at the head of the list.
                    if (nextPage == 0) {
                        appContext.forumManager.refreshSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }

                } else if (displayMode == Constants.DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, nextPage, pageSize, userName, userId);

                } else if (displayMode == Constants.DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, nextPage, pageSize);

                } else if (displayMode == Constants.DisplayMode.Timeline) {
                    topics = appContext.forumManager.getLatestTopics(moduleId, nextPage, pageSize);

                } else if (displayMode == Constants.DisplayMode.StartedBy) {
                    // StartedBy and RepliedBy fetch everything in one call without a page number,
                    // so canLoadMore is cleared and no second page is asked for. The wrapper's
                    // success flag and message drive the failure path in onPostExecute.
                    ForumClient.Result<List<Topic>> result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        succeeded = result.success;
                        errorMessage = result.message;
                    }
                    canLoadMore = false;

                } else if (displayMode == Constants.DisplayMode.RepliedBy) {
                    ForumClient.Result<List<Topic>> result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        succeeded = result.success;
                        errorMessage = result.message;
                    }
                    canLoadMore = false;

                } else if (displayMode == Constants.DisplayMode.Search) {
                    // Search uses the query from the arguments. A display mode matched by no
                    // branch leaves topics null, which onPostExecute shows as an empty list.
                    topics = appContext.forumManager.searchTopics(moduleId, nextPage, pageSize, searchQuery);
                }

            } catch (Exception ex) {
                // Any exception makes the result false, which shows the standard error message and
                // an empty list unless earlier pages are shown.
                ErrorLogger.logException(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // Cleared on every outcome, so a failed page is asked for again on the next scroll.
                loading = false;
                if (!isAdded()) {
                    return;
                }

                // A refused StartedBy or RepliedBy request shows the server message when there is
                // one; rows already loaded stay visible, else the empty view shows.
                if (!succeeded) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideLoadingBar();
                } else if (result != null && result) {
                    // Neither topics nor subscribed forums came back. The list is shown as empty
                    // unless earlier pages are shown, which stay so that scrolling asks for this
                    // page again, and pageIndex does not advance.
                    if (topics == null && forums == null) {
                        // The empty view replaces the list only when no earlier page is shown.
                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        hideLoadingBar();
                    } else {
                        // pageIndex advances only after something arrived, so a failed page keeps
                        // its number.
                        pageIndex++;
                        // Subscribed forums can come back while their topics are refused.
                        if (topics == null) {
                            topics = new ArrayList<Topic>();
                        }

                        // Pinned topics are inserted one by one at index 0, so each list ends up
                        // reversed in front of the page, and announcements, added last, sit above
                        // the sticky topics. Example: sticky [A, B] and announcements [X] give [X,
                        // B, A, ...]. Deleted entries are skipped, and the flags are set so the
                        // row shows the matching icon.
                        if (pageIndex == 0) {
                            if (stickyTopics != null && stickyTopics.size() > 0) {
                                for (Topic topic : stickyTopics) {
                                    if (!topic.deleted) {
                                        topic.sticky = true;
                                        topics.add(0, topic);
                                    }
                                }
                            }

                            if (announcements != null && announcements.size() > 0) {
                                for (Topic topic : announcements) {
                                    if (!topic.deleted) {
                                        topic.announcement = true;
                                        topics.add(0, topic);
                                    }
                                }
                            }
                        }

                        // Forum rows go first, then topic rows, in the order built above.
                        List<ForumListItem> items = new ArrayList<ForumListItem>();

                        if (forums != null && forums.size() > 0) {
                            for (Forum forum : forums) {
                                ForumListItem item = new ForumListItem();
                                item.type = ForumListItem.ItemType.Forum;
                                item.forumId = forum.id;
                                item.forumName = forum.name;
                                item.logoUrl = forum.logoUrl;
                                item.hasNewPost = forum.hasNewPost;
                                item.description = forum.description;
                                items.add(item);
                            }
                        }

                        // Each Topic is copied field by field into a ForumListItem, which is what
                        // the adapter, sharing and subscription code read.
                        for (Topic topic : topics) {
                            ForumListItem item = new ForumListItem();
                            item.type = ForumListItem.ItemType.Topic;
                            item.forumId = topic.forumId;
                            item.topicId = topic.topicId;
                            item.title = topic.title;
                            item.sticky = topic.sticky;
                            item.announcement = topic.announcement;
                            item.closed = topic.closed;
                            item.deleted = topic.deleted;
                            item.replyCount = topic.replyCount;
                            item.hasNewPost = topic.hasNewPost;
                            item.viewCount = topic.viewCount;
                            item.authorName = topic.authorName;
                            item.authorDisplayName = topic.authorDisplayName;
                            item.authorUserName = topic.authorUserName;
                            item.likeCount = topic.likeCount;
                            item.lastReplyTime = topic.lastReplyTime;
                            item.postTime = topic.postTime;
                            item.shortContent = topic.shortContent;
                            item.avatarUrl = topic.avatarUrl;
                            item.subscribed = topic.subscribed;
                            item.canClose = topic.canClose;
                            item.canDelete = topic.canDelete;
                            item.canStick = topic.canStick;
                            item.canMove = topic.canMove;
                            item.canRename = topic.canRename;
                            item.canApprove = topic.canApprove;
                            item.approved = topic.approved;
                            item.canBan = topic.canBan;
                            items.add(item);
                        }

                        // The first successful page creates the adapter with the theme's card
                        // layout; later pages are appended with addAll. The adapter is set again
                        // when the list has none, for instance on a newly created list view.
                        if (adapter == null) {
                            if (appContext.themeManager.isDarkTheme()) {
                                adapter = new TopicListAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                            } else {
                                adapter = new TopicListAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                            }
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(items);
                            if (listView.getAdapter() == null) {
                                listView.setAdapter(adapter);
                            }
                        }

                        // The count includes pinned topics on page 0. With pageSize 20, a page of
                        // 13 topics ends paging and removes the footer, while a first page of 15
                        // plain plus 5 pinned topics keeps it.
                        if (topics.size() < pageSize) {
                            canLoadMore = false;
                        }
                        if (!canLoadMore) {
                            listView.removeFooterView(footerView);
                        }
                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                        // After the first page the list jumps to the first row below the header,
                        // so a refreshed list starts at the top.
                        if (pageIndex == 0) {
                            listView.setSelectionAfterHeaderView();
                        }
                        loading = false;
                        hideLoadingBar();
                    }

                } else {
                    // A false result comes only from an exception in doInBackground. isAdded was
                    // checked above, so getActivity is available for the toast.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();

                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    hideLoadingBar();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * The most recent page task, or null before the first load. Refresh paths and the scroll
     * listener start a new task only when this one has FINISHED.
     */
    public LoadTopicsTask loadTask;

    /**
     * Relies on appContext set in onCreate. Arguments carry the module, display mode and, per
     * mode, forum id, user name and id or search query; missing keys leave null strings and a
     * moduleId of 0.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            final Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            module = appContext.moduleManager.getModule(moduleId);
            forumData = appContext.forumManager.getForumData(moduleId);
            displayMode = (Constants.DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

            // Only Browse arguments carry a forum id; other modes leave forumId null.
            if (args.containsKey("ARG_FORUM_ID")){
                forumId = args.getString("ARG_FORUM_ID");
            }

            View view = getView();
            emptyView = (TextView) view.findViewById(R.id.empty);
            listView = (ObservableListView) view.findViewById(R.id.list);

            headerCount = 0;
            // Spacer header that keeps the first rows below the toolbar
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                // The spacer is the action bar height plus 4 dp, plus 50 dp more under
                // MainActivity: 54 dp beyond the bar there, 4 dp in ForumSearchActivity. Being
                // clickable, it takes taps itself, so they never reach the item click handler.
                int headerOffset = 0;
                if (getActivity() instanceof MainActivity) {
                    headerOffset += 50;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, headerOffset + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Routes drag ends to onUpOrCancelMotionEvent, which hides or shows the floating
            // button and toolbar.
            listView.setScrollViewCallbacks(this);

            floatingButton = (FloatingActionButton) view.findViewById(R.id.float_action_button);
            try{
                // A theme colour string that cannot be parsed is logged and the button keeps its
                // default colours; the pressed colour is the normal one darkened by 0.2.
                floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                floatingButton.setColorPressed(ColorTools.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
            }catch (Exception ex){
                ErrorLogger.logException(ex);
            }

            // showFab holds whatever an earlier onCreateOptionsMenu set; if the menu has not been
            // built yet it is still false and the button starts hidden.
            if(showFab){
                floatingButton.setVisibility(View.VISIBLE);
                floatingButton.show(false);
            }else{
                floatingButton.setVisibility(View.GONE);
                floatingButton.hide(false);
            }

            // Signed-out users go to sign-in first; signed-in users open the new-topic screen with
            // request code 4, which onActivityResult checks.
            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!forumData.isSignedIn()){
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both stay hidden until a load result or the restore branch below decides which to
            // show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Long-pressing a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(listView);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // The position counts the header, so headerCount is subtracted to get the
                    // adapter index. With one header, tapping list position 2 opens adapter item
                    // 1.
                    if (((ForumListItem) adapter.getItemAtPosition(position)).type == ForumListItem.ItemType.Forum) {
                        openForumAt(position - headerCount);
                    } else {
                        openTopicAt(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // A new page starts when the last row, footer included in totalItemCount, is
                    // on screen, paging is on, nothing is loading and the previous task has
                    // finished. Example: first visible 10, 8 visible, total 18 gives 18 equal to
                    // 18. A null loadTask never triggers, so the first load starts only from
                    // onActivityCreated.
                    if (canLoadMore
                            && visibleItemCount > 0
                            && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount == totalItemCount
                            && !loading
                            && loadTask != null && loadTask.getStatus() == LoadTask.Status.FINISHED) {
                        loadTask = new LoadTopicsTask();
                        loadTask.execute();
                    }
                }
            });

            // The footer is inflated only when paging is on at this point.
            if (canLoadMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                // Clickable like the header, so a tap on it never reaches the item click handler.
                footerView.setClickable(true);
                listView.addFooterView(footerView);
            }

            // With an existing task the fragment kept its data while the view was rebuilt, so a
            // finished task's adapter is reattached and the item count picks list or empty view. A
            // task still running sets the views itself when it finishes. With no task, the first
            // page load starts.
            if (loadTask != null) {
                if (loadTask.getStatus() == LoadTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 4 with result code 1 reloads. It resets to page 0 like the refresh
        // menu, but without waiting for a running load and without clearing the subscription
        // cache.
        if (requestCode == 4 && resultCode == 1) {
            // Refreshing
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            pageIndex = -1;
            canLoadMore = true;
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView);
            }
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast checks the host here; a host without the interface fails at once with a
            // message naming it.
            topicListener = (TopicSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TopicSelectionListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Only the fragment visible to the user handles context items; others return false so the
        // selection is not taken by a hidden fragment.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // toggleSubscribe gets the raw list position and subtracts headerCount itself,
                    // while shareTopic gets the already shifted adapter index.
                    toggleSubscribe(info.position);

                    return true;

                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;

                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    // The three jump items are consumed with no action.
                    return true;

                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;

                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;

                } else {
                    return super.onContextItemSelected(item);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // Reached only after an exception from a handler above was logged.
            return super.onContextItemSelected(item);
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called at all. appContext
        // is set here, before every later lifecycle method that reads it.
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The menu header shows the title of the pressed row, found at the list position minus
            // headerCount.
            String title = adapter.getItem(info.position - headerCount).title;
            if (title != null) {
                menu.setHeaderTitle(title);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            //toggle subscribe
            MenuItem toggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);
            // Subscribing needs a signed-in user, so the toggle is hidden otherwise.
            if (!forumData.isSignedIn()) {
                toggleSubscribe.setVisible(false);
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container is not used for the root layout parameters.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search mode 1 shows the search item, but the lines below decide again: it is hidden
            // when the user is signed out and the forum disallows search, and otherwise shown only
            // under MainActivity, the one host where the SearchView is wired up.
            int searchMode = appContext.uiSettings.getSearchMode();
            if (searchMode == 1) {
                searchMenuItem.setVisible(true);
            }

            if (!forumData.isSignedIn() && !forumData.canSearch()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
            MenuItem newThreadMenu = menu.findItem(R.id.menu_new_thread);
            // New-topic menu item and floating button both appear only in Browse mode, where
            // forumId is set.
            newThreadMenu.setVisible(displayMode == Constants.DisplayMode.Browse);

            showFab = displayMode == Constants.DisplayMode.Browse;
            if(showFab){
                floatingButton.show(false);
            }else{
                floatingButton.hide(false);
            }


            // Icons are white when the action bar's foreground colour is white, grey otherwise.
            if (ColorHelper.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshMenu.setIcon(R.drawable.refresh);
                MenuIcons.tint(appContext, refreshMenu, R.color.white);
                newThreadMenu.setIcon(R.drawable.pencil_outline);
                MenuIcons.tint(appContext, newThreadMenu, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIcons.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenu.setIcon(R.drawable.refresh);
                MenuIcons.tint(appContext, refreshMenu, R.color.grey600);
                newThreadMenu.setIcon(R.drawable.pencil_outline);
                MenuIcons.tint(appContext, newThreadMenu, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIcons.tint(appContext, searchMenuItem, R.color.grey600);
            }

            MenuItem subscribeMenu = menu.findItem(R.id.menu_toggle_subscribe);
            // The subscribe item is always hidden in the options menu; subscribing goes through
            // the context menu.
            subscribeMenu.setVisible(false);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Same reload as onRefresh without the spinner: runs only when no load is active,
            // clears the subscription cache in Subscribed mode and restarts from page 0 with the
            // footer back.
            case R.id.menu_refresh: {
                // Refreshing
                if (loadTask == null || loadTask.getStatus() == LoadTask.Status.FINISHED) {
                    if (displayMode == Constants.DisplayMode.Subscribed) {
                        appContext.forumManager.clearSubscriptionCache(moduleId);
                    }

                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    pageIndex = -1;
                    canLoadMore = true;
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footerView);
                    }
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }

                break;
            }
            case R.id.menu_new_thread: {
                if(!forumData.isSignedIn()){
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
                break;
            }
        }

        // Every item falls through to the superclass result, handled ones included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
        // The refresh item is enabled again each time the menu is prepared.
        refreshMenu.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen with the view tracker each time the fragment resumes.
        appContext.viewTracker.setCurrentView(Constants.ScreenType.FeedArticleView);

        // A search box in the activity layout, when present, expands the search action item on
        // tap, and it shows only in search mode 2.
        TextView searchTextView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (searchTextView != null) {
            searchTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.uiSettings.getSearchMode() == 2) {
                searchTextView.setVisibility(View.VISIBLE);
            } else {
                searchTextView.setVisibility(View.GONE);
            }
        }

        // Makes this fragment's options menu items visible again on resume.
        setMenuVisibility(true);
    }

    @Override
    public void onScrollChanged(int currentScroll, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A finished upward drag hides the floating button, toolbar and bottom bar; a downward one
     * shows them. The isHidden and isToolbarShown checks skip repeat animations, and the button
     * reacts only when showFab is set.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {

            if(showFab){
                // Ensure fab is hidden
                if(!floatingButton.isHidden()){
                    floatingButton.hide(true);
                }
            }

        } else if (scrollState == ScrollState.DOWN) {

            if(showFab){
                // Ensure fab is showing
                if(floatingButton.isHidden()){
                    floatingButton.show(true);
                }
            }

        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.bottomBar.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.bottomBar.show();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pull-to-refresh calls onRefresh. The spinner's offsets add the action bar height plus 50
        // dp, so it appears below the toolbar, and both the list and the empty view accept the
        // swipe, so a refresh works while the list is empty too.
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        int progressBarStartMargin = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_start_margin);
        int progressBarEndMargin = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_end_margin);
        int actionBarSize = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false,
                actionBarSize + progressBarStartMargin,
                actionBarSize + progressBarEndMargin);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

}
