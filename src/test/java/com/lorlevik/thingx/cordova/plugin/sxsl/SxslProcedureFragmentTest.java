/*
 * Each test calls ProcedureHost.newProcess and serves stubs/server/content from an
 * ExperienceServiceStandIn. It then starts the app and opens Pump Inspection before acting on the
 * player through tap, shown and shownText. Steps are awaited by polling the center bottom button
 * until it reads N of 3. The current video is read from the ExoPlayer that the SXSLVideoPlayer
 * singleton holds. The tests cover the overview, step navigation and its button labels, the step
 * list, the bookmark and exit menu, and the slideshow. They also cover the muted inline video and
 * its full-volume full-screen view, the full-screen long description and the order of Back.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import static com.lorlevik.thingbrowser.ProcedureHost.idleUntil;
import static com.lorlevik.thingbrowser.ProcedureHost.shown;
import static com.lorlevik.thingbrowser.ProcedureHost.shownText;
import static com.lorlevik.thingbrowser.ProcedureHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.DeviceTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.ProcedureHost;
import com.lorlevik.thingbrowser.database.BookmarksHelper;
import com.lorlevik.vuforiaview.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The procedure player on a RealWear device (its 854 x 480 landscape display), with the
 * procedure "Pump Inspection" opened from the Library: an image-and-video step, a video step and
 * a step with a long description.
 */
