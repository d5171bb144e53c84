/*
 * Base RecyclerView adapter shared by the gallery and library screens. It inflates a list or grid
 * row layout for ExperienceItem entries, has subclasses create the matching view holder, and hands
 * binding and recycling to that holder. List updates go through ListAdapter, whose diffs run on a
 * small static thread pool shared by every adapter instance; items are matched by id plus URL and
 * compared with equalsItem. Callers also set and query whether the data needs a refresh, and
 * refresh requests go to the owning fragment.
 */
package com.lorlevik.thingbrowser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.fragments.ExperiencesFragment;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.utils.ThumbnailUtils;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ExperiencesRecyclerAdapter<VH extends ExperienceViewHolder>
        extends ListAdapter<ExperienceItem, VH> {

    /**
     * Each display type maps to a view type by its ordinal, so LIST is 0 and GRID is 1;
     * onCreateViewHolder and the holders compare against GRID's value to pick layouts and
     * controls.
     */
    public enum ViewDisplayType {
        LIST,
        GRID;

        int getItemViewType() {
            return ordinal();
        }
    };

    /**
     * Callers set this through setAdapterDataState; only NEED_TO_REFRESH, which is also the
     * starting state, makes shouldRefresh return true.
     */
    public enum AdapterDataState {
        NEED_TO_REFRESH,
        REFRESHING,
        REFRESHED
    }

    private static final ThreadPoolExecutor backgroundDiffExecutor;

    static {
        // At most two threads, with an unbounded queue, so any diff jobs beyond two wait instead
        // of being rejected; because the pool is static, every adapter instance shares it.
        backgroundDiffExecutor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), new NamedThreadFactory("ExperienceRecyclerView-Differ"));
        // Lets even the two core threads exit after one idle second, so the pool holds no threads
        // while no diffs are pending.
        backgroundDiffExecutor.allowCoreThreadTimeOut(true);
    }

    private static final class ExperienceItemDiffer extends DiffUtil.ItemCallback<ExperienceItem> {
        static final ExperienceItemDiffer instance = new ExperienceItemDiffer();

        private ExperienceItemDiffer() {}

        @Override
        public boolean areItemsTheSame(@NonNull ExperienceItem oldItem, @NonNull ExperienceItem newItem) {
            // Two items count as the same row only if both id and URL match; only such pairs then
            // go to areContentsTheSame to decide whether the row is rebound.
            return (oldItem.getId() == newItem.getId()) && Objects.equals(oldItem.getUrl(), newItem.getUrl());
        }
        @Override
        public boolean areContentsTheSame(@NonNull ExperienceItem oldItem,
                                          @NonNull ExperienceItem newItem) {
            return oldItem.equalsItem(newItem);
        }
    }

    final MainActivity activity;
    private final ExperiencesFragment experiencesFragment;
    private final ThumbnailUtils.ThumbnailType thumbnailType;
    private ViewDisplayType viewDisplayType;
    private AdapterDataState adapterDataState = AdapterDataState.NEED_TO_REFRESH;

    public ExperiencesRecyclerAdapter(MainActivity activity, ExperiencesFragment experiencesFragment,
                                      ThumbnailUtils.ThumbnailType thumbnailType,
                                      ViewDisplayType viewDisplayType) {
        // Diffs are computed on a background executor.
        super(new AsyncDifferConfig.Builder<>(ExperienceItemDiffer.instance)
                .setBackgroundThreadExecutor(backgroundDiffExecutor)
                .build()
        );
        this.activity = activity;
        this.experiencesFragment = experiencesFragment;
        this.thumbnailType = thumbnailType;
        this.viewDisplayType = viewDisplayType;
    }

    public boolean isEmpty() {
        // Counts every submitted item, so a gallery adapter that prepends a built-in entry is not
        // empty even when no fetched items are present.
        return getItemCount() < 1;
    }

    public ThumbnailUtils.ThumbnailType getThumbnailType() {
        return thumbnailType;
    }

    public ViewDisplayType getViewDisplayType() {
        return viewDisplayType;
    }
    public void setViewDisplayType(ViewDisplayType viewDisplayType) {
        // Only changes what later getItemViewType calls return; it posts no change notification
        // itself.
        this.viewDisplayType = viewDisplayType;
    }

    public boolean shouldRefresh() {
        return adapterDataState == AdapterDataState.NEED_TO_REFRESH;
    }

    public void setAdapterDataState(AdapterDataState adapterDataState) {
        this.adapterDataState = adapterDataState;
    }

    void doRefresh() {
        experiencesFragment.doRefresh();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets the same view type, taken from the current display mode, so all rows
        // are list rows or all are grid rows.
        return getViewDisplayType().getItemViewType();
    }

    @Override
    @NonNull
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Any view type other than GRID's ordinal (1) falls back to the list layout.
        final View view = inflater.inflate(
                (viewType == ViewDisplayType.GRID.getItemViewType()) ?
                        R.layout.experience_grid_item : R.layout.experience_list_item,
                parent, false
        );

        // Runs on each newly inflated row before the subclass wraps it in a holder.
        ensureNoRealWearVoiceCommandForTopView(view);

        return newExperienceViewHolder(view, viewType);
    }

    private void ensureNoRealWearVoiceCommandForTopView(View view) {
        // On every other device type the views are left untouched.
        if (!TGXUtils.isOnRealWearDevice()) {
            return;
        }

        /* On RealWear, the top view gets "hf_no_number" so it shows no voice command index,
        and its direct children get "hf_yes_number" so they do. */

        view.setContentDescription("hf_no_number");

        // Only direct children are tagged; deeper descendants keep their descriptions as they are.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            final int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View childView = viewGroup.getChildAt(i);
                final String currentContentDescrip =
                        Objects.toString(childView.getContentDescription(), null);
                String newContentDescrip;
                // A null or empty description is replaced outright by the tag.
                if ((currentContentDescrip == null) || currentContentDescrip.isEmpty()) {
                    newContentDescrip = "hf_yes_number";
                } else if (currentContentDescrip.startsWith("hf_yes_number") ||
                           currentContentDescrip.startsWith("hf_no_number")) {
                    // Already set, or set elsewhere
                    continue;
                } else {
                    // For example, a child described as "Open" becomes "hf_yes_number|Open", so
                    // its old text stays after the separator.
                    newContentDescrip = "hf_yes_number" + "|" + currentContentDescrip;
                }
                childView.setContentDescription(newContentDescrip);
            }
        }
    }

    /**
     * Subclasses return their own holder type; viewType is passed on so the holder can adapt its
     * controls to list or grid.
     */
    protected abstract VH newExperienceViewHolder(View view, int viewType);

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
            holder.bind(getItem(position));
    }

    @Override
    public void onViewRecycled(@NonNull VH holder) { // Called when an item view is recycled.
        super.onViewRecycled(holder);
        // Runs after the base implementation so the holder can clear its own per-item state.
        holder.onRecycle();
    }

    public void onIdentityResponseError() {} // overridden in GalleryRecyclerAdapter.

    public void cancelThumbnailLoading() {
        // Calls a static method that takes no adapter or holder, so it is not limited to this
        // adapter's rows.
        ExperienceViewHolder.cancelThumbnailLoading();
    }
}
