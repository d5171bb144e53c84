/*
 * Drives a swipe-refreshable recycler list of experiences that switches between grid and list
 * layout. The subclass builds the adapter and loader once, and they survive view recreation, while
 * the views are rebuilt in onCreateView. Subclasses start loads in handleRefresh and pass a
 * LoaderCallback, which moves the adapter between refresh states and toggles the spinner. An
 * adapter observer keeps a warning visible only while the list is empty, and the chosen layout is
 * saved per subclass in shared preferences. On RealWear devices, voice command help is kept in
 * step with the layout.
 */
package com.lorlevik.thingbrowser.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.AdapterDataObserver;
import androidx.recyclerview.widget.RecyclerView.ItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.adapter.ExperiencesRecyclerAdapter;
import com.lorlevik.thingbrowser.adapter.ExperiencesRecyclerAdapter.AdapterDataState;
import com.lorlevik.thingbrowser.adapter.ExperiencesRecyclerAdapter.ViewDisplayType;
import com.lorlevik.thingbrowser.fragments.experience.ExperiencesRecyclerView;
import com.lorlevik.thingbrowser.loader.ExperienceLoader;
import com.lorlevik.thingbrowser.loader.ExperienceLoader.ExperienceLoaderCallback;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java9.util.function.Supplier;

public abstract class ExperiencesFragment extends ExperiencesBaseFragment {
	
	/**
	 * Name of the shared preferences file that holds each subclass's last layout under its own
	 * key.
	 */
	private static final String LAST_VIEWS_PREFERENCE_FILE = "lastViewsPreferenceName";
	
	protected ExperiencesRecyclerAdapter<?> experiencesAdapter;
	
	protected SwipeRefreshLayout swipeRefreshLayout;
	
	private ExperiencesRecyclerView experiencesRecyclerView;
	
	private final AdapterDataObserver adapterDataObserver = new DataObserver();
	
	private TextView warningMessage;
	/**
	 * Raw text of the current warning, kept outside the view so onCreateView can restore it when
	 * the view is rebuilt; an empty string means no warning.
	 */
	private String lastWarningMessage;
	
	/**
	 * Set on resume and on unhide, cleared on hide; gates the layout switch menu handling.
	 */
	private boolean isVisible;
	
	/**
	 * Records whether voice help was added, so a configuration change re-adds it only in that
	 * case.
	 */
	private boolean helpCommandsAdded;
	
	private Supplier<MenuItem> viewTypeSwitchOwner;

	protected ExperienceLoader experienceLoader;
	
	@Override
	protected abstract String getDisplayTypePreferenceName();
	protected abstract void handleRefresh(boolean userRequestedRefresh);
	protected abstract void initAdapterAndLoader();
	
