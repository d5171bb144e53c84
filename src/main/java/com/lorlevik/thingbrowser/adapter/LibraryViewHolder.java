/*
 * View holder for library rows that adds an overflow menu and a library analytics origin to the
 * shared experience holder. Grid rows hide the brochure and overflow controls; in list rows the
 * overflow icon opens a popup whose items bookmark, share or open a QR code view.
 */
package com.lorlevik.thingbrowser.adapter;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingbrowser.utils.AnalyticsConstants;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

public class LibraryViewHolder extends ExperienceViewHolder {

    /**
     * Defaults to false; the QR code menu item is made visible only when this is set and the
     * device is not a head-mounted tablet.
     */
    boolean showQRCodeMenu;

    LibraryViewHolder(MainActivity activity, View view, int viewType) {
        super(activity, view, viewType);

        final boolean isGridView = (viewType == ExperiencesRecyclerAdapter.ViewDisplayType.GRID.getItemViewType());
        if (isGridView) {
            brochureView.setVisibility(View.GONE);
            overflowMenuButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected ThumbnailUtils.ThumbnailType getThumbnailType() {
        return ThumbnailUtils.ThumbnailType.Library;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.experience_item_overflow_icon: {
                displayEditOverflowMenu(v);
                break;
            }

            default:
                super.onClick(v);
        }
    }

    protected void displayEditOverflowMenu(final View anchor) {
        final PopupMenu popup = new PopupMenu(activity, anchor);
        popup.inflate(R.menu.library_overflow_menu);
        final Menu menu = popup.getMenu();
        // Only one of the two bookmark items stays visible, matching the current bookmark state.
        if (item.isBookmarked()) {
            menu.findItem(R.id.add_bookmark_menu_item).setVisible(false);
        } else {
            menu.findItem(R.id.delete_bookmark_menu_item).setVisible(false);
        }

        if (showQRCodeMenu && !TGXUtils.isOnHeadMountedTabletDevice()) {
            // This only ever shows the item; otherwise its visibility is whatever the menu
            // resource declares.
            menu.findItem(R.id.open_qr_code_menu_item).setVisible(true);
        }

        // Register Menu Item Click event.
        popup.setOnMenuItemClickListener(menuItem -> {
            if (! anchor.isShown()) {
                // Ignore clicks once the anchor view is no longer shown.
                return false;
            }
            switch (menuItem.getItemId()) {
                case R.id.add_bookmark_menu_item:
                case R.id.delete_bookmark_menu_item:
                    bookmarkExperience();
                    break;
                case R.id.open_qr_code_menu_item:
                    openQRCodeView();
                    break;
                case R.id.share_experience_menu_item:
                    shareExperience();
                    break;
            }
            return true;
        });

        // Applied after the listener is set and before the popup is shown.
        TGXUtils.workAroundForPopupMenuVoiceCommandOnRW(popup);

        activity.showPopupMenu(popup);
    }

    @Override
    protected void loadExperience() { // May be called in item clicks.
        // Sets the origin attribute before the base load so the start-viewing events carry it.
        AnalyticsService.addAttributeToEvents(AnalyticsConstants.START_VIEWING_EVENTS,
                "/custom/navigateOrigin", "experienceLibrary");
        super.loadExperience();
    }
}
