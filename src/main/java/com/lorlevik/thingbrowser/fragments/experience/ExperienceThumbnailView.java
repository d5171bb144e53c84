/*
 * Keeps the image view at a 16:9 aspect ratio by deriving its measured height from its measured
 * width. It also holds a process-wide cached maximum thumbnail size, computed from the display
 * size and the grid dimension resources. computeMaximumThumbnailSize must run once with an
 * activity before getMaximumThumbnailSize returns a real size; until then a -1 by -1 size is
 * returned and a warning is logged.
 */
package com.lorlevik.thingbrowser.fragments.experience;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

public class ExperienceThumbnailView extends AppCompatImageView {
    private static final TGXLogger log = new TGXLogger(ExperienceThumbnailView.class);

    private static final int DIMENSION_RATIO_WIDTH = 16;
    private static final int DIMENSION_RATIO_HEIGHT = 9;

    private static Size maximumThumbnailSize;

    public ExperienceThumbnailView(Context context) {
        super(context);
    }

    public ExperienceThumbnailView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ExperienceThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the measured width and replaces the height: a width of 320 gives 320 * 9 / 16 =
        // 180.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() * DIMENSION_RATIO_HEIGHT / DIMENSION_RATIO_WIDTH);
    }

    public static void computeMaximumThumbnailSize(Activity activity) {
        // Computed only once per process; later calls return here, so the first activity's display
        // metrics stay in effect.
        if (maximumThumbnailSize != null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Get the largest thumbnail dimension in screen pixels from the maximal device display dimension.
        int screenDimensionPixels = Math.max(metrics.widthPixels, metrics.heightPixels);

        Resources resources = activity.getResources();
        // Estimates how many grid columns fit along the longest screen side, never fewer than one.
        // Example: 1920 pixels with column width 300 and spacing 20 gives 1920 / 320 = 6 columns,
        // so width 1920 / 6 = 320 and height 1 + 320 * 9 / 16 = 181.
        int gridSpanSize = Math.max(1, screenDimensionPixels / (
                resources.getDimensionPixelSize(R.dimen.experience_grid_column_width) +resources.getDimensionPixelSize(R.dimen.experience_grid_spacing)));
        int gridWidth = screenDimensionPixels / gridSpanSize;
        int gridHeight = 1 + gridWidth * DIMENSION_RATIO_HEIGHT / DIMENSION_RATIO_WIDTH;

        maximumThumbnailSize = new Size(gridWidth, gridHeight);

        log.log(Log.DEBUG, "Maximum thumbnail size: %s", maximumThumbnailSize);
    }

    @NonNull
    public static Size getMaximumThumbnailSize() {
        Size size = maximumThumbnailSize;
        if (size == null) {
            size = new Size(-1, -1);

            log.log(Log.WARN, "Maximum thumbnail size unknown, using %s -- someone should "
                    + "have called computeMaximumThumbnailSize(Activity) by now!",
                    size);
        }

        return size;
    }
}
