/*
 * Shows a screen with a single button that opens an app store listing, and keeps the screen in
 * portrait while it is visible. It never refreshes, and it hides the view type switch menu item
 * supplied by its owner. Orientation is locked when the view is created and again on resume if the
 * fragment is shown. It is released to unspecified when the fragment is hidden and locked again
 * when it is shown.
 */
package com.lorlevik.thingbrowser.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.fragments.experience.ExperiencesTab;

import java9.util.function.Supplier;

public class RedirectToVantageFragment extends ExperiencesBaseFragment {

    private Supplier<MenuItem> viewTypeSwitchOwner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.redirect_to_vantage_layout, container, false);
        ImageButton googlePlayImageButton = rootView.findViewById(R.id.google_play_image_button);
        googlePlayImageButton.setOnClickListener(v -> openVantageStorePage());
        // activity is assigned here before setUpActionBar and the orientation lock use it;
        // getActivity can return null, hence the check below.
        activity = (MainActivity) getActivity();
        setUpActionBar();
        if (activity != null) {
            //lock the screen rotation to portrait mode for this screen
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return rootView;
    }

    private void openVantageStorePage() {
        try {
            // Tries the market scheme first, which a store app can handle; if no app handles it,
            // startActivity throws ActivityNotFoundException and the same listing is opened as a
            // web URL instead.
            startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.lorlevik.frontline")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.lorlevik.frontline")));
        }
    }


    @Override
    ExperiencesTab getExperiencesTab() {
        return ExperiencesTab.RedirectToVantageTab;
    }

    @Override
    boolean refreshIfNeeded() {
        // The fragment has nothing to load, so it always reports that no refresh happened.
        return false;
    }

    @Override
    void setViewTypeSwitchOwner(Supplier<MenuItem> viewTypeSwitchOwner) {
        this.viewTypeSwitchOwner = viewTypeSwitchOwner;
    }

    @Override
    void updateViewTypeSwitcher() {
        // setViewTypeSwitchOwner must have been called first, or this line throws a
        // NullPointerException; if the supplier returns null, nothing is hidden.
        MenuItem item = viewTypeSwitchOwner.get();
        if (item != null){
            item.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relocks only when shown, so resuming while hidden behind another tab does not force
        // portrait on that tab.
        if (activity != null && isShown()) {
            //lock the screen rotation to portrait mode for this screen
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (activity != null) {
            // Hiding releases the lock so other tabs can rotate freely; showing the fragment again
            // locks it to portrait.
            activity.setRequestedOrientation(hidden ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public String getDisplayTypePreferenceName() {
        return "redirectToVantageLastView";
    }

    @Override
    public int getTitle() {
        return R.string.procedures_title;
    }
}
