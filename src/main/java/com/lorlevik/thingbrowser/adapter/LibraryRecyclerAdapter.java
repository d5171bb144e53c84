/*
 * Library adapter that fixes the thumbnail type to Library and builds LibraryViewHolder rows;
 * list, layout and binding behaviour come from ExperiencesRecyclerAdapter.
 */
package com.lorlevik.thingbrowser.adapter;

import android.view.View;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.fragments.LibraryFragment;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;

public final class LibraryRecyclerAdapter extends ExperiencesRecyclerAdapter<LibraryViewHolder> {

    public LibraryRecyclerAdapter(MainActivity activity, LibraryFragment libraryFragment,
                                  ViewDisplayType viewDisplayType) {
        super(activity, libraryFragment, ThumbnailUtils.ThumbnailType.Library, viewDisplayType);
    }

    @Override
    protected LibraryViewHolder newExperienceViewHolder(View view, int viewType) {
        // Unlike the gallery holder, it gets no adapter reference.
        return new LibraryViewHolder(activity, view, viewType);
    }

}
