/*
 * Lists experiences that have been downloaded for offline use, by pairing a downloads adapter with
 * a downloads loader. Each refresh runs the loader and shows a warning when nothing has been
 * downloaded. referencesProjectDir lets callers ask whether a project directory belongs to an item
 * in this list.
 */
package com.lorlevik.thingbrowser.fragments;

import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.adapter.OfflineDownloadsRecyclerAdapter;
import com.lorlevik.thingbrowser.fragments.experience.ExperiencesTab;
import com.lorlevik.thingbrowser.loader.OfflineDownloadLoader;

import java.io.File;

public class OfflineDownloadFragment extends ExperiencesFragment {

    @Override
    protected void initAdapterAndLoader() {
        experiencesAdapter = new OfflineDownloadsRecyclerAdapter(activity, this, getSavedDisplayType());
        experienceLoader = new OfflineDownloadLoader(activity, experiencesAdapter);
    }

    @Override
    protected void handleRefresh(boolean isPullToRefresh) {
        experienceLoader.loadExperienceItems(new LoaderCallback() {
            @Override
            public void onExperienceLoadFinished(boolean dataIsEmpty) {
                // Passing 0 clears the warning once at least one download is listed.
                setWarning(dataIsEmpty ? R.string.no_downloaded_experiences : 0);
                super.onExperienceLoadFinished(dataIsEmpty);
            }
        });
    }

    public boolean referencesProjectDir(File projectDir) {
        // The instanceof guard returns false when the adapter is null or of another type, instead
        // of throwing.
        return experiencesAdapter instanceof OfflineDownloadsRecyclerAdapter
                && ((OfflineDownloadsRecyclerAdapter) experiencesAdapter).referencesProjectDir(projectDir);
    }

    @Override
    protected ExperiencesTab getExperiencesTab() {
        return ExperiencesTab.DownloadTab;
    }

    @Override
    protected int getTitle() {
        return R.string.downloads_fragment_title;
    }

    @Override
    protected String getDisplayTypePreferenceName() {
        return "offlineLastView";
    }

    @Override
    protected boolean shouldNotifyDataSetChangedOnShow() {
        // Opts out of the base class's data-set-changed notification when the fragment is shown.
        return false;
    }
}
