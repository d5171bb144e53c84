/*
 * Specializes the shared experiences list for bookmarks. It pairs a bookmark adapter, created with
 * the saved display type or the list default, with a bookmark loader. It shows a no-bookmarks
 * warning when a load returns nothing, skips rebinding when the tab is shown again, and stores its
 * layout choice under its own preference key.
 */
package com.lorlevik.thingbrowser.fragments;

import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.adapter.BookmarksRecyclerAdapter;
import com.lorlevik.thingbrowser.adapter.ExperiencesRecyclerAdapter.ViewDisplayType;
import com.lorlevik.thingbrowser.fragments.experience.ExperiencesTab;
import com.lorlevik.thingbrowser.loader.BookmarkLoader;

public class BookmarksFragment extends ExperiencesFragment {

    @Override
    protected void initAdapterAndLoader() {
        // getSavedDisplayType reads preferences through activity, which onCreateView assigns
        // before calling this.
        experiencesAdapter = new BookmarksRecyclerAdapter(activity, this, getSavedDisplayType());
        experienceLoader = new BookmarkLoader(activity, experiencesAdapter);
    }

    @Override
    protected ViewDisplayType getDefaultViewType() {
        return ViewDisplayType.LIST;
    }

    @Override
    protected void handleRefresh(boolean userRequestedRefresh) {
        experienceLoader.loadExperienceItems(new LoaderCallback() {

            @Override
            public void onExperienceLoadFinished(boolean loadResultIsEmpty) {
                // Passing 0 clears the warning, so a non-empty result removes any earlier
                // no-bookmarks message.
                setWarning(loadResultIsEmpty ? R.string.no_bookmarks : 0);
                // The base callback must still run to mark the adapter refreshed and stop the
                // swipe spinner.
                super.onExperienceLoadFinished(loadResultIsEmpty);
            }
        });
    }

    @Override
    protected ExperiencesTab getExperiencesTab() {
        return ExperiencesTab.BookmarkTab;
    }

    @Override
    protected String getDisplayTypePreferenceName() {
        return "bookmarkLastView";
    }

    @Override
    protected int getTitle() {
        return R.string.bookmarks_fragment_title;
    }

    @Override
    protected boolean shouldNotifyDataSetChangedOnShow() {
        return false;
    }
}
