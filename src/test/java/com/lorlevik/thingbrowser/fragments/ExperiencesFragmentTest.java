/*
 * Checks that the toolbar's list/grid switch acts on the gallery and bookmarks tabs separately and
 * that each choice comes back after the activity is finished and started again. Each test runs
 * against its own local service started by StandInRun, and the activity comes from AppHost.start.
 */
package com.lorlevik.thingbrowser.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.Toolbar;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.Screen;
import com.lorlevik.thingbrowser.StandInRun;
import com.lorlevik.thingbrowser.fragments.experience.ExperiencesRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The list/grid switch in the Experiences panel's toolbar, remembered for each tab. */
@RunWith(FreshProcessTestRunner.class)
public class ExperiencesFragmentTest {
    private ExperienceServiceStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = StandInRun.start(StandInRun.CONTENT);
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /**
     * The cast relies on the shown experiences list being an ExperiencesRecyclerView.
     */
    private static boolean shownAsGrid(MainActivity activity) {
        return ((ExperiencesRecyclerView) Screen.shownExperiencesList(activity)).isGridLayoutActive();
    }

    /**
     * performIdentifierAction returns false when no item handles the id, which fails the assert.
     * Screen.idle then lets the layout change apply before anything is checked.
     */
    private static void tapViewSwitch(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.gallery_view_switcher, 0));
        Screen.idle();
    }

    @Test
    public void viewTypeIsSwitchedAndRememberedForEachTab() {
        MainActivity activity = AppHost.start().get();
        // A fresh start shows the gallery as a grid.
        assertTrue(shownAsGrid(activity));
        tapViewSwitch(activity);
        assertFalse(shownAsGrid(activity));

        activity.findViewById(R.id.image_button_bookmark).performClick();
        Screen.idle();
        // The bookmarks tab, never switched yet, shows as a list here, like the gallery tab just
        // left.
        assertFalse(shownAsGrid(activity));
        tapViewSwitch(activity);
        assertTrue(shownAsGrid(activity));

        activity.findViewById(R.id.image_button_top_gallery).performClick();
        Screen.idle();
        // The gallery keeps its list even though the bookmarks tab was switched to a grid.
        assertFalse(shownAsGrid(activity));

        // The next start shows each tab as it was left.
        activity.finish();
        MainActivity restarted = AppHost.start().get();
        // Each check idles after the tab tap so that the stored layout is applied.
        assertFalse(shownAsGrid(restarted));
        restarted.findViewById(R.id.image_button_bookmark).performClick();
        Screen.idle();
        assertTrue(shownAsGrid(restarted));
        // The item's title names the view it would switch to, so a grid shows the "set to list"
        // title.
        assertEquals(restarted.getString(R.string.set_experiences_view_type_to_list),
                ((Toolbar) restarted.findViewById(R.id.toolbar)).getMenu().findItem(R.id.gallery_view_switcher).getTitle().toString());
    }
}
