/*
 * Gallery adapter that prepends a built-in brochure entry when spatial tracking is unsupported,
 * marks fetched experiences whose URLs are not in the visited set as new, and keeps the list
 * sorted with new items first. Each non-null submitList call checks the fetched URLs against a
 * visited set in shared preferences, stores the new-item count and reports it to MainActivity. It
 * then numbers the items in order, sorts them and passes the copy to ListAdapter.
 * GalleryViewHolder updates the same preferences when a new item is opened and then calls
 * reSortItems, which re-sorts the current list without adding the built-in entry again.
 */
package com.lorlevik.thingbrowser.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.fragments.GalleryFragment;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItemBuilder;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import java9.util.Comparators;

public final class GalleryRecyclerAdapter extends ExperiencesRecyclerAdapter<GalleryViewHolder> {

    /**
     * Both keys are shared with GalleryViewHolder, which reads and rewrites them in the same
     * preferences file when a new item is opened.
     */
    final static String VISITED_GALLERY_EXP_PREF_KEY = "VISITED_GALLERY_EXPERIENCES";
    final static String NEW_GALLERY_EXP_COUNT_PREF_KEY = "NEW_GALLERY_EXPERIENCES_COUNT";

    // New items first, then the brochure, then welcome experiences, then the original order.
    private static final Comparator<ExperienceItem> experienceItemComparator = TGXUtils.compositeComparator(Arrays.asList(
            Collections.<ExperienceItem>reverseOrder(Comparators.comparing(ExperienceItem::isNew)),
            Collections.<ExperienceItem>reverseOrder(Comparators.comparing(GalleryRecyclerAdapter::isBrochureItem)),
            Collections.<ExperienceItem>reverseOrder(Comparators.comparing(GalleryRecyclerAdapter::isWelcomeExperience)),
            Comparators.comparing(ExperienceItem::getOriginalIndex)
    ));

    /**
     * Matched against the URI path only, so the host and query of a welcome URL play no part.
     */
    private static final Set<String> welcomeExperiencePaths = new HashSet<>(Arrays.asList(
            "/ExperienceService/content/projects/welcome_ktm-tm/index.html",
            "/ExperienceService/content/projects/welcome_ktm-st/index.html"));

    /**
     * Read once at construction; the gallery holders also read it to decide which brochure
     * controls to show.
     */
    final boolean isSpatialSupported;
    private final List<ExperienceItem> builtInExperiences;

    public GalleryRecyclerAdapter(MainActivity activity, GalleryFragment galleryFragment,
                                  ViewDisplayType viewDisplayType) {
        super(activity, galleryFragment, ThumbnailUtils.ThumbnailType.Gallery,
                viewDisplayType);

        this.isSpatialSupported = activity.isSpatialTrackingSupported();

        // With spatial tracking the built-in list is empty; otherwise it holds one brochure entry
        // whose URL is the one isBrochureItem and the holders test for.
        builtInExperiences = isSpatialSupported ?
                Collections.emptyList() :
                Collections.singletonList(new ExperienceItemBuilder()
                        .setTitle(TGXUtils.getString(activity, R.string.built_in_bookmarks_get_thingmark_title))
                        .setDescription(TGXUtils.getString(activity, R.string.built_in_bookmarks_get_thingmark_description))
                        .setUrl("file:///raw/get_the_gallery_thingmark_pdf.pdf").build());
        // Goes through the overriding submitList, so the built-in entry shows before any data
        // arrives; a non-null empty list makes checkForNewExperiences return at once.
        submitList(Collections.emptyList());
    }

    @Override
    protected GalleryViewHolder newExperienceViewHolder(View view, int viewType) {
        return new GalleryViewHolder(activity, this, view, viewType);
    }

    @Override
    public void onIdentityResponseError() {
        // Afterwards only built-in entries remain, and because the list is empty the stored
        // new-item count and the activity are not updated.
        submitList(Collections.emptyList());
    }

    @Override
    public void submitList(List<ExperienceItem> items) {
        // A null list is treated as empty and skips the new-item check, so the activity is not
        // told any count.
        if (items == null) {
            items = Collections.emptyList();
        } else {
            // Only fetched items are checked, so the built-in brochure is never marked new.
            checkForNewExperiences(items);
        }

        final int builtInCount = builtInExperiences.size();
        final int itemCount = builtInCount + items.size();
        final List<ExperienceItem> resultItems = new ArrayList<>(itemCount);

        resultItems.addAll(builtInExperiences);
        resultItems.addAll(items);

        // Indexes follow insertion order, built-ins first, so ties on the boolean keys keep the
        // fetched order; the shared built-in item object gets its index set again on every call.
        for (int i = 0; i < itemCount; i++) {
            resultItems.get(i).setOriginalIndex(i);
        }

        sort(resultItems);

        super.submitList(resultItems);
    }

