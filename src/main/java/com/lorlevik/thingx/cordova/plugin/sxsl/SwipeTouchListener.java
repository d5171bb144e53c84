/*
 * Turns fling gestures into one of four swipe directions passed to a callback; a GestureDetector
 * calls it.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java9.util.function.Consumer;

class SwipeTouchListener extends GestureDetector.SimpleOnGestureListener {

    enum SwipeDirection {LEFT, RIGHT, UP, DOWN}

    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private Consumer<SwipeDirection> swipeCallback;

    public SwipeTouchListener(Consumer<SwipeDirection> swipeCallback) {
        this.swipeCallback = swipeCallback;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // The larger axis decides. A fling 150 px right and 40 px down at 800 px/s
            // horizontally passes both 100 thresholds and reports RIGHT with result true. Only
            // horizontal swipes set result; a positive diffY reports UP and a negative one DOWN.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipe(SwipeDirection.RIGHT);
                    } else {
                        onSwipe(SwipeDirection.LEFT);
                    }
                    result = true;
                }
            } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffY > 0) {
                    onSwipe(SwipeDirection.UP);
                } else {
                    onSwipe(SwipeDirection.DOWN);
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    private void onSwipe(SwipeDirection swipeDirection) {
        swipeCallback.accept(swipeDirection);
    }

    @Override
    public boolean onDown(MotionEvent e) {

        return true;

    }

}
