/*
 * TextView that limits its lines to what fits its height and reports when text is cut off. A
 * pre-draw listener, registered only while the view is attached, finds the line that reaches the
 * bottom edge and, while max lines is unlimited, caps max lines to the visible count and sets the
 * text again. onDraw then checks the last line for an ellipsis and runs the runnable given through
 * setDescriptionTextRunnable. setRawText restores unlimited max lines so the next pass measures
 * the new text.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

public class SxslTextView extends androidx.appcompat.widget.AppCompatTextView {

    private Runnable descriptionTextRunnable;

    private final ViewTreeObserver.OnPreDrawListener preDrawListener;

    public SxslTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        preDrawListener = () -> {
            Layout layout = getLayout();
            if (layout == null) {
                return true;
            }

            int viewHeight = getHeight();
            int lastVisibleLineIndex = layout.getLineForVertical(viewHeight);
            int bottomOfLastVisibleLine = layout.getLineBottom(lastVisibleLineIndex);

            // Text that ends above the bottom edge fits entirely and leaves max lines unchanged.
            if (bottomOfLastVisibleLine >= viewHeight) {
                int numberOfVisibleLines = lastVisibleLineIndex + (bottomOfLastVisibleLine == viewHeight ? 1 : 0);

                // The cap is applied only while max lines is unlimited, so it runs once after each
                // setRawText and not on every redraw.
                if (getMaxLines() == Integer.MAX_VALUE) {
                    reDrawTextWithMaxLimit(numberOfVisibleLines);
                }
            }
            return true;
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDetachedFromWindow();
    }

    private void reDrawTextWithMaxLimit(int maxLimit) {
        setMaxLines(maxLimit);
        // we should re-set the text after changing max lines in order to re-calculate metrics
        CharSequence text = getText();
        setText(text);
    }

    private boolean isTextTruncated() {
        Layout layout = getLayout();
        if (layout == null) {
            return false;
        }

        // Only the last laid-out line is checked for ellipsized characters.
        int ellipsisCount = layout.getEllipsisCount(getLineCount() - 1);

        return ellipsisCount > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isTextTruncated()) {
            // The runnable must be set before truncated text is first drawn, and it runs on every
            // draw while the text stays truncated.
            descriptionTextRunnable.run();
        }
    }

    public void setDescriptionTextRunnable(Runnable descriptionTextRunnable) {
        this.descriptionTextRunnable = descriptionTextRunnable;
    }

    public void setRawText(CharSequence text) {
        // reset the max lines before setting the text
        setMaxLines(Integer.MAX_VALUE);
        setText(text);
    }
}
