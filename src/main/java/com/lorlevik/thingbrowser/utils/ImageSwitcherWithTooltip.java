/*
 * Both constructors the framework ImageSwitcher offers are mirrored, and each passes the finished
 * view to TooltipHelper after super returns.
 */
package com.lorlevik.thingbrowser.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageSwitcher;

/**
 * An ImageSwitcher which gets tooltip listeners from
 *    {@link TooltipHelper} where appropriate.
 */
public class ImageSwitcherWithTooltip extends ImageSwitcher {

    public ImageSwitcherWithTooltip(Context context) {
        super(context);
        TooltipHelper.addTooltipListenersIfAppropriate(this);
    }

    public ImageSwitcherWithTooltip(Context context, AttributeSet attrs) {
        super(context, attrs);
        TooltipHelper.addTooltipListenersIfAppropriate(this);
    }
}
