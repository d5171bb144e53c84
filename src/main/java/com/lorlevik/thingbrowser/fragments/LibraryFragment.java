/*
 * Shows experiences loaded from the experience server URL in settings. It notices when that URL
 * changes and marks its adapter for refresh. The last URL seen is compared with the current one
 * whenever the fragment resumes and on each settings change while it is resumed. A change sets the
 * adapter to NEED_TO_REFRESH and reloads right away only if the view is shown. handleRefresh will
 * not load from an empty or default URL; it clears the list and shows a setup warning instead. The
 * container uses the visible-to-user flag to choose which child gets the menu switchers.
 */
package com.lorlevik.thingbrowser.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.adapter.ExperiencesRecyclerAdapter;
import com.lorlevik.thingbrowser.adapter.LibraryRecyclerAdapter;
import com.lorlevik.thingbrowser.fragments.experience.ExperiencesTab;
import com.lorlevik.thingbrowser.loader.ExperienceLoader;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Objects;

public class LibraryFragment extends ExperiencesFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Stays null until the first onCreateView and is not overwritten when the view is re-created.
     * A URL change made while the view was gone is therefore still caught on the next onResume.
     */
    private String lastExperienceServiceUrl;
    /**
     * Set by the container's spinner; separate from Android's own hidden state.
     */
    private boolean isVisibleToUser = false;

    public boolean isVisibleToUser() {
        return isVisibleToUser;
    }

    public void setVisibleToUser(boolean visibleToUser) {
        isVisibleToUser = visibleToUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (lastExperienceServiceUrl == null) {
            lastExperienceServiceUrl = TGXSettingsProvider.getProvider().getExperienceServerUrl();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        TGXSettingsProvider.getProvider().registerOnSharedPreferenceChangeListener(this);
        // The check runs after registering, so a URL change made while paused is caught at once,
        // and later changes come through the listener.
        checkForExperienceServiceUrlChange();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so no callbacks arrive while paused.
        TGXSettingsProvider.getProvider().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key triggers the check, but only a different experience server URL leads to a
        // refresh.
        checkForExperienceServiceUrlChange();
    }

    private void checkForExperienceServiceUrlChange() {
        String serviceUrl = TGXSettingsProvider.getProvider().getExperienceServerUrl();
        // Objects.equals treats two nulls as equal, so a null URL is not reported as changed again
        // and again.
        if (!Objects.equals(serviceUrl, lastExperienceServiceUrl)) {
            lastExperienceServiceUrl = serviceUrl;
            onUrlChanged();
        }
    }

    private void onUrlChanged() {
        // Before the adapter exists there is nothing to mark; the stored URL is still updated.
        if (experiencesAdapter != null) {
            // Set adapter state always; refresh immediately only if visible
            experiencesAdapter.setAdapterDataState(ExperiencesRecyclerAdapter.AdapterDataState.NEED_TO_REFRESH);
            if (isShown()) {
                doRefresh();
            }
        }
    }

    @Override
    protected void initAdapterAndLoader() {
        experiencesAdapter = new LibraryRecyclerAdapter(activity, this, getSavedDisplayType());
        experienceLoader = new ExperienceLoader(activity, experiencesAdapter);
    }

    private boolean isDefaultOrEmptyUrl() {
        // True when the URL is empty, or when it is the default even if not empty.
        return TGXSettingsProvider.getProvider().getExperienceServerUrl().isEmpty()
                || TGXSettingsProvider.getProvider().isUrlPrefSetToDefault();
    }

    @Override
    protected void handleRefresh(boolean isPullToRefresh) {
        if (isDefaultOrEmptyUrl()) {
            // Stops any load in progress so a late result cannot refill the list that is being
            // cleared.
            experienceLoader.abortLoaderWork();
            experiencesAdapter.submitList(Collections.emptyList());
            setWarning(R.string.library_must_set_url);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            String serviceRequestUrl = TGXSettingsProvider.getProvider().getExperienceServerUrl();
            experienceLoader.loadExperienceItems(new LoaderCallback() {
                @Override
                public void onExperienceLoadFinished(boolean dataIsEmpty) {
                    // Passing 0 clears the warning after a non-empty load; the request URL
                    // captured before loading is passed along with the message.
                    setWarning(dataIsEmpty ? R.string.no_library_experiences : 0, serviceRequestUrl);
                    super.onExperienceLoadFinished(dataIsEmpty);
                }

                @Override
                public void onError(Throwable exception, int statusCode, boolean isCancelled) {
                    // Integer rather than int, so null can mean that no warning is set.
                    Integer errorResId;
                    // No warning when the load was interrupted or cancelled
                    if (isCancelled) {
                        errorResId = null;
                    } else if (exception instanceof MalformedURLException) {
                        errorResId = R.string.bad_experience_service_url;
                    } else if (isExceptionLikelyDueToUnavailableNetwork(exception)) {
                        errorResId = R.string.network_not_available;
                    } else {
                        errorResId = R.string.library_load_failed;
                    }
                    if (errorResId != null) {
                        setWarning(errorResId);
                    }
                    // The base handler runs after the warning is chosen, in every case including
                    // cancellation.
                    super.onError(exception, statusCode, isCancelled);
                }
            }, isPullToRefresh);
        }
    }

    @Override
    protected ExperiencesTab getExperiencesTab() {
        return ExperiencesTab.LibraryTab;
    }

    @Override
    protected int getTitle() {
        return R.string.library_fragment_title;
    }

    @Override
    protected String getDisplayTypePreferenceName() {
        // Kept separate from the container's key so each list saves its own list or grid choice.
        return "libraryLastView";
    }
}
