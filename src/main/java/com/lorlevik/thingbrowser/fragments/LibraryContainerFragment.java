/*
 * Hosts the library screen, which puts two child lists in one content view: studio experiences and
 * procedures. Which cards and which child are visible is worked out in showLayout from three
 * settings: the default-URL flag, the stored organization ID and the stored library tab. The
 * spinner writes the tab setting, then calls showLayout and routes the menu switchers to the child
 * flagged visible. The procedures sign-in button fetches user info on a one-thread executor, then
 * picks the organization itself, asks the user to choose one, or shows an error toast. The pending
 * fetch is held in a field so that choosing experiences or hiding the fragment can cancel it.
 */
package com.lorlevik.thingbrowser.fragments;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.fragments.experience.ExperiencesTab;
import com.lorlevik.thingbrowser.fragments.experience.Organization;
import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingbrowser.service.UserInfoService;
import com.lorlevik.thingbrowser.utils.AnalyticsConstants;
import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;
import java9.util.concurrent.CompletionException;
import java9.util.function.Supplier;

public class LibraryContainerFragment extends ExperiencesBaseFragment {

    /**
     * Shared by every instance of the fragment, so sign-in fetches from repeated clicks or
     * re-created fragments run one at a time and in order.
     */
    static private final ThreadPoolExecutor generalExecutor; // Currently used to run getOrgId()

