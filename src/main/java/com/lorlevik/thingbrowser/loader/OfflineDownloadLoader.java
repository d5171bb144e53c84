package com.lorlevik.thingbrowser.loader;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.adapter.ExperiencesRecyclerAdapter;
import com.lorlevik.thingbrowser.database.OfflineExperiencesDao;
import com.lorlevik.thingbrowser.database.OfflineExperiencesHelper;
import com.lorlevik.thingbrowser.database.OfflineProceduresDao;
import com.lorlevik.thingbrowser.database.OfflineProceduresHelper;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads up all offline experiences and procedures.
 *
 * The offline experiences and procedures are combined and sorted by
 * their lastUpdated field and passed to the adapter to be shown to the user.  Always
 * refers to the database.
 */
public class OfflineDownloadLoader extends ExperienceLoader {

    public OfflineDownloadLoader(final MainActivity mainActivity, final ExperiencesRecyclerAdapter<?> recyclerViewAdapter) {
        super(mainActivity, recyclerViewAdapter);
    }

    /**
     * Cancels the previous load, then reads both offline tables on the worker thread and merges
     * them into one list.
     */
    @Override
    public void loadExperienceItems(final ExperienceLoaderCallback callback) {
        abortLoaderWork();
        executeLoadTask(() -> {
            OfflineExperiencesDao.markClean();
            OfflineProceduresDao.markClean();

            final List<ExperienceItem> experienceItems =
                    OfflineExperiencesHelper.getInstance(activity).getOfflineExperiences();

            final List<ExperienceItem> procedureItems =
                    OfflineProceduresHelper.getInstance(activity).getOfflineExperiences();

            final List<ExperienceItem> list = sortExperienceList(experienceItems, procedureItems);
            TGXDispatch.runOnUiThreadIfNotDestroyed(activity, () -> {
                adapter.submitList(list);
                callback.onExperienceLoadFinished(list.isEmpty());
            });
        });
    }

    /**
     * Sort TGX Thing Experiences and VES Procedures to be shown in the
     * Offline Downloads experience
     *
     * @param offlineExperienceItems List<ExperienceItems> of TGX Thing Experiences
     * @param offlineProcedureItems List<ExperienceItems> of VES Procedures

     * @return Sorted list containing both VES Procedures and TGX Thing Experiences
     */
    private List<ExperienceItem> sortExperienceList(List<ExperienceItem> offlineExperienceItems,
                                                    List<ExperienceItem> offlineProcedureItems) {

        // Merge step of a merge sort. The output is ordered by lastUpdated, newest first, only if
        // each input list already is. Neither list may be null. An empty list simply yields the
        // other list unchanged. Runs in linear time.
        List<ExperienceItem> list = new ArrayList<ExperienceItem>();
        int experienceCounter = 0;
        int procedureCounter = 0;

        // Sort offline dowloads based on local thing experience and
        // procedures last updated timestamps
        while (experienceCounter < offlineExperienceItems.size() ||
                procedureCounter < offlineProcedureItems.size()) {
            if (experienceCounter < offlineExperienceItems.size()) {
                if (procedureCounter < offlineProcedureItems.size()) {
                    // On equal timestamps the procedure goes first. Example: experiences [9, 5]
                    // and procedures [7, 5] give 9, 7, 5 (procedure), 5 (experience).
                    if (offlineExperienceItems.get(experienceCounter).getLastUpdated() >
                        offlineProcedureItems.get(procedureCounter).getLastUpdated()) {
                       list.add(offlineExperienceItems.get(experienceCounter++));
                    } else {
                        list.add(offlineProcedureItems.get(procedureCounter++));
                    }
                } else {
                    list.add(offlineExperienceItems.get(experienceCounter++));
                }
            } else {
                list.add(offlineProcedureItems.get(procedureCounter++));
            }
        }

        return list;
    }
}
