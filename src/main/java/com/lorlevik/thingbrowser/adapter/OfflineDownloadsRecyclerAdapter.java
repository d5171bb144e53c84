/*
 * Adapter for the offline downloads list, building OfflineDownloadViewHolder rows that call back
 * into it to refresh. A refresh is needed when the base adapter asks for one or when either
 * stored-downloads DAO reports itself dirty. It can also tell whether any listed item lives in a
 * given project directory.
 */
package com.lorlevik.thingbrowser.adapter;

import android.view.View;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.database.OfflineExperiencesDao;
import com.lorlevik.thingbrowser.database.OfflineProceduresDao;
import com.lorlevik.thingbrowser.fragments.OfflineDownloadFragment;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;

import java.io.File;
import java.util.Objects;

public final class OfflineDownloadsRecyclerAdapter extends ExperiencesRecyclerAdapter<OfflineDownloadViewHolder>
{
    public OfflineDownloadsRecyclerAdapter(MainActivity activity,
                                           OfflineDownloadFragment offlineDownloadFragment,
                                           ViewDisplayType viewDisplayType)
    {
        super(activity, offlineDownloadFragment, ThumbnailUtils.ThumbnailType.Download, viewDisplayType);
    }

    @Override
    protected OfflineDownloadViewHolder newExperienceViewHolder(View view, int viewType)
    {
        return new OfflineDownloadViewHolder(activity, this, view, viewType);
    }

    /**
     * Combining the base check with both DAO dirty flags means a change to either downloaded
     * experiences or downloaded procedures triggers a reload.
     */
    @Override
    public boolean shouldRefresh()
    {
        return super.shouldRefresh() || OfflineExperiencesDao.isDirty() || OfflineProceduresDao.isDirty();
    }

    /**
     * Checks whether this adapter references any experiences in the specified directory.
     *
     * @param offlineProjectDir The directory to check
     *
     * @return true if any experiences in this adapter are in the directory; false otherwise
     */
    public boolean referencesProjectDir(File offlineProjectDir)
    {
        boolean referencesProjectDir = false;
        String dirName = offlineProjectDir.getName();

        int numExperiences = getItemCount();
        for (int currentExperienceIdx = 0;
             !referencesProjectDir && currentExperienceIdx < numExperiences;
             ++currentExperienceIdx)
        {
            ExperienceItem item = getItem(currentExperienceIdx);
            // Objects.equals lets items with no local directory name be skipped without a null
            // check; the loop condition stops at the first match.
            if (Objects.equals(dirName, item.getLocalDirectoryName())) {
                referencesProjectDir = true;
            }
        }

        return referencesProjectDir;
    }
}
