/*
 * Shows a scanning hint in separate portrait and landscape layouts, revealing only the one that
 * matches the orientation at start and after each configuration change. Each layout has an
 * underlined gallery link that opens the gallery through MainActivity. On head mounted tablet
 * devices both links are hidden instead.
 */
package com.lorlevik.thingbrowser.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

public class ScanHintFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.scan_hint_layout, container, false);
        // Voice control hint for RealWear devices.
        if (TGXUtils.isOnRealWearDevice()) {
            // The content description is set only on these devices; on other devices it stays as
            // the layout defines it.
            rootView.setContentDescription("hf_no_number");
        }
        boolean doNotShowGalleryLink = TGXUtils.isOnHeadMountedTabletDevice();
        // Show the gallery link only on devices which allow viewing galleries.
        View.OnClickListener galleryLinkToggleListener = doNotShowGalleryLink ? null : v -> ((MainActivity) getActivity()).showGallery();

        TextView landscapeGalleryLink = (TextView) rootView.findViewById(R.id.scan_hint_gallery_link_landscape);
        if (doNotShowGalleryLink) {
            landscapeGalleryLink.setVisibility(View.GONE);
        } else {
            // ORing in the underline flag keeps the paint flags the text view already had.
            landscapeGalleryLink.setPaintFlags(landscapeGalleryLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            landscapeGalleryLink.setOnClickListener(galleryLinkToggleListener);
        }

        TextView portraitGalleryLink = (TextView) rootView.findViewById(R.id.scan_hint_gallery_link_portrait);
        if (doNotShowGalleryLink) {
            portraitGalleryLink.setVisibility(View.GONE);
        } else {
            portraitGalleryLink.setPaintFlags(portraitGalleryLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            portraitGalleryLink.setOnClickListener(galleryLinkToggleListener);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs here rather than in onCreateView because updateLayout calls getView, which is still
        // null until onCreateView returns.
        updateLayout(getResources().getConfiguration().orientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the layout visibility from the new orientation on the existing view.
        updateLayout(newConfig.orientation);
    }

    private void updateLayout(int orientation) {
        View landscapeLayout = getView().findViewById(R.id.scan_hint_landscape_layout);
        View portraitLayout = getView().findViewById(R.id.scan_hint_portrait_layout);
        // Any orientation other than portrait, including landscape and undefined, shows the
        // landscape layout.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscapeLayout.setVisibility(View.GONE);
            portraitLayout.setVisibility(View.VISIBLE);
        } else {
            portraitLayout.setVisibility(View.GONE);
            landscapeLayout.setVisibility(View.VISIBLE);
        }
    }
}
