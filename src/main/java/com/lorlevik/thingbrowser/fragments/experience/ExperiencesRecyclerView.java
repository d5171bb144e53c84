/*
 * Swaps the RecyclerView between a linear list and a grid layout manager, adding the two grid
 * divider decorations only while the grid is active. The grid's column count is recomputed on
 * every measure pass from the android:columnWidth attribute plus the grid spacing resource;
 * without that attribute the grid stays at one column. All constructors share init, which leaves
 * the list layout active.
 */
package com.lorlevik.thingbrowser.fragments.experience;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.thingbrowser.R;

/**
 * Experiences component that handles togglable list vs grid view.
 */
public class ExperiencesRecyclerView extends RecyclerView {
    private GridLayoutManager gridLayout;
    private LinearLayoutManager listLayout;
    /**
     * One horizontal and one vertical divider sharing the grid_spacer drawable; they are added
     * when switching to grid and removed when switching back.
     */
    private DividerItemDecoration[] gridDecorations;
    /**
     * -1 means no columnWidth attribute was given, which turns off span recalculation in
     * onMeasure.
     */
    private int columnWidth = -1;
    private int columnSpacing;

    public ExperiencesRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public ExperiencesRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public ExperiencesRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context, attributeSet);
    }

    /**
     * Returns whether the grid layout is currently active.
     *
     * @return true if grid is active, false otherwise
     */
    public boolean isGridLayoutActive() {
        return getLayoutManager() == gridLayout;
    }

    /**
     * Sets the experiences recycler view layout and decorative elements appropriately.
     *
     * @param gridLayoutActive if true, activate grid layout, otherwise activate list
     */
    public void setGridLayoutActive(boolean gridLayoutActive) {
        LayoutManager newManager = gridLayoutActive ? gridLayout : listLayout;
        // Returns early when the requested manager is already active, which keeps the decorations
        // from being added twice.
        if (newManager == this.getLayoutManager()) {
            return;
        }

        if (gridLayoutActive) {
            for (ItemDecoration spacer : gridDecorations) {
                addItemDecoration(spacer);
            }
        } else {
            for (ItemDecoration spacer : gridDecorations) {
                removeItemDecoration(spacer);
            }
        }

        setLayoutManager(newManager);
    }

    private void init(Context context, AttributeSet attributeSet) {
        // Set up attributes.
        if (attributeSet != null) {
            final int[] attrArray = {
                    android.R.attr.columnWidth,
            };
            TypedArray attributes = context.obtainStyledAttributes(attributeSet, attrArray);
            // Reads the standard columnWidth attribute in pixels, or -1 when it is absent.
            columnWidth = attributes.getDimensionPixelSize(0, -1);
            attributes.recycle();
        }
        columnSpacing = context.getResources().getDimensionPixelSize(R.dimen.experience_grid_spacing);
        // Set up layouts.
        listLayout = new LinearLayoutManager(context);
        // The list layout is the initial manager, so isGridLayoutActive is false until
        // setGridLayoutActive(true) is called.
        setLayoutManager(listLayout);
        // Starts with one column; onMeasure replaces the span count once a width is known.
        gridLayout = new GridLayoutManager(context, 1 /* column count */);

        // Set up lovely spacing for the grid view.
        gridDecorations = new DividerItemDecoration[]{
                new DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL),
                new DividerItemDecoration(context, DividerItemDecoration.VERTICAL),
        };

        Drawable spacer = context.getDrawable(R.drawable.grid_spacer);
        for (DividerItemDecoration decoration : gridDecorations) {
            decoration.setDrawable(spacer);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        if (columnWidth <= 0) {
            return;
        }

        // Example: a measured width of 1080 with column width 300 and spacing 20 gives 1080 / 320
        // = 3 columns; any width narrower than one column still gives 1.
        int spanCount = Math.max(1, getMeasuredWidth() / (columnWidth + columnSpacing));
        gridLayout.setSpanCount(spanCount);
    }
}
