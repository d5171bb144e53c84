/*
 * Each constructor lets the superclass build the button, then hands it to TooltipHelper, so the
 * listeners are attached whether the view is created in code or inflated from layout XML.
 */
package com.lorlevik.thingbrowser.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button which gets tooltip listeners from
 *    {@link TooltipHelper} where appropriate.
 */
public class ImageButtonWithTooltip extends AppCompatImageButton {

    public ImageButtonWithTooltip(Context context) {
        super(context);
        TooltipHelper.addTooltipListenersIfAppropriate(this);
    }

    public ImageButtonWithTooltip(Context context, AttributeSet attrs) {
        super(context, attrs);
        TooltipHelper.addTooltipListenersIfAppropriate(this);
    }

    /**
     * Each constructor calls super directly instead of chaining, so the TooltipHelper call is
     * repeated in all three.
     */
    public ImageButtonWithTooltip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TooltipHelper.addTooltipListenersIfAppropriate(this);
    }
}
