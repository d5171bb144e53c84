/*
 * Shows a text tooltip for a view: on API 26 and later it relies on the platform tooltip, filled
 * from the content description when no tooltip text is set; on older versions it attaches a
 * long-click listener that opens a PopupWindow and a touch listener that closes it. The open popup
 * is stored in the view's R.id.tooltip_popup_window tag, which is how a later show or touch-up
 * finds and dismisses it.
 */
package com.lorlevik.thingbrowser.utils;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

public class TooltipHelper {
    private static final TGXLogger log = new TGXLogger(TooltipHelper.class);

    /**
     * Call once per view; on older versions it replaces any long-click and touch listeners the
     * view already has.
     */
    public static void addTooltipListenersIfAppropriate(@NonNull final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final CharSequence tooltipText = view.getTooltipText();
            if (tooltipText == null || tooltipText.length() == 0) {
                // Set tooltip text to the content description.
                log.log(Log.DEBUG, "Missing tooltip text; will try to use content description (%s)", view);
                final CharSequence contentDescription = view.getContentDescription();
                if (contentDescription != null && contentDescription.length() > 0) {
                    view.setTooltipText(contentDescription);
                } else {
                    log.log(Log.DEBUG, "Missing content description (%s)", view);
                }
            }
        } else {
            // The method reference returns true only when a popup was shown, so a long click on a
            // view without a content description is not consumed.
            view.setOnLongClickListener(TooltipHelper::showTooltip);
            view.setOnTouchListener(TooltipHelper::dismissTooltipOnTouchUp);
        }
    }

    public static boolean showTooltip(@NonNull final View view) {
        final boolean success = showTooltip(view, view.getContentDescription());
        if (!success) {
            log.log(Log.DEBUG, "Missing content description (%s)", view);
        }
        return success;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean showFullTextAsTooltip(@NonNull final View view) {
        if (view instanceof TextView) {
            return showTooltip(view, ((TextView) view).getText());
        }
        return false;
    }

    /**
     * Any popup already stored on the view is dismissed first, so repeated long clicks do not
     * stack popups; null or empty text returns false without showing anything.
     */
    public static boolean showTooltip(@NonNull final View view, @Nullable final CharSequence text) {
        dismissTooltip(view);
        if (text == null || text.length() < 1) {
            return false;
        }
        final LayoutInflater layoutInflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View tooltipView = layoutInflater.inflate(R.layout.tooltip_like_layout, null);
        final TextView messageTextView = tooltipView.findViewById(R.id.message);
        messageTextView.setText(text);
        // The popup is created at 1x1 and then switched to WRAP_CONTENT so it sizes itself to the
        // inflated text.
        final PopupWindow popupWindow = new PopupWindow(tooltipView, 1, 1);
        popupWindow.setWindowLayoutMode(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final int[] placement = computeTooltipPlacement(view);
        final int gravity = placement[0];
        final int x = placement[1];
        final int y = placement[2];
        popupWindow.showAtLocation(view, gravity, x, y);
        // Stores the popup on the view so dismissTooltip can find it later.
        view.setTag(R.id.tooltip_popup_window, popupWindow);
        return true;
    }

    /**
     * Returns {gravity, x, y} for showAtLocation. Example: a left-to-right view at (100, 200),
     * 80x40 on a 1080-pixel-wide screen gives center x 140, turned into 940 measured from the
     * right edge for END gravity; with a visible frame 1800 high and top 60, midy 220 < 1800, so
     * gravity is TOP|END and y = 200 + 40 - 60 = 180, just below the view.
     */
    @NonNull
    public static int[] computeTooltipPlacement(@NonNull final View view) {
        final int[] viewScreenPos = new int[2];
        final Rect displayBounds = new Rect();
        view.getLocationOnScreen(viewScreenPos);
        view.getWindowVisibleDisplayFrame(displayBounds);
        final int width = view.getWidth();
        final int height = view.getHeight();
        final int midy = viewScreenPos[1] + height / 2;
        int x = viewScreenPos[0] + width / 2;
        // In left-to-right layout, END gravity measures x from the right screen edge, so x is
        // converted to a distance from the right.
        final int isRtl = ViewCompat.getLayoutDirection(view);
        if (isRtl == ViewCompat.LAYOUT_DIRECTION_LTR) {
            final int screenWidth = view.getContext().getResources().getDisplayMetrics().widthPixels;
            x = screenWidth - x;
        }
        final int gravity;
        final int y;
        if (midy < displayBounds.height()) {
            gravity = Gravity.TOP | Gravity.END;
            y = viewScreenPos[1] + height - displayBounds.top;
        } else {
            // Otherwise the popup is centered horizontally and raised by the view's height from
            // the bottom, ignoring the view's x position.
            gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            x = 0;
            y = height;
        }
        final int[] position = new int[3];
        position[0] = gravity;
        position[1] = x;
        position[2] = y;
        return position;
    }

    public static boolean dismissTooltipOnTouchUp(@NonNull final View view, @NonNull MotionEvent motionEvent) {
        final int action = motionEvent.getAction();
        // Any other action returns false, so the touch keeps its normal handling; only up and
        // cancel can close the popup.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return false;
        }

        return dismissTooltip(view);
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean dismissTooltip(@NonNull final View view) {
        final Object popup = view.getTag(R.id.tooltip_popup_window);
        if (popup instanceof PopupWindow) {
            // Leave the popup visible briefly before dismissing it
            final PopupWindow popupWindow = (PopupWindow) popup;
            // The popup stays visible for 1000 ms after release before dismiss runs on the root
            // view.
            view.getRootView().postDelayed(popupWindow::dismiss, 1000);
            // The tag is cleared right away, so a second call before the delay ends finds nothing
            // and returns false.
            view.setTag(R.id.tooltip_popup_window, null);
            return true;
        }
        return false;
    }
}
