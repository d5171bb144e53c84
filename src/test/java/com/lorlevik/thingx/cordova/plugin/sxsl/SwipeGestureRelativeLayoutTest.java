/*
 * Checks swipes on the procedure player's touch layout. Swipes left and right move between steps,
 * and in the slideshow they move between media. On a zoomed-in image the swipe is left for
 * panning. The test calls ProcedureHost.newProcess under FreshProcessTestRunner before starting an
 * ExperienceServiceStandIn. It then opens the procedure with loadProcedure, passing its metadata
 * directly, and awaits each step change by polling the center bottom button's text.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import static com.lorlevik.thingbrowser.ProcedureHost.idleUntil;
import static com.lorlevik.thingbrowser.ProcedureHost.shown;
import static com.lorlevik.thingbrowser.ProcedureHost.shownText;
import static com.lorlevik.thingbrowser.ProcedureHost.tap;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.ProcedureHost;
import com.lorlevik.vuforiaview.R;

import java.io.File;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Swipes in the player's touch layout (the one for devices that are not head-mounted), with the
 * player opened as an offline download opens it.
 */
@RunWith(FreshProcessTestRunner.class)
public class SwipeGestureRelativeLayoutTest {

    private ExperienceServiceStandIn server;

    @After
    public void stop() {
        server.stop();
    }

    /** A quick horizontal finger movement across the player, from fromX to toX. */
    private static void swipe(View player, float fromX, float toX) {
        // All events share one down time, and y is the player's vertical middle, so only x
        // changes.
        long start = SystemClock.uptimeMillis();
        float y = player.getHeight() / 2f;
        player.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Five MOVE events 10 ms apart step x evenly: from 300 to 20 they are 244, 188, 132, 76
        // and 20.
        for (int i = 1; i <= 5; i++) {
            player.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        }
        // UP comes 60 ms after DOWN at toX, so the whole movement covers 280 px in 60 ms.
        player.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_UP, toX, y, 0));
        // Idling runs what the gesture queued on the main looper before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void swipesMoveThroughStepsAndMediaUnlessZoomedIn() throws Exception {
        ProcedureHost.newProcess();
        server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
        MainActivity activity = AppHost.start().get();
        String procedureFolder = server.url() + "/ExperienceService/org-7f3a/procedures/pump-inspection/";
        activity.loadProcedure(procedureFolder + "experience.json", new SxslJsonMetadata("Pump Inspection", "",
                procedureFolder + "experience.json", null, "pump-inspection", "org-7f3a", new URL(procedureFolder + "procedure.json")), true);
        // The overview reads 3 steps once the procedure has loaded; only then is the player looked
        // up and Start tapped.
        idleUntil("the overview", () -> "3 steps".equals(shownText(activity, R.id.sxsl_procedure_overview_step_count)));
        View player = activity.findViewById(R.id.sxsl_procedure_playback_fragment);
        tap(activity, R.id.center_bottom_button);
        idleUntil("step 1", () -> "1 of 3".equals(shownText(activity, R.id.center_bottom_button)));

        // On a step, a swipe to the left is "Next step" and one to the right "Previous step".
        swipe(player, 300, 20);
        idleUntil("step 2", () -> "2 of 3".equals(shownText(activity, R.id.center_bottom_button)));
        swipe(player, 20, 300);
        idleUntil("step 1 again", () -> "1 of 3".equals(shownText(activity, R.id.center_bottom_button)));

        // In the slideshow it moves to the next and previous media.
        tap(activity, R.id.media_open_button);
        // The first step's media are an image and then a video, so a left swipe replaces the image
        // view with the video view.
        assertNotNull(shown(activity, R.id.sxsl_image_view));
        swipe(player, 300, 20);
        assertNotNull(shown(activity, R.id.sxsl_video_view));
        assertNull(shown(activity, R.id.sxsl_image_view));
        swipe(player, 20, 300);
        // The right swipe brings the image back; it is cast to TouchImageView so that its zoom can
        // be set.
        TouchImageView image = (TouchImageView) shown(activity, R.id.sxsl_image_view);
        assertNotNull(image);

        // A zoomed-in image takes the finger for panning instead.
        image.setZoom(2);
        // At zoom 2 the same left swipe leaves the image shown and no video view.
        swipe(player, 300, 20);
        assertTrue(shown(activity, R.id.sxsl_image_view) != null && shown(activity, R.id.sxsl_video_view) == null);
    }
}
