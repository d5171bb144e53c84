/*
 * Hosts the experiences panel, a row of tab buttons in a top bar with one child fragment per tab,
 * all sharing one content container and only one shown at a time. onCreateView creates the child
 * fragments once, maps each button it finds to its fragment, and gives each fragment lookups for
 * the action-bar switchers. It then either re-shows the remembered child or adds the one picked
 * from the saved tab setting. Button clicks go through FragmentUtils.handleClick to showFragment,
 * which swaps the visible child and recolours the buttons. The switcher lookups return null until
 * onCreateOptionsMenu has stored the action-bar menu.
 */
package com.lorlevik.thingbrowser.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.adapter.ExperiencesRecyclerAdapter;
import com.lorlevik.thingbrowser.fragments.experience.ExperiencesTab;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExperiencesPanelFragment extends Fragment implements View.OnClickListener {

    private static final TGXLogger log = new TGXLogger(ExperiencesPanelFragment.class);
    private MainActivity activity;
    private LibraryContainerFragment libraryContainerFragment;

    /**
     * Rebuilt on every onCreateView because the keys are buttons of the newly inflated layout. It
     * holds only pairs where both button and fragment are non-null, so a button id missing from
     * the top bar, or the null gallery on head-mounted tablets, leaves that tab out.
     */
    private Map<View, ExperiencesBaseFragment> buttonToFragmentMap;

    /**
     * Kept across view recreation, so a rebuilt view re-shows the same tab instead of the startup
     * default.
     */
    private ExperiencesBaseFragment currentExperiencesFragment;

    private GalleryFragment galleryFragment;
    private BookmarksFragment bookmarksFragment;
    private OfflineDownloadFragment offlineDownloadFragment;
    private LibraryFragment libraryFragment;
    private RedirectToVantageFragment redirectToVantageFragment;

    /**
     * Set in onCreateOptionsMenu; until then both switcher getters return null.
     */
    private Menu actionBarMenu;

    public ExperiencesPanelFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This tells that we want to add our menu items to the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Cast requires the host activity to be a MainActivity, otherwise a ClassCastException is
        // thrown here.
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.experiences_layout, container, false);
        // The top bar is filled with one of two layouts depending on the device; if a button id
        // looked up below is absent from that layout, findViewById returns null and addMapping
        // skips the tab.
        ViewGroup topBarRef = view.findViewById(R.id.top_bar);
        if (TGXUtils.isOnHeadMountedTabletDevice()) {
            inflater.inflate(R.layout.top_bar_hmt, topBarRef);
        }
        else {
            inflater.inflate(R.layout.top_bar_normal, topBarRef);
        }

        View galleryTab = view.findViewById(R.id.image_button_top_gallery);
        View bookmarkTab = view.findViewById(R.id.image_button_bookmark);
        View downloadTab = view.findViewById(R.id.image_button_offline_download);
        View libraryTab = view.findViewById(R.id.image_button_library);

        // bookmarksFragment marks that the children already exist, so a recreated view reuses the
        // same instances and their state.
        if (bookmarksFragment == null) {
            // Hide the Gallery view on android tablets in a head mountable device.
            galleryFragment = TGXUtils.isOnHeadMountedTabletDevice() ? null : new GalleryFragment();

            bookmarksFragment = new BookmarksFragment();
            offlineDownloadFragment = new OfflineDownloadFragment();
            libraryFragment = new LibraryFragment();
            libraryContainerFragment = new LibraryContainerFragment();
            redirectToVantageFragment = new RedirectToVantageFragment();
        }

        buttonToFragmentMap = new HashMap<>(8);
        addMapping(galleryTab, galleryFragment);
        addMapping(bookmarkTab, bookmarksFragment);
        addMapping(downloadTab, offlineDownloadFragment);
        // On RealWear devices the library button opens the container fragment; elsewhere it opens
        // libraryFragment directly.
        if (TGXUtils.isOnRealWearDevice()) {
            addMapping(libraryTab, libraryContainerFragment);
        }
        else {
            addMapping(libraryTab, libraryFragment);
        }

        // On a head mountable tablet, the procedure tab is not mapped.
        if (!TGXUtils.isOnHeadMountedTabletDevice()) {
            View procedureTab = view.findViewById(R.id.image_button_procedures);
            addMapping(procedureTab, redirectToVantageFragment);
        }

        // Method references are passed rather than MenuItems because the menu may not be inflated
        // yet; each fragment looks the item up when it needs it and may get null.
        for (ExperiencesBaseFragment fragment : buttonToFragmentMap.values()) {
            if (fragment != null) {
                fragment.setViewTypeSwitchOwner(this::getViewTypeSwitcher);
                fragment.setViewOrgSwitchOwner(this::getViewOrgSwitcher);
            }
        }

        Iterator<View> iter = buttonToFragmentMap.keySet().iterator();

        while (iter.hasNext()) {
            View button = iter.next();
            button.setOnClickListener(this);
        }

        // On a rebuilt view the target equals the current child, so FragmentUtils.showFragment
        // returns early; this path only dismisses the popup and refreshes button colours.
        if (currentExperiencesFragment != null) {
            showFragment(currentExperiencesFragment);
        }
        else {
            ExperiencesBaseFragment fragment = getFirstFragmentToShow();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            // The gallery is added hidden when another fragment is shown first.
            if (galleryFragment != null && fragment != galleryFragment) {
                transaction.add(R.id.experience_content_view, galleryFragment);
                transaction.hide(galleryFragment);
            }

            // The container is empty here, so the first child is added rather than shown. When the
            // first child is the gallery, the block above is skipped, so the gallery is not added
            // twice.
            transaction.add(R.id.experience_content_view, fragment);
            transaction.commit();
            currentExperiencesFragment = fragment;

            updateButtonHighlighting();
        }

        activity.getActivityActionBar().show();

        return view;
    }

    /**
     * Silently ignores a null button or fragment, which is how device-specific tabs drop out of
     * the map.
     */
    private void addMapping(View button, ExperiencesBaseFragment fragmentToShow) {
        if (button != null && fragmentToShow != null) {
            buttonToFragmentMap.put(button, fragmentToShow);
        }
    }

    private void updateButtonHighlighting() {
        FragmentUtils.updateButtonHighlighting(activity, buttonToFragmentMap, currentExperiencesFragment);
    }

    public void showGalleryExperience() {
        showFragment(galleryFragment);
    }

    public void showVantageRedirectFragment() {
        showFragment(redirectToVantageFragment);
    }

    public boolean isOfflineDownloadsUiVisible() {
        // Precondition: onCreateView has already created offlineDownloadFragment.
        return isVisible() && offlineDownloadFragment.isVisible();
    }

    public boolean offlineDownloadsUiReferencesProjectDir(File projectDir) {
        return offlineDownloadFragment.referencesProjectDir(projectDir);
    }

    public void refreshOfflineDownloads() {
        offlineDownloadFragment.refreshIfNeeded();
    }

    /**
     * Sets the adapter to NEED_TO_REFRESH before calling doRefresh(true). Nothing happens until
     * the downloads fragment and its adapter both exist.
     */
    public void forceRefreshOfflineDownloads() {
        if (offlineDownloadFragment != null && offlineDownloadFragment.experiencesAdapter != null) {
            offlineDownloadFragment.experiencesAdapter.setAdapterDataState(ExperiencesRecyclerAdapter.AdapterDataState.NEED_TO_REFRESH);
            offlineDownloadFragment.doRefresh(true);
        }
    }

    public GalleryFragment getGalleryFragment() {
        return galleryFragment;
    }

    public BookmarksFragment getBookmarksFragment() {
        return bookmarksFragment;
    }

    public LibraryFragment getLibraryFragment() {
        return libraryFragment;
    }

    /**
     * Maps the saved tab setting to a child. For example, a saved LibraryTab on a RealWear device
     * gives libraryContainerFragment, and the default case falls back to bookmarks on head-mounted
     * tablets, where galleryFragment is null.
     */
    private ExperiencesBaseFragment getFirstFragmentToShow() {
        ExperiencesTab firstTabToShow = TGXSettingsProvider.getProvider().getExperiencesTab();
        ExperiencesBaseFragment resultFragment;

        switch (firstTabToShow) {
            case BookmarkTab:
                resultFragment = bookmarksFragment;
                break;
            case DownloadTab:
                resultFragment = offlineDownloadFragment;
                break;
            case LibraryTab:
                resultFragment = TGXUtils.isOnRealWearDevice() ? libraryContainerFragment : libraryFragment;
                break;
            case RedirectToVantageTab:
                resultFragment = redirectToVantageFragment;
                break;
            default:
                resultFragment = galleryFragment == null ? bookmarksFragment : galleryFragment;
                break;
        }

        return resultFragment;
    }

    /**
     * The popup is always dismissed first. An unfinished experience load is cancelled only when
     * switching to a different child, so re-selecting the active tab does not interrupt it.
     * currentExperiencesFragment is updated after the transaction so the highlighting marks the
     * new child.
     */
    private void showFragment(ExperiencesBaseFragment fragmentToShow) {
        activity.dismissPopupMenu();

        if (currentExperiencesFragment != fragmentToShow) {
            activity.cancelOnGoingExperienceLoadIfNotComplete();
        }

        FragmentUtils.showFragment(getChildFragmentManager(), R.id.experience_content_view, currentExperiencesFragment, fragmentToShow, false);
        currentExperiencesFragment = fragmentToShow;

        updateButtonHighlighting();
    }

    @Override
    public void onClick(final View view) {
        // Clicks on unmapped views and on the already active tab cause no switch.
        FragmentUtils.handleClick(buttonToFragmentMap, view, currentExperiencesFragment, this::showFragment);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The hidden state can change before onCreateView has set activity, so the call is ignored
        // then.
        if (activity == null)
        {
            log.d("onHiddenChanged called with null activity");
            return;
        }

        // When the panel is hidden, only the library container and Vantage redirect children are
        // told; other children get no call.
        if (hidden) {
            hideViewTypeSwitcher();
            if(currentExperiencesFragment instanceof LibraryContainerFragment){
                libraryContainerFragment.onHiddenChanged(true);
            }
            else if(currentExperiencesFragment instanceof RedirectToVantageFragment) {
                redirectToVantageFragment.onHiddenChanged(true);
            }
        }
        else {
            // Showing the panel again records experiences as the launch tab;
            // currentExperiencesFragment is expected to be set by an earlier onCreateView.
            TGXSettingsProvider.getProvider().setFirstTabOnAppLaunch(MainTab.ExperiencesTab);

            // NB: This causes the fragment updates to happen, which we would have normally missed by delegation.
            currentExperiencesFragment.onHiddenChanged(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The launch tab is recorded only when this panel and every ancestor fragment are visible,
        // not merely resumed.
        if (FragmentUtils.isShown(this)) {
            TGXSettingsProvider.getProvider().setFirstTabOnAppLaunch(MainTab.ExperiencesTab);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // The menu is inflated whenever the given menu lacks the switcher items.
        if(menu.findItem(R.id.gallery_view_switcher) == null) {
            inflater.inflate(R.menu.experience_view_type_switcher, menu);
            actionBarMenu = menu;

            if (!isVisible()) {
                hideViewTypeSwitcher();
            }
            else if (currentExperiencesFragment != null) {
                currentExperiencesFragment.updateViewTypeSwitcher();
                currentExperiencesFragment.updateMultiOrgSwitcher(false);
            }
        }
    }

    private MenuItem getViewTypeSwitcher(){
        return actionBarMenu != null ? actionBarMenu.findItem(R.id.gallery_view_switcher) : null;
    }

    private MenuItem getViewOrgSwitcher(){
        return actionBarMenu != null ? actionBarMenu.findItem(R.id.org_view_switcher) : null;
    }

    private void hideViewTypeSwitcher(){
        MenuItem viewTypeSwitcher = getViewTypeSwitcher();
        if(viewTypeSwitcher != null){
            viewTypeSwitcher.setVisible(false);
        }
    }

    @Override
    public void onStop() {
        // Hides the view-type switcher before the fragment stops so it does not remain visible for
        // other screens.
        hideViewTypeSwitcher();
        super.onStop();
    }

    /**
     * Delegates to the library container, which exists only after the first onCreateView.
     */
    public void handleErrorWhileOpeningProcedure() {
        libraryContainerFragment.handleErrorWhileOpeningProcedure();
    }
}
