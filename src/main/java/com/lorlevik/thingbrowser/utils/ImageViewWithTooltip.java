/*
 * Each constructor builds the view through the superclass and then passes it to TooltipHelper,
 * covering creation in code and inflation from layout XML.
 */
package com.lorlevik.thingbrowser.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView which gets tooltip listeners from
 *    {@link TooltipHelper} where appropriate.
 */
public class ImageViewWithTooltip extends AppCompatImageView {

    public ImageViewWithTooltip(Context context) {
        super(context);
        TooltipHelper.addTooltipListenersIfAppropriate(this);
    }

    public ImageViewWithTooltip(Context context, AttributeSet attrs) {
        super(context, attrs);
        TooltipHelper.addTooltipListenersIfAppropriate(this);
    }

    /**
     * Used when a default style attribute is given; like the others it calls super directly, so
     * the helper call is repeated here.
     */
    public ImageViewWithTooltip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TooltipHelper.addTooltipListenersIfAppropriate(this);
    }
}
