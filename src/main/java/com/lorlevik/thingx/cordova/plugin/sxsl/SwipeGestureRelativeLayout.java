package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java9.util.function.Consumer;

public class SwipeGestureRelativeLayout extends RelativeLayout {

    GestureDetector gestureDetector;

    public SwipeGestureRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initGesture(final Context context, final Consumer<SwipeTouchListener.SwipeDirection> swipeCallback) {
        // Until this is called, every event goes straight to the children.
        gestureDetector = new GestureDetector(context, new SwipeTouchListener(swipeCallback));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // super.dispatchTouchEvent(ev) will feed the current event to the target view
        // and it's child and let us know if it was handled.

        // gestureDetector will return true if this event was handled as a gesture (i.e. Fling)

        boolean handled = gestureDetector != null ? gestureDetector.onTouchEvent(event) : false;

        // Only allow super to handle the event if it's not:

        //	1. Already handled

        //	2. An ACTION_DOWN event.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN && handled){
            // A fling is reported on the up event, so returning here keeps that up from the
            // children, and a swipe is not also taken as a tap.
            return true;
        }

        return super.dispatchTouchEvent(event);
    }
}
