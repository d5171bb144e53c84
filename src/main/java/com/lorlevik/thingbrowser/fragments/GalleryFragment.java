/*
 * Gallery tab of the experiences panel: supplies its adapter and loader, tab identity, title and
 * display-type preference key. On refresh it loads items and, only where spatial tracking is
 * supported, sets a warning from the result before handing the result to the base callback.
 */
package com.lorlevik.thingbrowser.fragments;

import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.adapter.GalleryRecyclerAdapter;
import com.lorlevik.thingbrowser.fragments.experience.ExperiencesTab;
import com.lorlevik.thingbrowser.loader.GalleryLoader;

public class GalleryFragment extends ExperiencesFragment {
    public static final String VISITED_GALLERY_EXP_PREF_NAME = "VISITED_GALLERY_EXPERIENCES_PREFERENCES";
    public static final String GALLERY_IS_CLEAN_INSTALL = "GALLERY_IS_CLEAN_INSTALL";


    @Override
    protected void initAdapterAndLoader() {
        // The adapter is built first because the loader takes it. Its display type comes from the
        // saved preference.
        experiencesAdapter = new GalleryRecyclerAdapter(activity, this, getSavedDisplayType());
        experienceLoader = new GalleryLoader(activity, experiencesAdapter);
    }

    @Override
    protected void handleRefresh(boolean refreshRequestedByUser) {
        experienceLoader.loadExperienceItems(new LoaderCallback() {
            @Override
            public void onExperienceLoadFinished(boolean loadResultIsEmpty) {
                if (activity.isSpatialTrackingSupported()) {
                    // An empty result shows the no-gallery-experiences string; a non-empty one
                    // passes 0 instead of a string resource.
                    setWarning(loadResultIsEmpty ? R.string.no_gallery_experiences : 0);
                }

                super.onExperienceLoadFinished(loadResultIsEmpty);
            }

            @Override
            public void onError(Throwable throwable, int serverErrorCodeThrown, boolean loadCancelledByUserOrWasInterrupted) {
                if (activity.isSpatialTrackingSupported()) {
                    Integer warningMessage = null;

                    // A cancelled or interrupted load leaves warningMessage null, so no warning is
                    // set. Otherwise a likely network cause picks the network message and any
                    // other error picks the generic load failure.
                    if (!loadCancelledByUserOrWasInterrupted) {
                        // Checking for an exception condition that would indicate a problem loading the experiences
                        // which may or may not have been caused due to the network being unavailable.
                        warningMessage = isExceptionLikelyDueToUnavailableNetwork(throwable) ?
                                R.string.network_not_available :
                                R.string.gallery_load_failed;
                    }

                    if (warningMessage != null) {
                        setWarning(warningMessage);
                    }
                }

                // The base handler runs on every error after the warning step, whether or not
                // spatial tracking is supported.
                super.onError(throwable, serverErrorCodeThrown, loadCancelledByUserOrWasInterrupted);
            }
        }, refreshRequestedByUser);
    }

    @Override
    protected ExperiencesTab getExperiencesTab() {
        return ExperiencesTab.GalleryTab;
    }

    @Override
    protected String getDisplayTypePreferenceName() {
        return "galleryLastView";
    }

    @Override
    protected int getTitle() {
        return R.string.gallery_fragment_title;
    }
}