@RunWith(DeviceTestRunner.class)
@DeviceTestRunner.Device(manufacturer = "RealWear")
@Config(qualifiers = "w854dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SxslProcedureFragmentTest {

    private ExperienceServiceStandIn server;
    private MainActivity activity;

    @Before
    public void openPumpInspection() throws Exception {
        ProcedureHost.newProcess();
        server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
        activity = AppHost.start().get();
        ProcedureHost.openProcedure(activity, server.url(), "Pump Inspection");
    }

    @After
    public void stop() {
        server.stop();
    }

    private void waitForStep(int number) {
        // The lambda uses number directly: waitForStep(2) waits until the button reads "2 of 3".
        idleUntil("step " + number, () -> (number + " of 3").equals(shownText(activity, R.id.center_bottom_button)));
    }

    private static Uri currentVideo() {
        // The player is one shared instance, so its current item is the last media set by any
        // view; null until one is set.
        SimpleExoPlayer player = SXSLVideoPlayer.getInstance().getPlayer();
        MediaItem item = player.getCurrentMediaItem();
        return item == null ? null : item.playbackProperties.uri;
    }

    @Test
    public void openedProcedureShowsItsOverview() {
        idleUntil("the step count", () -> "3 steps".equals(shownText(activity, R.id.sxsl_procedure_overview_step_count)));
        // On the overview the center button starts the procedure and the left one opens the step
        // list.
        assertEquals("Start", shownText(activity, R.id.center_bottom_button));
        assertEquals("Step list", shownText(activity, R.id.left_bottom_button));
    }

    /**
     * The + adds xhdpi to the class's size and orientation qualifiers instead of replacing them.
     */
    @Test
    @Config(qualifiers = "+xhdpi")
    public void overviewTitleKeepsItsLayoutSizeOnADenseScreen() {
        // The head-mounted layout's 32sp title, at twice the baseline density.
        assertEquals(64f, ((TextView) shown(activity, R.id.sxsl_procedure_overview_title_view)).getTextSize(), 0.5f);
    }

    @Test
    public void startNextAndPreviousWalkThroughTheSteps() {
        tap(activity, R.id.center_bottom_button);
        waitForStep(1);
        assertEquals("Read the pressure gauge on the outlet pipe.", shownText(activity, R.id.sxsl_description_view));
        // Step 1 has no previous step, so the left button leads back to the overview.
        assertEquals("Back to overview", shownText(activity, R.id.left_bottom_button));

        // The right bottom button is Next step.
        tap(activity, R.id.right_bottom_button);
        waitForStep(2);
        assertEquals("Previous step", shownText(activity, R.id.left_bottom_button));
        tap(activity, R.id.right_bottom_button);
        waitForStep(3);
        // On the last step the right button becomes Back to overview, as the left one does on the
        // first step.
        assertEquals("Back to overview", shownText(activity, R.id.right_bottom_button));

        tap(activity, R.id.left_bottom_button);
        waitForStep(2);
        assertEquals("Watch the shaft seal while the pump runs.", shownText(activity, R.id.sxsl_description_view));

        tap(activity, R.id.left_bottom_button);
        waitForStep(1);
        tap(activity, R.id.left_bottom_button);
        idleUntil("the overview", () -> "Start".equals(shownText(activity, R.id.center_bottom_button)));
        // The content description matches the shown label.
        assertEquals("Start", shown(activity, R.id.center_bottom_button).getContentDescription());
    }

    @Test
    public void stepListOpensTheTappedStep() {
        tap(activity, R.id.left_bottom_button);
        // The list is ready once the recycler has laid out all three rows.
        idleUntil("the step list", () -> shown(activity, R.id.sxsl_step_list_recycler_view) != null
                && ((androidx.recyclerview.widget.RecyclerView) shown(activity, R.id.sxsl_step_list_recycler_view)).getChildCount() == 3);
        assertEquals("Step list", shownText(activity, R.id.sxsl_page_title_view));

        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) shown(activity, R.id.sxsl_step_list_recycler_view);
        // Child 1 is the second row, so tapping its step number opens step 2.
        list.getChildAt(1).findViewById(R.id.stepNumber).performClick();

        waitForStep(2);
    }

    @Test
    public void menuBookmarksTheProcedure() {
        tap(activity, R.id.right_top_button);
        assertEquals("Add bookmark", shownText(activity, R.id.bookmark_button));

        tap(activity, R.id.bookmark_button);

        assertEquals("Added to bookmarks.", ShadowToast.getTextOfLatestToast());
        // The bookmark is stored under the procedure's experience.json URL on the server.
        assertTrue(BookmarksHelper.getInstance(activity).hasBookmark(server.url()
                + "/ExperienceService/org-7f3a/procedures/pump-inspection/experience.json"));
        // The button's label changes while the menu stays open.
        assertEquals("Delete bookmark", shownText(activity, R.id.bookmark_button));
    }

    @Test
    public void menuExitLeavesTheProcedureForTheLibrary() {
        tap(activity, R.id.right_top_button);

        tap(activity, R.id.exit_procedure_button);

        idleUntil("the library", () -> shown(activity, R.id.experiences_recycler_view) != null);
        assertNull(shown(activity, R.id.sxsl_procedure_playback_fragment));
        // The library lists two entries from the served content.
        assertEquals(2, ProcedureHost.listedTitles(activity).size());
    }

    @Test
    public void slideshowShowsEachMediaOfTheStep() {
        tap(activity, R.id.center_bottom_button);
        waitForStep(1);

        tap(activity, R.id.media_open_button);
        // imageShown stays null until a BitmapDrawable is set, so the poll waits for the decoded
        // image.
        idleUntil("the image", () -> imageShown() != null);
        assertEquals("Read the pressure gauge on the outlet pipe.", shownText(activity, R.id.sxsl_top_title_view));
        // A width of 64 shows that the served image's bitmap reached the view.
        assertEquals(64, imageShown().getWidth());
        // The first media has no back button, and the last, checked below, has no next button.
        assertNull(shown(activity, R.id.back_button));

        tap(activity, R.id.next_button);
        idleUntil("the video", () -> currentVideo() != null);
        assertNotNull(shown(activity, R.id.sxsl_video_view));
        assertTrue(currentVideo().toString().endsWith("/pump-inspection/gauge.mp4"));
        assertNull(shown(activity, R.id.next_button));

        tap(activity, R.id.back_button);
        idleUntil("the image again", () -> imageShown() != null);
        // The top right button closes the slideshow and returns to step 1.
        tap(activity, R.id.right_top_button);
        waitForStep(1);
    }

    /** The bitmap of the slideshow's shown image, or null. */
    private Bitmap imageShown() {
        ImageView image = (ImageView) shown(activity, R.id.sxsl_image_view);
        Drawable drawable = image == null ? null : image.getDrawable();
        // Any drawable other than a BitmapDrawable counts as no image.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Test
    public void videoStepPlaysFullScreenThroughExoPlayer() {
        tap(activity, R.id.center_bottom_button);
        waitForStep(1);
        tap(activity, R.id.right_bottom_button);
        waitForStep(2);
        idleUntil("the step's video", () -> currentVideo() != null);
        assertTrue(currentVideo().toString().endsWith("/pump-inspection/seal.mp4"));
        // The step's video plays inline with volume 0.
        assertEquals(0f, SXSLVideoPlayer.getInstance().getPlayer().getVolume(), 0f);

        tap(activity, R.id.media_open_button);

        // Full screen hides the top navigation bar and keeps the same media item, raising only the
        // volume to 1.
        assertNull(shown(activity, R.id.sxsl_top_navigation_bar));
        assertNotNull(shown(activity, R.id.sxsl_video_view));
        assertTrue(currentVideo().toString().endsWith("/pump-inspection/seal.mp4"));
        assertEquals(1f, SXSLVideoPlayer.getInstance().getPlayer().getVolume(), 0f);
        tap(activity, R.id.right_top_button);
        waitForStep(2);
        // Back on the step, the same player is muted again.
        assertEquals(0f, SXSLVideoPlayer.getInstance().getPlayer().getVolume(), 0f);
    }

    @Test
    public void longDescriptionOpensFullScreen() {
        tap(activity, R.id.center_bottom_button);
        waitForStep(1);
        tap(activity, R.id.right_bottom_button);
        waitForStep(2);
        tap(activity, R.id.right_bottom_button);
        waitForStep(3);
        idleUntil("the cut description", () -> {
            // Each poll draws a frame before checking, since the cut is found only once the
            // description has been drawn at its size.
            ProcedureHost.drawFrame(activity);
            return shown(activity, R.id.description_view_more_button) != null;
        });

        tap(activity, R.id.description_view_more_button);

        String text = shownText(activity, R.id.sxsl_description_fullscreen_view_text);
        // Checking the start and end shows that the whole text is present without spelling it all
        // out.
        assertTrue(text, text.startsWith("Write the report.") && text.endsWith("what you found when you hand over."));
        tap(activity, R.id.right_top_button);
        waitForStep(3);
    }

    @Test
    public void backClosesTheMenuThenTheProcedure() {
        tap(activity, R.id.center_bottom_button);
        waitForStep(1);
        tap(activity, R.id.right_top_button);
        assertNotNull(shown(activity, R.id.exit_procedure_button));

        // The first Back closes the menu and stays on step 1, and the second leaves the procedure.
        activity.onBackPressed();
        waitForStep(1);
        activity.onBackPressed();

        // The procedure ends, and Back goes on to the page before it: the scanning experience.
        idleUntil("the procedure to close", () -> shown(activity, R.id.sxsl_procedure_playback_fragment) == null);
        // The action bar is back and the web view holds the scanning experience, the page the
        // procedure was opened from.
        assertNotNull(shown(activity, R.id.custom_action_bar));
        String page = activity.getCordovaWebView().getUrl();
        assertTrue(page, page.endsWith("/ScanningExperience/index.html"));
    }
}