    static {
        // One core thread, at most one thread, one-second keep-alive and an unbounded queue, so
        // extra tasks wait in the queue and are never rejected.
        generalExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                new NamedThreadFactory("LibraryProcedureWorker"));
        // Lets the single thread exit after one idle second; the next submitted task starts a
        // fresh thread.
        generalExecutor.allowCoreThreadTimeOut(true);
    }

    // Library layout views
    LinearLayout libraryContentView; // Used as the parent of library fragments (Experiences & Procedures)
    Spinner librarySpinner;
    CardView proceduresCardView;
    CardView experiencesCardView;
    private Button proceduresSignInButton;

    /**
     * Both children are either created together or looked up together in onCreate, and the layout
     * methods show one and hide the other.
     */
    private LibraryFragment experiencesFragment; // instance reused during orientation change switching
    private ProceduresFragment proceduresFragment; // instance reused during orientation change switching

    // A reference to the supplier that will provide the ViewTypeSwitch owner - that is - the MenuItem
    // displayed in the icon bar that can be used to switch between a list and a grid view
    private Supplier<MenuItem> viewTypeSwitchOwner;

    // Handles the "Choose Organization" AuthChallenge for Procedures
    private CompletableFuture<Boolean> getOrgIdCompletableFuture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the savedInstanceState is null, that means this fragment is being shown for the
        // first time, so we will create the LibraryFragment and the ProceduresFragment instances.
        if (savedInstanceState == null) {
            experiencesFragment = new LibraryFragment();
            proceduresFragment = new ProceduresFragment();
            // Both children go into library_content_view hidden and tagged by class name, so the
            // else branch can find them again after a configuration change; showLayout decides
            // later which one to show.
            getFragmentManager().beginTransaction()
                    .add(R.id.library_content_view, experiencesFragment, LibraryFragment.class.getName())
                    .add(R.id.library_content_view, proceduresFragment, ProceduresFragment.class.getName())
                    .hide(experiencesFragment).hide(proceduresFragment).commit();
        } else {
            // If the savedInstanceState is NOT null, that means this fragment is being re-shown
            // after a configuration change, so we will reuse the existing LibraryFragment and
            // ProceduresFragment instances.
            experiencesFragment = (LibraryFragment)
                    getFragmentManager().findFragmentByTag(LibraryFragment.class.getName());
            proceduresFragment = (ProceduresFragment)
                    getFragmentManager().findFragmentByTag(ProceduresFragment.class.getName());
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assumes the host is MainActivity, or the cast throws; the field is used below for
        // toasts, the UI thread and the progress bar.
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.library_layout, container, false);

        // Initialize the embedded spinner and populate it with array values
        libraryContentView = view.findViewById(R.id.library_content_view);
        librarySpinner = view.findViewById(R.id.library_spinner);
        // The order of library_spinner_array must match the listener's positions: 0 is studio
        // experiences, 1 is procedures.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                R.array.library_spinner_array, R.layout.custom_library_spinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        librarySpinner.setAdapter(adapter);
        librarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                switch (position) {
                    case 0:
                        // The tab is written before showLayout runs, because showLayout reads the
                        // tab back from the settings provider rather than from the spinner.
                        TGXSettingsProvider.getProvider().setLibraryTab(LibraryTab.STUDIO_EXPERIENCES);
                        experiencesFragment.setVisibleToUser(true);
                        proceduresFragment.setVisibleToUser(false);
                        // A fetch finishing after this point would call loadProcedureView, which
                        // sets the tab back to PROCEDURES, so it is cancelled when the user picks
                        // experiences.
                        cancelOrgIdCompletableFutureIfApplicable();
                        break;
                    case 1:
                        TGXSettingsProvider.getProvider().setLibraryTab(LibraryTab.PROCEDURES);
                        experiencesFragment.setVisibleToUser(false);
                        proceduresFragment.setVisibleToUser(true);

                        // Tags the start-viewing analytics events so they record that viewing
                        // began from the procedure library.
                        AnalyticsService.addAttributeToEvents(AnalyticsConstants.START_VIEWING_EVENTS,
                                              "/custom/navigateOrigin", "procedureLibrary");
                        break;
                }

                // The visible flags are set before these calls, because both switcher updates hand
                // control to whichever child reports isVisibleToUser.
                showLayout();
                updateViewTypeSwitcher();
                updateMultiOrgSwitcher();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Nothing is written to the settings here, so the layout is redrawn from the tab
                // that is already stored.
                showLayout();
                updateViewTypeSwitcher();
                updateMultiOrgSwitcher();
            }
        });

        // Initialize the Procedures card and verify the ORG ID, to prepare the library fragment
        // Used if there is no set organization ID, or if the set URL is empty
        proceduresCardView = view.findViewById(R.id.procedures_card_view);
        proceduresSignInButton = view.findViewById(R.id.procedures_sign_in);
        proceduresSignInButton.setOnClickListener(v -> {
            // Only acts while no organization ID is stored; with an ID stored the click does
            // nothing.
            if (TGXSettingsProvider.getProvider().getUserOrgId().isEmpty()) {
                // Only if there is no ORGID should the user hit this button
                String validatedUserServerUrl = TGXSettingsProvider.getProvider().getUserServerUrl(null);
                // Checked before the button is disabled, so when offline no progress task is
                // started and the button stays enabled.
                if (!TGXUtils.isNetworkAvailable(activity)) {
                    activity.runOnUiThread(() -> Toast.makeText(activity,
                            TGXUtils.getString(activity, R.string.network_not_available),
                            Toast.LENGTH_SHORT).show());
                    return;
                }

                // Stops a second concurrent fetch. The button is enabled again by
                // loadProcedureView or by the error branch below; in the multi-organization case
                // that happens only once a choice reaches loadProcedureView.
                proceduresSignInButton.setEnabled(false);
                // The same string starts and completes the progress task, so it must be passed
                // unchanged to every completion path.
                String firstAuthorizationTaskName = "getOrgId() for " + validatedUserServerUrl;
                activity.startProgressBarTask(firstAuthorizationTaskName,
                        TGXCordovaPluginActivity.ProgressBarStyle.CIRCULAR_INDETERMINATE_FOR_APP);

                (getOrgIdCompletableFuture = TGXUtils.supplyAsyncInterruptibly(() -> {
                    // Must return a non-null Boolean value if success, null otherwise.
                    try {
                        // A null result marks failure, and the error reaches whenComplete through
                        // the exception thrown below.
                        return UserInfoService.getInstance().refreshUserInfo(validatedUserServerUrl, activity);
                    } catch (IOException e) {
                        // Any IOException from the fetch ends up here and is rethrown, so the
                        // future completes exceptionally instead of returning null.
                        log.e("getOrgId() - IOException when getting response for : " +
                                validatedUserServerUrl, e);
                        TGXUtils.interruptThreadIfAppropriate(e);
                        Exception failure;
                        // A 401 is recast as a plain Exception, which is not an IOException. With
                        // the network up, it therefore falls to the load-failed message rather
                        // than server-unavailable.
                        if (e instanceof TGXUtils.HttpResponseException &&
                                ((TGXUtils.HttpResponseException) e).httpResponseCode == 401) {
                            failure = new Exception("User cancelled the login for " +
                                            validatedUserServerUrl);
                        } else {
                            failure = e;
                        }
                        // The supplier cannot throw checked exceptions, so the cause is wrapped
                        // here and unwrapped again in whenComplete.
                        throw new CompletionException(failure);
                    }
                }, generalExecutor)).whenComplete((success, asynchError) -> {
                    // Unwrapping lets the IOException checks below see the real cause rather than
                    // the wrapper.
                    if (asynchError instanceof CompletionException && asynchError.getCause() != null) {
                        asynchError = asynchError.getCause();
                    }
                    // Check ORG ID
                    List<Organization> orgIdList;
                    // A false result with no error leaves orgIdList null, which leads to the
                    // unauthorized message below.
                    if (asynchError == null && success) {
                        orgIdList = UserInfoService.getInstance().getLoggedInUserOrgIdList();
                    } else {
                        orgIdList = null;
                    }
                    // Three outcomes follow: more than one organization prompts the user, exactly
                    // one is taken without asking, and an empty or missing list falls through to
                    // the error handling.
                    if (asynchError == null && orgIdList != null && orgIdList.size() > 0) {
                        String oldOrgId = TGXSettingsProvider.getProvider().getUserOrgId();
                        if (orgIdList.size() > 1) {
                            // User should choose an organization ID from among multiple options.
                            if (oldOrgId != null) {
                                // The stored ID is passed on to the dialog only if it still
                                // matches an entry in the list; otherwise null is passed.
                                boolean oldOrgIdFound = false;
                                for (Organization organization : orgIdList) {
                                    if (Objects.equals(organization.id, oldOrgId)) {
                                        oldOrgIdFound = true;
                                        break;
                                    }
                                }
                                if (!oldOrgIdFound) {
                                    log.log(Log.WARN, "Old OrgId %s is not found in org list", oldOrgId);
                                    // Discard oldOrgId
                                    oldOrgId = null;
                                }
                            }
                            // Effectively final copy, so it can be captured by the lambda below.
                            String finalOldOrgId = oldOrgId;
                            // whenComplete may run on the worker thread, so the dialog is posted
                            // to the UI thread; the chosen ID then goes through loadProcedureView,
                            // which finishes the progress task.
                            activity.runOnUiThread(() -> showOrgSelectionDialog(
                                    (String newOrgId) -> loadProcedureView(newOrgId, firstAuthorizationTaskName),
                                    orgIdList, finalOldOrgId));
                            return; // Do not fall through to any other flow
                        } else if (orgIdList.size() == 1) {
                            // A single organization replaces the stored ID without asking the
                            // user, even when they differ; the change is only logged.
                            String newOrgId = orgIdList.get(0).id;
                            if (!Objects.equals(newOrgId, oldOrgId)) {
                                log.log(Log.WARN, "OrgId is changed from %s to %s", oldOrgId, newOrgId);
                            }
                            // loadProcedureView posts its own UI work, so it can be called here
                            // off the UI thread.
                            loadProcedureView(newOrgId, firstAuthorizationTaskName);
                            return; // Do not fall through to any other flow
                        }
                        // Deliberately fall through to any other flow
                    }

                    // The checks are tried in order and the first match wins: no network, then an
                    // empty list with no error (unauthorized), then an IOException that is not a
                    // non-timeout interruption (server unavailable), then load failed for anything
                    // else, such as the recast 401.
                    int errorMessageId;
                    if (!TGXUtils.isNetworkAvailable(activity)) {
                        errorMessageId = R.string.network_not_available;
                    } else if (asynchError == null && (orgIdList == null || orgIdList.size() == 0)) {
                        errorMessageId = R.string.library_procedure_unauthorized;
                    } else if (asynchError instanceof IOException &&
                            !TGXUtils.isNonTimeoutInterruptedIOException(asynchError)) {
                        errorMessageId = R.string.library_procedure_server_unavailable;
                    } else {
                        errorMessageId = R.string.library_procedure_load_failed;
                    }
                    // Toast, button re-enable and progress completion all touch the UI, so they
                    // run together on the UI thread.
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, TGXUtils.getString(activity, errorMessageId),
                                Toast.LENGTH_SHORT).show();
                        proceduresSignInButton.setEnabled(true);
                        activity.completeProgressBarTask(firstAuthorizationTaskName);
                    });
                });
            }
        });

        // Initialize the Studio Experiences card which is shown if the URL is set to the default
        experiencesCardView = view.findViewById(R.id.experiences_card_view);
        // Newlines are turned into <br/> because HTML rendering would otherwise collapse them into
        // spaces.
        TextView experiencesConfigureMessage = view.findViewById(R.id.experiences_configure_message);
        experiencesConfigureMessage.setText(Html.fromHtml(TGXUtils.getString(activity,
                R.string.library_must_set_url).replace("\n", "<br/>")));

        // Final initialization of the action bar
        setUpActionBar();
        return view;
    }

    /**
     * Stores the organization and sets the tab to PROCEDURES. The next showLayout then takes the
     * procedures branch with a non-empty ID and shows the procedures list, which runs that child's
     * org-change check and refresh.
     */
    private void loadProcedureView(String newOrgId, String tagForOrgIdTask) {
        // OrgId has changed.  Switch over to the User Selected OrgId
        TGXSettingsProvider.getProvider().setUserOrgId(newOrgId);

        // Change the provider setting LibraryTab to PROCEDURES if it is not already set to it
        TGXSettingsProvider.getProvider().setLibraryTab(LibraryTab.PROCEDURES);

        // LibraryFragment = not visible;  ProceduresFragment = visible
        activity.runOnUiThread(() -> {
            showLayout();
            updateViewTypeSwitcher();
            updateMultiOrgSwitcher();
            proceduresSignInButton.setEnabled(true);
            activity.completeProgressBarTask(tagForOrgIdTask);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Settings may have changed while the fragment was stopped, so the layout is worked out
        // again on every start.
        showLayout();
    }

    private void cancelOrgIdCompletableFutureIfApplicable() {
        // If the future is already done, nothing is cancelled. Cancelling still runs the
        // whenComplete handler, with a CancellationException that is not unwrapped; with the
        // network up it reaches the load-failed branch, which shows a toast, enables the button
        // and ends the progress task.
        if (getOrgIdCompletableFuture != null && !getOrgIdCompletableFuture.isDone()) {
            getOrgIdCompletableFuture.cancel(true);
            getOrgIdCompletableFuture = null;
            log.log(Log.DEBUG, "Procedure getOrgId() auth challenge cancelled.");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // For whichever experience (LibraryFragment or ProceduresFragment) that is currently
        // being shown, call onHiddenChanged so it knows that it is hidden or visible.
        if (experiencesFragment != null && experiencesFragment.isVisibleToUser())
            experiencesFragment.onHiddenChanged(hidden);
        if (proceduresFragment != null && proceduresFragment.isVisibleToUser())
            proceduresFragment.onHiddenChanged(hidden);
        if (hidden) {
            // A fetch must not switch the screen to procedures after the user has left it.
            cancelOrgIdCompletableFutureIfApplicable();
        }
    }

    @Override
    boolean refreshIfNeeded() {
        // Refreshing here only re-applies the layout. When the procedures list ends up shown,
        // showProceduresLayout also asks that child to refresh.
        showLayout();

        return true;
    }

    private void showLayout() {
        // Both sections need setup only when the URL is the default and no organization ID is
        // stored. For example, a default URL with a stored ID and tab STUDIO_EXPERIENCES leads to
        // the experiences configure card.
        if (TGXSettingsProvider.getProvider().isUrlPrefSetToDefault() &&
            TGXSettingsProvider.getProvider().getUserOrgId().isEmpty()) {
            showConfigureLayout();
        }
        else {
            switch (TGXSettingsProvider.getProvider().getLibraryTab()) {
                case STUDIO_EXPERIENCES:
                    if (TGXSettingsProvider.getProvider().isUrlPrefSetToDefault()) {
                        showExperiencesConfigureLayout();
                    }
                    else {
                        showExperiencesLayout();
                    }
                    break;

                case PROCEDURES:
                    // An empty organization ID means sign-in has not completed, so the sign-in
                    // card is shown instead of the list.
                    if (TGXSettingsProvider.getProvider().getUserOrgId().isEmpty()) {
                        showProceduresConfigureLayout();
                    }
                    else {
                        showProceduresLayout();
                    }
                    break;
            }
        }
    }

    private void showConfigureLayout() {
        // Both sections are unconfigured here, so the spinner is hidden and both setup cards are
        // shown side by side.
        librarySpinner.setVisibility(View.GONE);
        proceduresCardView.setVisibility(View.VISIBLE);
        experiencesCardView.setVisibility(View.VISIBLE);
        libraryContentView.setVisibility(View.GONE);
    }

    private void showExperiencesConfigureLayout() {
        librarySpinner.setVisibility(View.VISIBLE);
        // Keeps the spinner at position 0 so it matches the layout the stored tab produced.
        librarySpinner.setSelection(0);
        proceduresCardView.setVisibility(View.GONE);
        experiencesCardView.setVisibility(View.VISIBLE);
        libraryContentView.setVisibility(View.GONE);
    }

    private void showExperiencesLayout() {
        librarySpinner.setVisibility(View.VISIBLE);
        librarySpinner.setSelection(0);
        proceduresCardView.setVisibility(View.GONE);
        experiencesCardView.setVisibility(View.GONE);

        // Only the child's visibility is switched; both children stay attached, so their state
        // survives switching tabs.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.hide(proceduresFragment);
        transaction.show(experiencesFragment);
        transaction.commit();

        libraryContentView.setVisibility(View.VISIBLE);
    }

    private void showProceduresConfigureLayout() {
        librarySpinner.setVisibility(View.VISIBLE);
        // Position 1 is procedures, matching the spinner listener.
        librarySpinner.setSelection(1);
        proceduresCardView.setVisibility(View.VISIBLE);
        experiencesCardView.setVisibility(View.GONE);
        libraryContentView.setVisibility(View.GONE);
    }

    private void showProceduresLayout() {
        librarySpinner.setVisibility(View.VISIBLE);
        librarySpinner.setSelection(1);
        proceduresCardView.setVisibility(View.GONE);
        experiencesCardView.setVisibility(View.GONE);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.show(proceduresFragment);
        transaction.hide(experiencesFragment);
        transaction.commit();

        libraryContentView.setVisibility(View.VISIBLE);

        // Pick up a changed organization ID before refreshing
        proceduresFragment.checkForUserOrgIdChange();
        // Runs after the show transaction has been committed.
        proceduresFragment.refreshIfNeeded();
    }

    @Override
    public ExperiencesTab getExperiencesTab() {
        return ExperiencesTab.LibraryTab;
    }

    @Override
    public int getTitle() {
        return R.string.library_fragment_title;
    }

    @Override
    void setViewTypeSwitchOwner(Supplier<MenuItem> supplier) {
        viewTypeSwitchOwner = supplier;
    }

    @Override
    void updateViewTypeSwitcher() {
      // The menu item owner is handed to whichever child is flagged visible; experiences is
      // checked first, so if both flags were set, experiences would win.
      if (experiencesFragment != null && experiencesFragment.isVisibleToUser()) {
        experiencesFragment.setViewTypeSwitchOwner(viewTypeSwitchOwner);
        experiencesFragment.updateViewTypeSwitcher();
      }
      else if (proceduresFragment != null && proceduresFragment.isVisibleToUser()) {
        proceduresFragment.setViewTypeSwitchOwner(viewTypeSwitchOwner);
        proceduresFragment.updateViewTypeSwitcher();
      }
      else {
        // If no other scenario then just set the switch to not visible
        if (viewTypeSwitchOwner != null && viewTypeSwitchOwner.get() != null)
          viewTypeSwitchOwner.get().setVisible(false);
      }
    }

    void updateMultiOrgSwitcher() {
      // Routes the organization switcher the same way; procedures passes true and experiences
      // false.
      if (experiencesFragment != null && experiencesFragment.isVisibleToUser()) {
        // Let LibraryFragment take control of the MultiOrgSwitch
        experiencesFragment.setViewOrgSwitchOwner(viewOrgSwitchOwner);
        experiencesFragment.updateMultiOrgSwitcher(false);
      }
      else if (proceduresFragment != null && proceduresFragment.isVisibleToUser()) {
        // Let ProceduresFragment take control of the MultiOrgSwitch
        proceduresFragment.setViewOrgSwitchOwner(viewOrgSwitchOwner);
        proceduresFragment.updateMultiOrgSwitcher(true);
      }
      else {
        // If no other scenario then just set the switch to not visible
        // Just call base class method
        setViewOrgSwitchOwner(viewOrgSwitchOwner);
        // The boolean overload is a different method, so this does not call back into this
        // no-argument method.
        updateMultiOrgSwitcher(false);
      }
    }

    public void handleErrorWhileOpeningProcedure() {
        // Delegates straight to the procedures child; it relies on that child having been set in
        // onCreate.
        proceduresFragment.handleErrorWhileOpeningProcedure();
    }

    @Override
    public String getDisplayTypePreferenceName() {
        // Separate from the child key "libraryLastView", so the container's display type is saved
        // apart from the experiences list's.
        return "libraryContainerLastView";
    }
}