	@Override
	protected void setViewTypeSwitchOwner(Supplier<MenuItem> viewTypeSave) {
		viewTypeSwitchOwner = viewTypeSave;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		
		if (experiencesAdapter == null) {
			// Runs only on the first view creation; later recreations reuse the adapter, its data
			// and the loader.
			initAdapterAndLoader();
		}

		View view = inflater.inflate(R.layout.experiences_content_layout, container, false);

		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.experience_swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorAccent));
		swipeRefreshLayout.setOnRefreshListener(() -> onRefresh());

		experiencesRecyclerView = (ExperiencesRecyclerView) view.findViewById(R.id.experiences_recycler_view);

		// With the item animator removed, the warning visibility check below runs at once instead
		// of waiting for animations.
		if (activity.shouldAvoidAnimationsForVoiceNavigation()) {
			experiencesRecyclerView.setItemAnimator(null);
		}

		experiencesRecyclerView.setAdapter(experiencesAdapter);
		// The recycler layout follows the adapter's display type, which was read from saved
		// preferences.
		experiencesRecyclerView.setGridLayoutActive(experiencesAdapter.getViewDisplayType() == ViewDisplayType.GRID);
		
		experiencesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Only enable pull-to-refresh if we are scrolled to top and not interfering with a refresh already in progress
				if (!swipeRefreshLayout.isRefreshing())
					swipeRefreshLayout.setEnabled(isScrolledToTop(recyclerView));
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			}
		});
		
		warningMessage = (TextView) view.findViewById(R.id.warning_message);
		
		experiencesAdapter.registerAdapterDataObserver(adapterDataObserver);
		// Re-applies the last warning only when there is still nothing to show; otherwise the
		// message is cleared.
		setWarning(experiencesAdapter.isEmpty() ? lastWarningMessage : null);

		// Loads data if the adapter reports it is due, which covers the first creation.
		refreshIfNeeded();
		
		setUpActionBar();
		
		// Head-mounted tablets also get a visible refresh button that runs the same user-requested
		// refresh as a swipe.
		if (TGXUtils.isOnHeadMountedTabletDevice()) {
			Button refreshButton = (Button) view.findViewById(R.id.refresh_button);
			refreshButton.setVisibility(View.VISIBLE);
			
			if (TGXUtils.isOnRealWearDevice()) {
				refreshButton.setContentDescription("hf_no_number");
			}
			else if (TGXUtils.isOnDalvefenDevice()) {
				refreshButton.setTag(R.id.voice_navigation_help, TGXUtils.getString(activity, R.string.refresh));
			}
			
			refreshButton.setOnClickListener( (v) -> {
				onRefresh();
			});
		}

		return view;
		
	}
	
	/**
	 * True when the first adapter position is at the top and its view is not shifted upward.
	 * Example: position 0 with a top of -12 gives false. An empty list yields NO_POSITION (-1), so
	 * no view is found and the result is true.
	 */
	private static boolean isScrolledToTop(RecyclerView recyclerView) {
		
		LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		
		int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
		if (firstVisiblePosition > 0)
			return false;
		
		View firstChild = layoutManager.findViewByPosition(firstVisiblePosition);
		return (firstChild == null) || (firstChild.getTop() >= 0);
	}
	
	@Override
	public void onDestroyView() {
		// The adapter outlives the view, so the observer is removed here to stop it touching the
		// views of a destroyed layout.
		experiencesAdapter.unregisterAdapterDataObserver(adapterDataObserver);
		super.onDestroyView();
	}
	
	/**
	 * Listens only for full changes and removals, the notifications after which the list may have
	 * become empty.
	 */
	private final class DataObserver extends AdapterDataObserver {

		@Override
		public void onChanged() {
			updateWarningMessageVisibilityAfterItemAnimations();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			updateWarningMessageVisibilityAfterItemAnimations();
		}
	}
	
	/**
	 * With an animator, the check is posted and then deferred through ItemAnimator.isRunning. That
	 * call answers at once if nothing is animating, or after the running animations end, so the
	 * warning does not appear over items still being removed.
	 */
	private void updateWarningMessageVisibilityAfterItemAnimations() {
		
		ItemAnimator itemAnimator = experiencesRecyclerView.getItemAnimator();
		
		if (itemAnimator != null) {
			// Defer the visibility update until the running item animations have finished
			experiencesRecyclerView.post(new Runnable() {
				@Override
				public void run() {
					itemAnimator.isRunning(() -> updateWarningMessageVisibility());
				}
			});
		}
		else {
			updateWarningMessageVisibility();
		}
	}
	
	private void updateWarningMessageVisibility() {
		CharSequence warningMessageText = warningMessage.getText();
		// Visible only when there is warning text and the adapter has no items; every other
		// combination hides it with GONE.
		warningMessage.setVisibility((warningMessageText != null && warningMessageText.length() > 0 && experiencesAdapter.isEmpty()) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * msgId 0 clears the warning. A non-zero id is formatted with params through the activity, and
	 * a missing activity falls back to clearing it.
	 */
	protected void setWarning(int msgId, Object...params) {
		 if (msgId == 0) {
			 setWarning(null);
		 }
		 else if (activity == null) {
			 log.w("'activity' is unexpectedly null in setWarning; warning message will be empty");
			 setWarning(null);
		 }
		 else {
			 setWarning(TGXUtils.getString(activity, msgId, params));
		 }
	}
	
	private void setWarning(String warningMessageString) {
		
		if (warningMessageString != null && !warningMessageString.isEmpty()){
			// Html.fromHtml treats line breaks as spaces, so newlines become <br/> first; the
			// unconverted string is kept in lastWarningMessage.
			warningMessage.setText(Html.fromHtml(warningMessageString.replace("\n", "<br/>")));
			lastWarningMessage = warningMessageString;
		}
		else {
			warningMessage.setText("");
			lastWarningMessage = "";
		}

		updateWarningMessageVisibility();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// The base class runs first, so the tab, title and any due refresh are handled before the
		// list is rebound.
		super.onHiddenChanged(hidden);
		isVisible = !hidden;
		// Subclasses can return false from shouldNotifyDataSetChangedOnShow to skip rebinding
		// every item when the tab is shown again.
		if (!hidden && shouldNotifyDataSetChangedOnShow() && experiencesAdapter != null)
			experiencesAdapter.notifyDataSetChanged();
	}
	
	protected boolean shouldNotifyDataSetChangedOnShow() {
		return true;
	}
	
	/**
	 * Rebuilds RealWear voice help for this class. Earlier commands are cleared, the item command
	 * is added only in grid layout, and the refresh command is always added.
	 */
	private void updateRealWearVoiceCommandHelp() {

		if (activity == null || !TGXUtils.isOnRealWearDevice())
			return;

		// Clear the previously added commands so that repeated calls do not add duplicates
		activity.clearVoiceCommandsFromHelp(getClass());

		if (experiencesAdapter.getViewDisplayType() == ViewDisplayType.GRID) {
			activity.addVoiceCommandsToHelp(getClass(), TGXUtils.getString(activity, R.string.experience_item_voice_command_help));
		}

		activity.addVoiceCommandsToHelp(getClass(), TGXUtils.getString(activity, R.string.refresh));
		helpCommandsAdded = true;
	}

	/**
	 * Removes this class's voice help and resets the flag, so a later configuration change does
	 * not bring it back.
	 */
	private void clearVoiceCommandsFromHelp() {
		activity.clearVoiceCommandsFromHelp(getClass());
		helpCommandsAdded = false;
	}
	
	/**
	 * Path for swipes and the refresh button; passes true so subclasses can tell a user-requested
	 * refresh from an automatic one.
	 */
	private void onRefresh() {
		doRefresh(true);
	}
	
	public final void doRefresh() {
		doRefresh(false);
	}
	
	@Override
	public final boolean refreshIfNeeded() {
		if (experiencesAdapter != null && experiencesAdapter.shouldRefresh()) {
			doRefresh();
			return true;
		}
			
		return false;
	}
	
	/**
	 * Skips the refresh when the fragment is not attached, since handleRefresh works with the
	 * activity and views.
	 */
	protected void doRefresh(boolean userRequestedRefresh) {

		if (!isAdded()) {
			return;
		}

		handleRefresh(userRequestedRefresh);
	}
		
	/**
	 * Callback that subclasses hand to the loader. Overrides, as in the bookmarks fragment, must
	 * call through to keep the adapter state and the spinner in step.
	 */
	protected class LoaderCallback implements ExperienceLoaderCallback {

		@Override
		public void onExperienceLoadStarted() {
			experiencesAdapter.setAdapterDataState(AdapterDataState.REFRESHING);
			swipeRefreshLayout.setRefreshing(true);
		}

		@Override
		public void onExperienceLoadFinished(boolean loadResultIsEmpty) {
			experiencesAdapter.setAdapterDataState(AdapterDataState.REFRESHED);
			swipeRefreshLayout.setRefreshing(false);
		}
		
		@Override
		public void onError(Throwable throwable, int errorCode, boolean isCancellationOrInterruption) {
			
			// Cancellations and interruptions are not reported to the adapter as errors, and they
			// leave the data marked NEED_TO_REFRESH rather than REFRESHED.
			if (!isCancellationOrInterruption) {
				experiencesAdapter.onIdentityResponseError();
			}
			
			experiencesAdapter.setAdapterDataState(isCancellationOrInterruption ? AdapterDataState.NEED_TO_REFRESH : AdapterDataState.REFRESHED );
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stops pending loader work when the fragment stops, together with this class's voice
		// help.
		experienceLoader.abortLoaderWork();
		clearVoiceCommandsFromHelp();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-adds voice help after a configuration change only if it was present before the
		// change.
		if (helpCommandsAdded) {
			updateRealWearVoiceCommandHelp();
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

	/**
	 * Toggles between grid and list. Example: starting in grid, the adapter becomes LIST, the
	 * recycler leaves grid mode, the menu item shows the grid icon and title, every item is
	 * rebound and LIST is saved. Returns false while hidden or for other items, leaving them to
	 * other handlers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (!isVisible)
            return false;

        if (item.getItemId() != R.id.gallery_view_switcher)
            return false;

        activity.dismissPopupMenu();

        boolean currentlyGrid = experiencesRecyclerView.isGridLayoutActive();
        experiencesAdapter.setViewDisplayType(currentlyGrid ? ViewDisplayType.LIST : ViewDisplayType.GRID);
        experiencesRecyclerView.setGridLayoutActive(!currentlyGrid);
        updateViewTypeSwitcher();
        updateMultiOrgSwitcher(false);

        experiencesAdapter.notifyDataSetChanged();

        saveViewType();
		return true;
	}
	
	/**
	 * Runs on each show and layout change. It first refreshes voice help, then updates the menu
	 * item if both the supplier and the item exist. The icon and title name the layout the item
	 * switches to, so grid shows the list icon. Head-mounted tablets pin the item to the action
	 * bar with its text.
	 */
	@Override
	protected void updateViewTypeSwitcher() {
		
		updateRealWearVoiceCommandHelp();
		
		if (viewTypeSwitchOwner == null) {
			if (log.isLoggable(Log.WARN))
				log.w("Cannot update view type switcher - viewTypeSwitchOwner is null", new Exception("Stack trace"));
			return;
		}

		MenuItem viewSwitchMenuItem = viewTypeSwitchOwner.get();

		if (viewSwitchMenuItem == null) {

			if (log.isLoggable(Log.DEBUG))
				log.d("Cannot update view type switcher - viewTypeSwitchOwner.get() returned null", new Exception("Stack trace"));

			return;
		}

		if (!viewSwitchMenuItem.isVisible())
			viewSwitchMenuItem.setVisible(true);

		if (TGXUtils.isOnHeadMountedTabletDevice()) {
			viewSwitchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		if (experiencesAdapter != null && experiencesAdapter.getViewDisplayType() == ViewDisplayType.GRID) {
			viewSwitchMenuItem.setIcon(R.drawable.list_view);
			viewSwitchMenuItem.setTitle(R.string.set_experiences_view_type_to_list);
		}
		else {
			viewSwitchMenuItem.setIcon(R.drawable.grid_view);
			viewSwitchMenuItem.setTitle(R.string.set_experiences_view_type_to_grid);
		}
	}
	
	/**
	 * Stores the adapter's current layout under the subclass's key; commit writes synchronously,
	 * so the value is stored before the method returns.
	 */
	private void saveViewType() {
		
		ViewDisplayType defaultView = (experiencesAdapter != null) ?
			experiencesAdapter.getViewDisplayType() :
			getDefaultViewType();
		
		// Persist synchronously with commit()
		activity.getSharedPreferences(LAST_VIEWS_PREFERENCE_FILE, Context.MODE_PRIVATE)
		.edit()
		.putString(getDisplayTypePreferenceName(), defaultView.toString())
		.commit();
	}
	
	/**
	 * Reads the layout stored by saveViewType and turns it back into the enum with valueOf. With
	 * no stored entry the subclass default is used: GRID here and LIST for bookmarks. Needs
	 * activity to be set.
	 */
	protected ViewDisplayType getSavedDisplayType() {
		SharedPreferences prefs = activity.getSharedPreferences(LAST_VIEWS_PREFERENCE_FILE, Context.MODE_PRIVATE);
		
		String viewDisplayName = prefs.getString(getDisplayTypePreferenceName(), null); 
		return (viewDisplayName != null) ? ViewDisplayType.valueOf(viewDisplayName) : getDefaultViewType();
	}
	
	protected ViewDisplayType getDefaultViewType() {
		return ViewDisplayType.GRID;
	}
}
