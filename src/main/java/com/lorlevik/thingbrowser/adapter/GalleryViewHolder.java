/*
 * View holder for gallery rows that adds brochure handling and new-item tracking to the shared
 * experience holder. The constructor and bind show or hide the share, bookmark, brochure and
 * overflow controls based on the view type, whether spatial tracking is supported and whether the
 * row is the built-in brochure entry. Clicking the brochure entry or the brochure button opens a
 * PDF viewer intent instead of loading an experience. Opening an item marked new adds its URL to
 * the visited set in shared preferences, lowers the stored new count, tells MainActivity and asks
 * the adapter to re-sort.
 */
package com.lorlevik.thingbrowser.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.lorlevik.thingbrowser.IntentFactory;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingbrowser.utils.AnalyticsConstants;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class GalleryViewHolder extends ExperienceViewHolder {

    private final GalleryRecyclerAdapter adapter;
    GalleryViewHolder(MainActivity activity, GalleryRecyclerAdapter adapter, View view, int viewType) {
        super(activity, view, viewType);

        this.adapter = adapter;
        // The view type is the display type's ordinal, so it is compared with GRID's value.
        final boolean isGridView = (viewType == ExperiencesRecyclerAdapter.ViewDisplayType.GRID.getItemViewType());
        if (isGridView) {
            overflowMenuButton.setVisibility(View.GONE);
            // With spatial tracking there is no built-in brochure entry, so the grid brochure
            // button stays hidden; without it, bind sets the button for each item.
            if (adapter.isSpatialSupported) {
                brochureView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected ThumbnailUtils.ThumbnailType getThumbnailType() {
        return ThumbnailUtils.ThumbnailType.Gallery;
    }

    @Override
    void bind(ExperienceItem item) {
        super.bind(item);
        // Visibility is set in both branches for every item because holders are reused: a row that
        // last showed the brochure entry must get its controls back.
        if (! adapter.isSpatialSupported) {
            final boolean isBrochureItem = isBrochureItem();

            if (this.itemViewType == ExperiencesRecyclerAdapter.ViewDisplayType.GRID.getItemViewType()) {
                shareView.setVisibility(isBrochureItem ? View.GONE : View.VISIBLE);
                bookmarkView.setVisibility(isBrochureItem ? View.GONE : View.VISIBLE);
                // In grid rows the brochure entry hides its own brochure button, and every other
                // row shows one.
                brochureView.setVisibility(isBrochureItem ? View.GONE : View.VISIBLE);
            } else {
                overflowMenuButton.setVisibility(isBrochureItem ? View.GONE : View.VISIBLE);
            }
        }
    }

    private boolean isBrochureItem() {
        return GalleryRecyclerAdapter.isBrochureItem(item);
    }

    @Override
    protected void applyThumbnail() {
        // A switch on a String needs a non-null URL; a null one throws NullPointerException.
        switch (item.getUrl()) {
            case "file:///raw/get_the_gallery_thingmark_pdf.pdf": {
                // Any runner that handleExistingRunner returns for this thumbnail view is
                // cancelled before the bundled drawable is set.
                final ImageRunner runner = handleExistingRunner(thumbnailView, item);
                if (runner != null) {
                    runner.cancel();
                }
                thumbnailView.setImageResource(R.drawable.thumbnail_thingmark);
                // The progress indicator is hidden because nothing is loaded for this item.
                progressLayoutView.setVisibility(View.INVISIBLE);
                break;
            }
            default:
                super.applyThumbnail();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.experience_item_overflow_icon: {
                displayEditOverflowMenu(v);
                break;
            }
            case R.id.show_i_need_thing_mark_brochure:
                displayPDFBrochure();
                break;

            default:
                super.onClick(v);
        }
    }

    private void displayPDFBrochure() {
        final Intent intent = IntentFactory.createBrochureViewIntent(activity);
        activity.startActivity(intent);
    }

    private void displayEditOverflowMenu(View anchor) {
        final PopupMenu popup = new PopupMenu(activity, anchor);
        popup.inflate(R.menu.gallery_overflow_menu);
        final Menu menu = popup.getMenu();
        if (item.isBookmarked()) {
            // Only one of add and delete bookmark stays visible, chosen by the item's current
            // state; both route to bookmarkExperience.
            menu.findItem(R.id.add_bookmark_menu_item).setVisible(false);
        } else {
            menu.findItem(R.id.delete_bookmark_menu_item).setVisible(false);
        }
        if (adapter.isSpatialSupported) {
            // The brochure menu item is hidden in the same case that hides the grid brochure
            // button.
            menu.findItem(R.id.get_pdf_brochure_menu_item).setVisible(false);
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
                case R.id.get_pdf_brochure_menu_item:
                    displayPDFBrochure();
                    break;
                case R.id.share_experience_menu_item:
                    shareExperience();
                    break;
            }
            // Any other item id is still reported as handled.
            return true;
        });
        activity.showPopupMenu(popup);
    }

    @Override
    protected void loadExperience() { // May be called in item clicks.
        // Tags start-viewing events with gallery as origin before either branch runs.
        AnalyticsService.addAttributeToEvents(AnalyticsConstants.START_VIEWING_EVENTS,
                "/custom/navigateOrigin", "gallery");
        switch (item.getUrl()) {
            case "file:///raw/get_the_gallery_thingmark_pdf.pdf": {
                final Intent intent = IntentFactory.createBrochureViewIntent(activity);
                activity.startActivity(intent);
                break;
            }
            default:
                super.loadExperience();
        }
        // Runs for the brochure entry too; it returns at once unless the item is marked new.
        registerGalleryExperienceVisit();
    }

    private void registerGalleryExperienceVisit() {
        if (! item.isNew()) {
            return;
        }
        final SharedPreferences sharedPref = activity.getSharedPreferences(
                "VISITED_GALLERY_EXPERIENCES_PREFERENCES", Context.MODE_PRIVATE);
        // Copied into a new HashSet because the set that getStringSet returns must not be
        // modified.
        final Set<String> visitedExperiences = new HashSet<>(sharedPref.getStringSet(
                GalleryRecyclerAdapter.VISITED_GALLERY_EXP_PREF_KEY, Collections.<String>emptySet()));

        visitedExperiences.add(item.getUrl());
        // This item is no longer new since we just visited it.

        final int newExpCount = sharedPref.getInt(
                GalleryRecyclerAdapter.NEW_GALLERY_EXP_COUNT_PREF_KEY, 0) - 1;
        // The count is the stored value minus one, e.g. 3 becomes 2, and the activity receives it
        // before the write.
        activity.onGalleryExperienceUpdate(newExpCount);

        // The visited set and the lowered count are stored together in one synchronous commit.
        sharedPref.edit().putStringSet(GalleryRecyclerAdapter.VISITED_GALLERY_EXP_PREF_KEY, visitedExperiences)
                .putInt(GalleryRecyclerAdapter.NEW_GALLERY_EXP_COUNT_PREF_KEY, newExpCount).commit();
        // Cleared before reSortItems, so the comparator no longer places this item in the
        // new-first group.
        item.setIsNew(false);
        adapter.reSortItems();
    }
}