    private static void sort(List<ExperienceItem> items) {
        // Boolean keys order false before true, so each is reversed to put true first; e.g.
        // brochure (index 0), X (1) and new Y (2) sort as Y, brochure, X, with the original index
        // breaking the tie.
        Collections.sort(items, experienceItemComparator);
    }

    static boolean isBrochureItem(ExperienceItem item) {
        return Objects.equals(item.getUrl(), "file:///raw/get_the_gallery_thingmark_pdf.pdf");
    }

    private static boolean isWelcomeExperience(ExperienceItem item) {
        final Uri uri = item.getUri();
        return (uri != null) && welcomeExperiencePaths.contains(uri.getPath());
    }

    void reSortItems() {
        final int itemCount = getItemCount();
        final List<ExperienceItem> items = new ArrayList<>(itemCount);
        for (int i = 0; i < itemCount; i++) {
            items.add(getItem(i));
        }
        sort(items);
        // Calls the parent directly, because this class's submitList would prepend the built-in
        // entry a second time and rerun the new-item check.
        super.submitList(items);
    }

    private void checkForNewExperiences(List<ExperienceItem> resultItems) {
        if (resultItems.isEmpty()) {
            return; // Nothing to do here.
        }
        final MainActivity activity = this.activity;

        int newExpCount = 0;

        final SharedPreferences sharedPref = activity.getSharedPreferences(
                "VISITED_GALLERY_EXPERIENCES_PREFERENCES", Context.MODE_PRIVATE);
        Set<String> visitedExperiences = sharedPref.getStringSet(VISITED_GALLERY_EXP_PREF_KEY, Collections.emptySet()); // NOTE: Do not mutate this object.
        boolean newExpCountPrefChanged = false;
        boolean skipNewExpCheck = false; // For clean installation.

        // An empty stored set is treated as nothing saved yet, so a fresh mutable set is built
        // here and written back below.
        if (visitedExperiences.isEmpty()) {
            visitedExperiences = new HashSet<>();

            if (sharedPref.getBoolean("GALLERY_IS_CLEAN_INSTALL", false)) {
                // Clean install: every current experience counts as visited.
                for (ExperienceItem item : resultItems) {
                    visitedExperiences.add(item.getUrl());
                }
                // With every current URL counted as visited, no item is marked new and the stored
                // count becomes 0.
                skipNewExpCheck = true;
            } else {
                // Otherwise these preset experiences count as visited.
                visitedExperiences.add("https://gallery.example/ExperienceService/content/projects/missile/index.html?expIndex=0#/Home?thing=%7B%7Bthingworx:thing%7D%7D&vumark=2%3A0");
                visitedExperiences.add("https://gallery.example/ExperienceService/content/projects/sealingmachine_v3/index.html?expIndex=0#/Home?thing=%7B%7Bthingworx:thing%7D%7D&vumark=2%3A0");
            }
            newExpCountPrefChanged = true;
        }

        if (!skipNewExpCheck) {
            for (ExperienceItem resultItem : resultItems) {
                final String resultURL = resultItem.getUrl();
                // A URL missing from the set marks the item new; fetched URLs are not added to the
                // set here, so an item stays new until it is opened.
                if (!visitedExperiences.contains(resultURL)) {
                    resultItem.setIsNew(true);
                    newExpCount++;
                }
            }
        }

        // The clean-install flag is removed on every non-empty call, so the visited-all branch can
        // run at most once; the count is overwritten each time, e.g. 3 unseen URLs store 3.
        final SharedPreferences.Editor editor = sharedPref.edit().remove("GALLERY_IS_CLEAN_INSTALL") // Mark as not-clean-install anymore.
                    .putInt(NEW_GALLERY_EXP_COUNT_PREF_KEY, newExpCount);
        if (newExpCountPrefChanged) {
            editor.putStringSet(VISITED_GALLERY_EXP_PREF_KEY, visitedExperiences);
        }
        // commit writes synchronously, so the count that GalleryViewHolder reads later is this
        // one.
        editor.commit();

        activity.onGalleryExperienceUpdate(newExpCount); // Be sure to call it also if no experiences are new.
    }
}
