/*
 * Shows a forum module's conversations as a paged list, fetching pages in the background and
 * appending them to one adapter. ConversationLoadTask asks the forum manager for page + 1 with
 * pageSize entries; on success page advances and the rows are added, and a short page clears
 * hasMore and removes the loading footer. Scrolling to the end, the refresh menu item, and result
 * 1 for request 8 each start a new task, the latter two after clearing the rows and resetting page
 * to -1. Tapping a row stores that conversation in the shared forum state and hands its id to the
 * host activity, which must implement OnConversationSelectedListener.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lemon.craft.nano.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import api.ForumClient;
import model.Conversation;
import model.ConversationBox;
import model.ForumData;
import common.ColorHelper;
import common.DateHelper;
import common.DisplayUtils;
import common.ErrorLogger;
import util.LoadTask;
import util.MenuIcons;

public class ForumConversationBoxFragment extends Fragment {
	public ApplicationContext appContext;
	public ForumData forumData;

	public ListView listView;

	public TextView emptyView;
	public View footerView;

	/**
	 * Scroll paging replaces this task only once it has FINISHED, and refresh is ignored while it
	 * is still pending or running.
	 */
	public ConversationLoadTask loadTask;
	public OnConversationSelectedListener listener;
	/**
	 * Index of the last page loaded; -1 means none, so the first request asks for page 0 (page +
	 * 1).
	 */
	public int page = -1;
	/**
	 * Also the end-of-data threshold: a page with fewer rows than this, e.g. 12 of 20, is taken as
	 * the last.
	 */
	public int pageSize = 20;
	public ConversationAdapter adapter;
	/**
	 * While true, the footer stays attached and reaching the end of the list requests the next
	 * page.
	 */
	public boolean hasMore = true;
	public boolean loading = false;
	public long moduleId;

	/**
	 * Implemented by the host activity; onAttach casts the activity to it, and openConversation
	 * calls it with the module id and the tapped conversation's id.
	 */
	public static interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * Hides the bar through ProgressFadeListener once the fade ends; does nothing when the view is
	 * gone.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				ProgressBar progressBarHolder = (ProgressBar) getView().findViewById(R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				anim.setAnimationListener(new ProgressFadeListener (progressBarHolder));
				progressBarHolder.startAnimation(anim);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Reads the theme's actionBarSize in pixels, or -1 when the attribute has no dimension.
	 */
	public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[] {R.attr.actionBarSize};
        TypedArray typedArray = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        int height = typedArray.getDimensionPixelSize(0, -1);
        typedArray.recycle();
        return height;
    }

	/**
	 * Item positions count the spacer header as 0, so adapter item n sits at position n + 1; e.g.
	 * tapping the first conversation gives position 1 and item 0.
	 */
	public final void openConversation(int position) {
		Conversation conversation = adapter.getItem(position-1);
		// Stored before the listener runs, so whatever the listener opens can already find the
		// full Conversation in the shared forum state.
		appContext.forumState.currentConversation = conversation;

		listener.onConversationSelected(moduleId, conversation.conversationId);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// All steps run inside one try, so a failure part way through leaves the later steps
		// undone and is only logged.
		View v = getView();

		try {
			ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setHomeButtonEnabled(true);

			Bundle args = getArguments();
			moduleId = args.getLong("ARG_MODULE_ID");
			// forumData backs the sign-in check when the new-conversation item is chosen.
			forumData = appContext.forumManager.getForumData(moduleId);

			emptyView = (TextView) v.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);

			if(appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView = (ListView) v.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// add padding to forum list header (because of ActionBar)
			View headerView = new View(getActivity());
			// The spacer is the action bar height plus 2dp, e.g. a 56dp bar gives 58dp, so the
			// first row starts below the bar.
			headerView.setLayoutParams(new AbsListView.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, 2)));
			headerView.setMinimumHeight(getActionBarHeight());
			
			// Clickable so the view itself takes taps on it instead of passing them to
			// openConversation.
			headerView.setClickable(true);
			listView.addHeaderView(headerView);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					openConversation(pos);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// True when the last visible row is the last row, footer included, e.g. rows
					// 15 to 24 visible with 25 in total (15 + 10 = 25).
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
						// A null task is not replaced here, so paging begins only after the first
						// load that this method starts.
						if (loadTask != null && loadTask.getStatus() == LoadTask.Status.FINISHED) {
							loadTask = new ConversationLoadTask();
							loadTask.execute();
						}
					}
				}
			});

			// hasMore lasts as long as the fragment instance, so once the last page has loaded a
			// rebuilt view gets no footer.
			if (hasMore) {
				footerView = LayoutInflater.from(this.getActivity()).inflate(R.layout.footer_loading, listView, false);
				// Clickable like the header, so a tap on it never reaches openConversation past the
				// last item.
				footerView.setClickable(true);
				listView.addFooterView(footerView);
			}

			// A non-null task means this instance has already loaded, e.g. its view was rebuilt,
			// so a finished adapter is reattached instead of fetching again; a task still running
			// attaches the adapter itself in onPostExecute when the list has none.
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
						// With no adapter the list is emptied and the empty message is shown.
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}

			} else {
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// 8 is the request code used when opening the new-conversation screen, and result 1
		// reloads the list from the first page.
		case 8:
			if (resultCode == 1) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				// Reset to -1 so the reload requests page 0. The adapter is cleared first so the
				// new page does not append to the old rows. Paging and its footer start again.
				page = -1;
				hasMore = true;
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView);
				}
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
		try {
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		try {
			MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
			MenuItem newMenuItem = menu.findItem(R.id.menu_new_conversation);

			// A white contrast color means the bar is dark, so the icons are tinted white, and grey
			// otherwise.
			if (ColorHelper.getForegroundColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuIcons.tint(appContext, refreshMenuItem, R.color.white);
				
				newMenuItem.setIcon(R.drawable.pencil_outline);
				MenuIcons.tint(appContext, newMenuItem, R.color.white);

			} else {
				refreshMenuItem.setIcon(R.drawable.refresh);
				MenuIcons.tint(appContext, refreshMenuItem, R.color.grey600);
				
				newMenuItem.setIcon(R.drawable.pencil_outline);
				MenuIcons.tint(appContext, newMenuItem, R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A refresh while a load is pending or running is ignored, so no second task starts
			// beside it.
			if (loadTask != null && loadTask.getStatus() != LoadTask.Status.FINISHED)
				break;
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}

			// Same reset as after a new conversation: page -1 makes the next request ask for page
			// 0.
			page = -1;
			hasMore = true;
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerView);
			}
			loadTask = new ConversationLoadTask();
			loadTask.execute();
			break;

		case R.id.menu_new_conversation:
			// Without sign-in the user goes to the sign-in screen, with no result expected;
			// otherwise the new-conversation screen opens under request code 8.
			if (!forumData.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				getActivity().startActivityForResult(intent, 8);
			}
			break;
		}

		// Both cases fall through to the superclass result, which by default is false, so the item
		// is not reported as consumed here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_refresh);
		// Refresh is enabled each time the menu is prepared, whatever state the task is in.
		item.setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility (true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public final void showProgress() {
		try {
			// Throws if the view is gone; the exception is caught and logged.
			ProgressBar progressBarHolder = (ProgressBar) getView().findViewById(R.id.progress);
			progressBarHolder.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Loads one page: onPreExecute shows the progress bar, doInBackground fetches page + 1, and
	 * onPostExecute either appends the rows or keeps the current rows and shows a toast.
	 */
	public class ConversationLoadTask extends LoadTask<Void, Void, ForumClient.Result<ConversationBox>> {
		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public ForumClient.Result<ConversationBox> doInBackground(Void... params) {
			try {
				// load the next page of conversations
				return appContext.forumManager.getConversations(moduleId, page + 1, pageSize);
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			// A fetch that threw returns null, which onPostExecute handles like a failed result.
			return null;
		}

		@Override
		public void onPostExecute(ForumClient.Result<ConversationBox> result) {
			// Once the fragment is detached no UI work runs, because listView and getString need
			// an attached fragment.
			if (!isAdded()) return;

			if (result == null || !result.success || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0) {
				// Rows of earlier pages stay, so scrolling asks for the failed page again.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// Uses the server's message when it is non-empty and otherwise the generic error
				// string.
				String msg = "";
				// Check result error
				if (result != null && result.message != null && result.message.length() > 0)
					msg = result.message;
				else
					msg = getString(R.string.standard_error_message);

				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			} else {
				// e.g. after page 2 loads, page is 2 and the next request asks for page 3.
				page++;

				// The first successful page creates the adapter over that page's list; later pages
				// go through addAll, which adds to that same list, so the conversations field read
				// in getView sees the appended rows.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme())
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
					else
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);

					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					
					if (listView.getAdapter() == null)
						listView.setAdapter(adapter);
				}

				// e.g. with pageSize 20, a full page of 20 keeps paging on, while 0 to 19 rows end
				// it.
				if (result.data.conversations.size() < pageSize)
					hasMore = false;

				if (!hasMore)
					listView.removeFooterView(footerView);

				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
				
				// After the first page or a reload, the list jumps to the first row just below the
				// spacer.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				fadeOutProgress();
			}

			fadeOutProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Keeps a row's child views so a recycled row is filled without further findViewById calls.
	 */
	public class ConversationViewHolder {
		public TextView author;
		public SimpleDraweeView avatar;
		public TextView time;
		public TextView title;
		public TextView shortContent;

	}

	/**
	 * Binds conversations to dark or light cards chosen by the caller through layoutResId;
	 * resourceId only goes to the ArrayAdapter superclass, since getView inflates layoutResId
	 * itself.
	 */
	public class ConversationAdapter extends ArrayAdapter<Conversation> {

		public List<Conversation> conversations;
		public LayoutInflater inflater;
		public ApplicationContext appContext;
		public int layoutResId;

		public ConversationAdapter(Context context, int resourceId, List<Conversation> conversations, int layoutResId) {
			super(context, resourceId, conversations);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.conversations = conversations;
			this.layoutResId = layoutResId;
			this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			try {
				ConversationViewHolder holder = null;

				String imageUrl = null;
				String username = null;

				// A new row is inflated and its holder is stored in the tag; a recycled row reuses
				// the holder from its tag.
				if (row == null) {
					row = inflater.inflate(layoutResId, null, false);
					holder = new ConversationViewHolder();

					holder.author = (TextView) row.findViewById(R.id.conversationauthor);
					holder.time = (TextView) row.findViewById(R.id.conversationtime);
					holder.title = (TextView) row.findViewById(R.id.conversationtitle);
					holder.shortContent = (TextView) row.findViewById(R.id.shortcontent);
					holder.avatar = (SimpleDraweeView) row.findViewById(R.id.usericon);

					row.setTag(holder);
				} else {
					holder = (ConversationViewHolder) row.getTag();
				}

				Conversation conversation = conversations.get(position);

				// get avatar
				if (conversation.participants != null) {
					// participants maps participant ids to attribute maps; only the author's entry
					// is read, for icon_url and username.
					if (conversation.participants.containsKey(conversation.authorId)) {
						HashMap<String, Object> map = (HashMap<String, Object>) conversation.participants.get(conversation.authorId);
						if (map.containsKey("icon_url")) {
							imageUrl = (String) map.get("icon_url");
						}

						if (map.containsKey("username")) {
							// The username arrives as raw bytes and is decoded with the platform's
							// default charset.
							username = new String((byte[]) map.get("username"));
						}
					}

					if (imageUrl != null && imageUrl.length() > 0) {
						Uri imageUri = Uri.parse(imageUrl);
						// Passing the old controller lets a recycled row's image view reuse it
						// while the new image loads.
						DraweeController request = Fresco.newDraweeControllerBuilder()
								.setUri(imageUri)
								.setAutoPlayAnimations(true).setOldController(holder.avatar.getController())
								.build();

						holder.avatar.setController(request);
					} else {
						if (appContext.themeManager.isDarkTheme())
							holder.avatar.setImageResource(R.drawable.default_avatar_dark);
						else
							holder.avatar.setImageResource(R.drawable.default_avatar_light);
					}
				} else if (appContext.themeManager.isDarkTheme()) {
					holder.avatar.setImageResource(R.drawable.default_avatar_dark);
				} else {
					holder.avatar.setImageResource(R.drawable.default_avatar_light);
				}

				// Falls back to the author id when no username was found.
				if (username == null) {
					username = conversation.authorId;
				}

				holder.author.setText(username);

				// Set conversation date
				if (conversation.timestamp != null) {
					holder.time.setVisibility(View.VISIBLE);

					// Conversations from today show a time and older ones a date, both in the
					// device's default time zone.
					if (DateHelper.isSameDay(conversation.timestamp, new Date())) {
						holder.time.setText(DateHelper.formatTime(appContext, conversation.timestamp, TimeZone.getDefault()));
					} else {
						holder.time.setText(DateHelper.formatDate(appContext, conversation.timestamp, TimeZone.getDefault()));
					}
				} else {
					// A missing timestamp blanks the text but keeps the view in the layout.
					holder.time.setVisibility(View.VISIBLE);
					holder.time.setText("");
				}
				
				if (appContext.themeManager.isDarkTheme()) {
					holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.time.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.author.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// A null or empty title hides the title view.
				if (conversation.title != null && conversation.title.length() > 0) {
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(conversation.title);
				} else {
					holder.title.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}

			// The row is returned even after an exception, so a failed bind keeps whatever the
			// view showed before.
			return row;
		}
	}
	
	/**
	 * Sets the bar to GONE when the fade ends, so it leaves the layout instead of showing again
	 * once the animation stops.
	 */
	public class ProgressFadeListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressFadeListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

}
