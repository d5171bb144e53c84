/*
 * Turns touch events on a web view into translate, rotate and scale deltas, sends them through the
 * plugin engine's native interface for the nodes each gesture is enabled on, and shifts the web
 * view up when the visible area shrinks below where the user last touched. The touch handlers, the
 * enable map and the allow flag share one lock. A gesture is forwarded only while allowNextGesture
 * is set through setAllowNextGesture, and lifting a finger or ending a scale clears it, so each
 * new gesture must be re-armed. A scale that passes its threshold blocks drag and rotate handling
 * until it ends. Layout changes arrive through onGlobalLayout, which compares the visible display
 * height with the previous one.
 */
package com.lorlevik.thingx.cordova.plugin.gesture;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXPluginEngine;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class GestureListener implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    private final static TGXLogger log = new TGXLogger(GestureListener.class);

    private static final int INVALID_POINTER_ID = -1;
    /**
     * Minimum change in finger span, in pixels, before a scale is recognized; a span going from
     * 300 to 340 (40) is ignored, while 300 to 360 (60) starts scaling.
     */
    private static final int SCALE_GESTURE_THRESHOLD = 50;

    /**
     * Guards the enable map, the allow flag and pointer tracking between touch handling and calls
     * made from outside.
     */
    private final Object sync = new Object();
    private final View webView;
    private final TGXPluginEngine engine;
    private final LinearLayout.LayoutParams webViewLayoutParams;
    private final ScaleGestureDetector scaleDetector;
    /**
     * For each gesture, the node names it applies to; a gesture with no nodes has no entry, and
     * the handlers test for that with null.
     */
    private final EnumMap<GestureAction, String[]> nodesWithEnabledGestures;

    // The last steady x/y coordinates of our active pointer (finger):
    private int activePointerId = INVALID_POINTER_ID;
    private float lastTouchX;
    private float lastTouchY;

    // Prevent simultaneous / tangled scale and drag gestures on same finger pair:
    private boolean scaleGestureRecognized;

    // Prevent tangled multiple gestures:
    private boolean allowNextGesture;

    public GestureListener(final TGXCordovaPluginActivity activity, final View webView) {
        engine = activity.pluginEngine;
        this.webView = webView;
        nodesWithEnabledGestures = new EnumMap<>(GestureAction.class);
        webViewLayoutParams = (LinearLayout.LayoutParams) webView.getLayoutParams();
        scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureListener());
    }

    /**
     * Unknown gesture names are ignored. The array is rebuilt through a set rather than changed in
     * place, so duplicates collapse and order is not kept; enabling "a" and then "b" for
     * enableScale gives {a, b} in any order, and disabling both removes the enableScale entry.
     */
    public void setGestureEnabled(final String nodeName, final String gestureName, final boolean enabled) {
        final GestureAction gestureAction = GestureAction.getGestureAction(gestureName);
        if (gestureAction == null) {
            return;
        }

        synchronized (sync) {
            final String[] enabledNodes = nodesWithEnabledGestures.get(gestureAction);
            final String[] updatedEnabledNodes;
            if (enabledNodes == null) {
                // Disabling a node for a gesture that has no nodes changes nothing.
                if (!enabled) {
                    return;
                }
                updatedEnabledNodes = new String[] { nodeName };
            } else {
                final Collection<String> workingSet = new HashSet<>(Arrays.asList(enabledNodes));
                if (enabled) {
                    workingSet.add(nodeName);
                } else {
                    workingSet.remove(nodeName);
                }
                updatedEnabledNodes = workingSet.toArray(new String[workingSet.size()]);
            }

            // An empty result removes the key, so the handlers' null checks still mean "no nodes".
            if (updatedEnabledNodes.length > 0) {
                nodesWithEnabledGestures.put(gestureAction, updatedEnabledNodes);
            } else {
                nodesWithEnabledGestures.remove(gestureAction);
            }
        }
    }

    public void setAllowNextGesture(final boolean enabled) {
        synchronized (sync) {
            allowNextGesture = enabled;
        }
    }

    public void resetGestures() {
        synchronized (sync) {
            nodesWithEnabledGestures.clear();
        }
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        synchronized (sync) {
            // The scale detector sees every event first so it can set scaleGestureRecognized
            // before the drag logic below checks it.
            scaleDetector.onTouchEvent(event);

            // While a scale is under way, drag and rotate handling is skipped and the stored
            // position is not updated.
            if (scaleGestureRecognized) {
                return false;
            }

            int pointerIndex;
            float x, y;
            final int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    pointerIndex = event.getActionIndex();
                    x = event.getX(pointerIndex);
                    y = event.getY(pointerIndex);

                    // Remember where we started (for translate delta calculation)
                    lastTouchX = x;
                    lastTouchY = y;
                    // At ACTION_DOWN there is a single pointer, so index 0 is the finger that just
                    // went down.
                    activePointerId = event.getPointerId(0);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Tracking is by pointer id because indexes shift as fingers go down and up;
                    // -1 means the tracked finger is not in this event.
                    pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex == -1) {
                        log.w("Invalid pointer index! ACTION_MOVE event will be ignored");
                        break;
                    }
                    x = event.getX(pointerIndex);
                    y = event.getY(pointerIndex);

                    // Three or more fingers trigger nothing, but the last position is still
                    // updated below.
                    switch(event.getPointerCount()) {
                        case 1:
                            oneFingerPanRecognized(lastTouchX, lastTouchY, x, y);
                            break;
                        case 2:
                            // Rotation uses only the tracked finger's horizontal movement; x going
                            // from 100 to 112 sends a delta of 12.
                            twoFingerGestureRecognized(event, x - lastTouchX);
                            break;
                    }

                    // Remember this touch position for the next move event (for translate delta calculation)
                    lastTouchX = x;
                    lastTouchY = y;
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = INVALID_POINTER_ID;
                    // Lifting the last finger disarms gestures until setAllowNextGesture is called
                    // again.
                    allowNextGesture = false;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    allowNextGesture = false;
                    pointerIndex = event.getActionIndex();
                    final int pointerId = event.getPointerId(pointerIndex);

                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        lastTouchX = event.getX(newPointerIndex);
                        lastTouchY = event.getY(newPointerIndex);
                        activePointerId = event.getPointerId(newPointerIndex);
                    }
                    break;
                }
            }
        }
        // Every path returns false, so the web view still receives the event.
        return false;
    }

    private void oneFingerPanRecognized(final float startX, final float startY, final float endX, final float endY) {
        if (!allowNextGesture) {
            return;
        }

        final String[] enabledNodes = nodesWithEnabledGestures.get(GestureAction.enableTranslate);
        if (enabledNodes == null) {
            return;
        }

        // A move with no change on either axis sends nothing.
        if (startX != endX || startY != endY) {
            // pass delta start-to-end x/y across bridge:
            engine.getNativeInterface().applyTranslateGestureDelta(enabledNodes, startX, startY, endX, endY);
        }
    }

    private void twoFingerGestureRecognized(final MotionEvent event, final float diffX) {
        if (!allowNextGesture) {
            return;
        }

        if (isRotateGesture(event)) {
            final String[] enabledNodes = nodesWithEnabledGestures.get(GestureAction.enableRotate);
            if (enabledNodes == null) {
                return;
            }

            if (diffX != 0) {
                // pass x delta across bridge:
                engine.getNativeInterface().applyRotateGestureDelta(enabledNodes, diffX);
            }
        }
        // else: two_finger_pan is a no-op
    }

    /**
     * Compares each of the first two pointers' current x with its oldest stored x in this event:
     * rotate when both moved right or both moved left. With 200→210 and 400→405 it is a rotate;
     * with 200→190 and 400→410 (fingers spreading) it is not. With no history both previous values
     * stay Float.MAX_VALUE, so any finite positions count as both moving left.
     */
    private static boolean isRotateGesture(final MotionEvent event) {
        // both fingers moving in the same horizontal direction
        final float x0 =  event.getX(0);
        final float x1 =  event.getX(1);

        float prevX0 = Float.MAX_VALUE;
        float prevX1 = Float.MAX_VALUE;

        final int historySize = event.getHistorySize();
        if (historySize > 0) {
            prevX0 = event.getHistoricalX(0, 0);
            prevX1 = event.getHistoricalX(1, 0);
        }

        return (x0 > prevX0 && x1 > prevX1) || (x0 < prevX0 && x1 < prevX1);
    }

    @Override
    public void onGlobalLayout() {
        possiblyResizeChildOfContent();
    }

    /**
     * Runs only when the visible height changes. If the hidden part is more than a quarter of the
     * root height and the last touch was below the middle of the visible area, the view shifts up
     * by d, the touch's distance below that middle, capped at the hidden height. With a root of
     * 2000 and a visible height of 1200, the hidden part is 800, which is more than 500; a touch
     * at y 900 gives 900 - 600 = 300, so the margins are -300 top and 300 bottom.
     */
    private void possiblyResizeChildOfContent() {
        final int usableHeightNow = computeUsableHeight();
        if (usableHeightNow == usableHeightPrevious) {
            // Nothing to do here
            return;
        }

        final int rootViewHeight = webView.getRootView().getHeight();
        final int heightDifference = rootViewHeight - usableHeightNow;
        if (heightDifference > (rootViewHeight / 4) && lastTouchY > usableHeightNow / 2) {
            // Height of keyboard is greater that 1/4 of the root view, AND the last touch was lower than the vertical halfway point.
            int remainingDifference = (int)lastTouchY - (usableHeightNow / 2);
            if (remainingDifference > heightDifference) {
                remainingDifference = heightDifference;
            }
            webViewLayoutParams.setMargins(0, -remainingDifference, 0, remainingDifference);
        } else {
            // Keyboard hidden, or last touch in the upper half: no offset
            webViewLayoutParams.setMargins(0, 0, 0, 0);
        }
        // Changed margins take effect only after a new layout pass.
        webView.requestLayout();
        // Storing the height makes repeated layout passes at the same height return early.
        usableHeightPrevious = usableHeightNow;
    }

    private int computeUsableHeight() {
        webView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
        // limit visible application area to the height of the visible display frame
        return windowVisibleDisplayFrame.bottom - windowVisibleDisplayFrame.top;
    }

    /**
     * Scratch rectangle filled by getWindowVisibleDisplayFrame; being static, it is shared by
     * every instance.
     */
    private static final Rect windowVisibleDisplayFrame = new Rect();
    /**
     * Starts at zero, so the first layout with a nonzero visible height runs the check.
     */
    private int usableHeightPrevious;

    private final class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // requires a minimum distance between fingers to prevent accidental scale gesture, but only if gesture not already recognized
            if (!scaleGestureRecognized && Math.abs(detector.getCurrentSpan() - detector.getPreviousSpan()) < SCALE_GESTURE_THRESHOLD) {
                return false;
            }

            // mark the scale gesture as recognized
            scaleGestureRecognized = true;

            synchronized (sync) {
                // scale gesture allowed only when the next gesture is allowed
                if (!allowNextGesture) {
                    return false;
                }

                final String[] enabledNodes = nodesWithEnabledGestures.get(GestureAction.enableScale);
                if (enabledNodes == null) {
                    // With no node enabled for scale, the gesture is disarmed, so the rest of this
                    // touch does nothing either.
                    allowNextGesture = false;
                    return false;
                }

                final float scaleFactor = detector.getScaleFactor();
                // A factor of exactly 1 means no change, so nothing is sent.
                if (scaleFactor != 1.0f) {
                    // pass scale across bridge:
                    engine.getNativeInterface().applyScaleGestureDelta(enabledNodes, scaleFactor);
                }
            }

            // Returning true makes the detector measure the next factor from this event, while
            // false lets the change keep adding up.
            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            // Lets drag handling resume and disarms gestures, so a new gesture needs
            // setAllowNextGesture again.
            scaleGestureRecognized = false;
            synchronized (sync) {
                allowNextGesture = false;
            }
        }
    }

    /**
     * The constant names are the exact, case-sensitive strings callers pass as gesture names; any
     * other name maps to null.
     */
    private enum GestureAction {
        enableTranslate, enableRotate, enableScale;

        private final static Map<String, GestureAction> nameToGestureActionMap;
        static {
            GestureAction[] gestureActions = values();
            nameToGestureActionMap = new HashMap<>(gestureActions.length * 2, 0.5f);
            for (GestureAction gestureAction : gestureActions) {
                nameToGestureActionMap.put(gestureAction.name(), gestureAction);
            }
        }

        public static GestureAction getGestureAction(final String gestureActioName) {
            return nameToGestureActionMap.get(gestureActioName);
        }
    }
}
