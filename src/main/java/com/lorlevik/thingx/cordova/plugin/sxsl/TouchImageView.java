package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that shows the whole image centred in the view (zoom 1) and lets the user zoom in
 * up to {@link #MAX_ZOOM_LEVEL} with a pinch and pan the zoomed image by dragging. Panning stops
 * at the image edges; an image side smaller than the view stays centred.
 */
public class TouchImageView extends AppCompatImageView {

    public static final float MIN_ZOOM_LEVEL = 1f;
    public static final float MAX_ZOOM_LEVEL = 5f;

    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleGestureDetector;
    private final GestureDetector gestureDetector;

    private float currentZoom = MIN_ZOOM_LEVEL;

    /**
     * The image point, in drawable pixels, shown at the centre of the view. NaN until a drawable
     * has been laid out, meaning the image centre.
     */
    private float centerX = Float.NaN;
    private float centerY = Float.NaN;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(currentZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                TouchImageView.this.onScroll(Math.round(distanceX), Math.round(distanceY));
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public float getMinZoom() {
        return MIN_ZOOM_LEVEL;
    }

    /**
     * Zooms around the view centre; the zoom is clamped to [{@link #MIN_ZOOM_LEVEL},
     * {@link #MAX_ZOOM_LEVEL}].
     */
    public void setZoom(float zoom) {
        currentZoom = clampZoom(zoom);
        updateImageMatrix();
    }

    /**
     * Back to zoom 1 with the whole image centred.
     */
    public void resetZoom() {
        currentZoom = MIN_ZOOM_LEVEL;
        centerX = Float.NaN;
        centerY = Float.NaN;
        updateImageMatrix();
    }

    /**
     * Pans the zoomed image like {@link android.view.View#scrollBy(int, int)}: positive values
     * move the visible part right and down over the image.
     *
     * @param dx horizontal distance in view pixels
     * @param dy vertical distance in view pixels
     */
    public void onScroll(int dx, int dy) {
        float scale = getScale();
        if (scale <= 0 || Float.isNaN(centerX)) {
            return;
        }
        centerX += dx / scale;
        centerY += dy / scale;
        updateImageMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetZoomIfCreated();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoomIfCreated();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    /**
     * The super constructor sets the drawable before this view's fields exist.
     */
    private void resetZoomIfCreated() {
        if (imageMatrix != null) {
            resetZoom();
        }
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, zoom));
    }

    /**
     * Zooms so that the image point under the focus stays under it.
     */
    private void zoomAround(float zoom, float focusX, float focusY) {
        float oldScale = getScale();
        if (oldScale <= 0 || Float.isNaN(centerX)) {
            return;
        }
        float offsetX = focusX - getViewWidth() / 2f;
        float offsetY = focusY - getViewHeight() / 2f;
        float focusImageX = centerX + offsetX / oldScale;
        float focusImageY = centerY + offsetY / oldScale;
        currentZoom = clampZoom(zoom);
        float newScale = getScale();
        centerX = focusImageX - offsetX / newScale;
        centerY = focusImageY - offsetY / newScale;
        updateImageMatrix();
    }

    private int getViewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getViewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Drawable pixels to view pixels at the current zoom; 0 if there is nothing to show.
     */
    private float getScale() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getViewWidth() <= 0 || getViewHeight() <= 0) {
            return 0;
        }
        float fitScale = Math.min(getViewWidth() / (float) drawable.getIntrinsicWidth(),
                getViewHeight() / (float) drawable.getIntrinsicHeight());
        return fitScale * currentZoom;
    }

    private void updateImageMatrix() {
        float scale = getScale();
        if (scale <= 0) {
            return;
        }
        Drawable drawable = getDrawable();
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        if (Float.isNaN(centerX)) {
            centerX = imageWidth / 2f;
            centerY = imageHeight / 2f;
        }
        centerX = clampCenter(centerX, imageWidth, getViewWidth(), scale);
        centerY = clampCenter(centerY, imageHeight, getViewHeight(), scale);
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(getViewWidth() / 2f - centerX * scale, getViewHeight() / 2f - centerY * scale);
        setImageMatrix(imageMatrix);
    }

    /**
     * Keeps the view covered along one axis, or the image centred if it is smaller than the view.
     */
    private static float clampCenter(float center, float imageExtent, float viewExtent, float scale) {
        float halfVisible = viewExtent / (2f * scale);
        if (halfVisible * 2f >= imageExtent) {
            return imageExtent / 2f;
        }
        return Math.max(halfVisible, Math.min(imageExtent - halfVisible, center));
    }
}
