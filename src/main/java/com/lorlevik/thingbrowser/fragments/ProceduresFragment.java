/*
 * Lists procedures for the library tab through a ProceduresRecyclerAdapter and a ProceduresLoader,
 * adding organization handling on top of the shared experiences fragment. A refresh the user asked
 * for first reloads user info on a background thread. Back on the UI thread it checks that the
 * stored org id is one of the user's organizations before loading. When the user has no
 * organizations, or has several and none matches, it clears the id and shows an error over an
 * empty list. Picking an org in the selector dialog stores it, and checkForUserOrgIdChange then
 * marks the adapter stale and refreshes if the fragment is shown.
 */
package com.lorlevik.thingbrowser.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.adapter.ExperiencesRecyclerAdapter;
import com.lorlevik.thingbrowser.adapter.ProceduresRecyclerAdapter;
import com.lorlevik.thingbrowser.fragments.experience.ExperiencesTab;
import com.lorlevik.thingbrowser.fragments.experience.Organization;
import com.lorlevik.thingbrowser.loader.ProceduresLoader;
import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingbrowser.service.UserInfoService;
import com.lorlevik.thingbrowser.utils.AnalyticsConstants;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ProceduresFragment extends ExperiencesFragment {

    /**
     * Gate for handleRefresh: while false, every refresh request is ignored. It starts false and
     * only setVisibleToUser changes it.
     */
    private boolean isVisibleToUser = false;

    /**
     * Org id seen at the previous check. It starts null, so the first check counts as a change
     * unless the stored id is also null.
     */
    private String lastUsedUserOrgId;

    public boolean isVisibleToUser() {
        return isVisibleToUser;
    }

    public void setVisibleToUser(boolean visibleToUser) {
        isVisibleToUser = visibleToUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    /**
     * Compares the stored org id with the last one seen and reacts only on a difference, so
     * repeated calls with the same id cause no reload.
     */
    protected void checkForUserOrgIdChange() {
        String currentOrgId = TGXSettingsProvider.getProvider().getUserOrgId();
        if (!Objects.equals(currentOrgId, lastUsedUserOrgId)) {
            lastUsedUserOrgId = currentOrgId;
            onOrgIdChanged();
        }
    }

    private void onOrgIdChanged() {
        // Before initAdapterAndLoader has run there is nothing to mark stale, so the new id is
        // only recorded in lastUsedUserOrgId.
        if (experiencesAdapter == null) {
            return;
        }
        // Marking the data as needing a refresh lets a hidden fragment reload later; only a
        // fragment that is shown refreshes right away.
        experiencesAdapter.setAdapterDataState(ExperiencesRecyclerAdapter.AdapterDataState.NEED_TO_REFRESH);
        if (ProceduresFragment.this.isShown()) {
            doRefresh();
        }
    }

    @Override
    protected void initAdapterAndLoader(){
        // initialize the adapter
        experiencesAdapter = new ProceduresRecyclerAdapter(activity, this, getSavedDisplayType());
        // initialize experiences content loader.
        experienceLoader = new ProceduresLoader(activity, experiencesAdapter);
        AnalyticsService.addAttributeToEvents(AnalyticsConstants.START_VIEWING_EVENTS, "/custom/navigateOrigin", "procedureLibrary");
    }

    @Override
    protected void handleRefresh(boolean userRequestedRefresh) {
        if (!isVisibleToUser()) {
            return;
        }
        // If we are asked to do full refresh, start with updating UserInfo, but always
        // load the procedures list.
        if (userRequestedRefresh) {
            // Calls the base method with false rather than this class's override, which would
            // replace the argument with the cached multi-org flag.
            activity.runOnUiThread(() -> super.updateMultiOrgSwitcher(false));
            // User info is fetched over the network off the UI thread, and the result is applied
            // back on the UI thread through runOnUiThread.
            new Thread(() -> {
                String baseUrl = TGXSettingsProvider.getProvider().getUserServerUrl(null);
                try {
                    UserInfoService.getInstance().refreshUserInfo(baseUrl, activity);
                } catch (IOException e) {
                    // A failure is only logged, and the check below still runs against whatever
                    // user info is already cached.
                    log.log(Log.ERROR, e, "Unable to refresh User Info for %s ", baseUrl);
                    // swallow, continue with whatever user info is available
                }

                activity.runOnUiThread(() -> {
                    // This call goes through the override, which takes the multi-org flag from the
                    // freshly refreshed user info.
                    updateMultiOrgSwitcher(true);
                    String activeOrgId = TGXSettingsProvider.getProvider().getUserOrgId();
                    List<Organization> orgs = UserInfoService.getInstance().getLoggedInUserOrgIdList();
                    // Example: with no organizations, the stored id is set to empty and the
                    // unauthorized message replaces the list.
                    if (orgs == null || orgs.size() == 0) {
                        // Invalid state. General error instead of existing org id
                        TGXSettingsProvider.getProvider().setUserOrgId("");
                        showError(R.string.library_procedure_unauthorized);
                        return;
                    }
                    // Example: with a single organization "a" while the stored id is "b", the id
                    // is rewritten to "a" and the list loads without asking the user.
                    if (orgs.size() == 1) {
                        String userOrgId = orgs.get(0).id;
                        if (!Objects.equals(userOrgId, activeOrgId)) {
                            log.log(Log.ERROR, "Updating orgId from %s to %s", activeOrgId, userOrgId);
                            TGXSettingsProvider.getProvider().setUserOrgId(orgs.get(0).id);
                        }
                        loadProcedureUI(userRequestedRefresh);
                        return;
                    }
                    // multiple orgs. We need to know which one is active, to clear and report error otherwise.
                    boolean found = false;
                    for (Organization org : orgs) {
                        if (Objects.equals(activeOrgId, org.id)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        loadProcedureUI(userRequestedRefresh);
                    } else {
                        TGXSettingsProvider.getProvider().setUserOrgId("");
                        showError(R.string.library_view_org_change_error_message);
                    }
                });
            }).start();
        } else {
            // A refresh the user did not ask for skips the user info round trip and loads with the
            // current org id.
            loadProcedureUI(userRequestedRefresh);
        }
    }

    /**
     * Aborts any running load before emptying the list, then shows the message and stops the swipe
     * refresh spinner.
     */
    private void showError(int id) {
        experienceLoader.abortLoaderWork();
        experiencesAdapter.submitList(Collections.emptyList());
        setWarning(id);
        swipeRefreshLayout.setRefreshing(false);
    }

    private void loadProcedureUI(boolean userRequestedRefresh) {
        experienceLoader.loadExperienceItems(new LoaderCallback() {
            @Override
            public void onExperienceLoadFinished(boolean loadResultIsEmpty) {
                // An empty result shows the no-procedures message together with the procedure
                // service URL; otherwise 0 is passed. The base callback then finishes the load.
                ProceduresFragment.this.setWarning(loadResultIsEmpty ? R.string.no_procedure_experiences : 0, TGXSettingsProvider.getProvider().getProcedureServiceUrl());
                super.onExperienceLoadFinished(loadResultIsEmpty);
            }

            @Override
            public void onError(Throwable t, int statusCode, boolean wasInterruptedOrCancelled) {
                Integer errorResId = null;
                // Loads that were interrupted or cancelled set no warning. Other errors are split
                // by isExceptionLikelyDueToUnavailableNetwork into a network-unavailable message
                // or a general load-failure message.
                if (!wasInterruptedOrCancelled) {
                    if (ProceduresFragment.this.isExceptionLikelyDueToUnavailableNetwork(t)) {
                        errorResId = R.string.network_not_available;
                    } else {
                        errorResId = R.string.library_procedure_load_failed;
                    }
                }
                if (errorResId != null) {
                    ProceduresFragment.this.setWarning(errorResId);
                }
                super.onError(t, statusCode, wasInterruptedOrCancelled);
            }
        }, userRequestedRefresh);
    }

    @Override
    protected ExperiencesTab getExperiencesTab() {
        return ExperiencesTab.LibraryTab;
    }

    @Override
    protected void updateMultiOrgSwitcher(boolean updateMultiOrgSwitcher) {
        // The argument is ignored; the switcher follows whether user info reports more than one
        // procedure org id.
        super.updateMultiOrgSwitcher(UserInfoService.getInstance().hasMultiProcedureOrgIds());
    }

    @Override
    protected void displayMultiOrgSelector() {
        // Reads the org list and the active id on the calling thread, then shows the dialog on the
        // UI thread.
        final List<Organization> orgs = UserInfoService.getInstance().getLoggedInUserOrgIdList();
        final String activeOrg = TGXSettingsProvider.getProvider().getUserOrgId();
        activity.runOnUiThread(() -> {
            showOrgSelectionDialog(
                    newOrgId -> {
                        // A null choice leaves the stored id unchanged.
                        if (newOrgId != null) {
                            TGXSettingsProvider.getProvider().setUserOrgId(newOrgId);
                            // After storing the id, lets checkForUserOrgIdChange decide whether it
                            // differs and, if so, run the mark-stale-and-refresh path.
                            checkForUserOrgIdChange();
                        }
                    }, orgs, activeOrg);
        });
    }

    public void handleErrorWhileOpeningProcedure() {
        // Dismissing the dialog starts a full refresh as if the user had asked for it, which
        // includes reloading user info.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setMessage(getString(R.string.unable_to_load_the_experience))
                .setPositiveButton(getString(R.string.dialog_positive_button), null)
                .setOnDismissListener(d -> handleRefresh(true))
                .setCancelable(false)
                .create().show());
    }

    @Override
    protected String getDisplayTypePreferenceName() {
        return "libraryProceduresLastView";
    }

    @Override
    protected int getTitle() {
        return R.string.library_fragment_title;
    }

}
