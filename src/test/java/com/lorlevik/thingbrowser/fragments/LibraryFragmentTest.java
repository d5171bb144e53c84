/*
 * Starts each test on the Library tab with a local service running but no service URL set. It then
 * sets the URL through TGXSettingsProvider and watches the list and the warning above it respond,
 * with no further taps. A second test points the URL at a separate service over an empty folder
 * and reads the empty message, which names that service.
 */
package com.lorlevik.thingbrowser.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.Screen;
import com.lorlevik.thingbrowser.StandInRun;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The Library tab: the experiences of the experience service the user has set. */
@RunWith(FreshProcessTestRunner.class)
@Config(qualifiers = "w1280dp-h1600dp")
public class LibraryFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ExperienceServiceStandIn standIn;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void startOnTheLibrary() throws Exception {
        standIn = StandInRun.start(StandInRun.CONTENT);
        activity = AppHost.start().get();
        // The tab is switched before the list is taken, so list is the Library's RecyclerView.
        activity.findViewById(R.id.image_button_library).performClick();
        list = Screen.shownExperiencesList(activity);
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /**
     * The warning sits in the view two levels above the list. A hidden warning returns "", so
     * hidden and empty compare the same.
     */
    private String warning() {
        TextView warning = ((View) list.getParent().getParent()).findViewById(R.id.warning_message);
        return warning.getVisibility() == View.VISIBLE ? warning.getText().toString() : "";
    }

    @Test
    public void libraryAsksForTheServiceUntilItIsSetThenListsAndOpensItsExperiences() {
        assertEquals(activity.getString(R.string.library_must_set_url), warning());
        assertTrue(Screen.listedTitles(list).isEmpty());

        // Setting the URL alone is enough for the list to load; nothing is tapped.
        TGXSettingsProvider.getProvider().setExperienceServerUrl(standIn.url());
        StandInRun.waitFor("the library list", () -> Screen.listedTitles(list).size() == 5);
        // Pump Station appears here, unlike in the gallery.
        assertEquals(Arrays.asList("Conveyor Line", "Engine Parts", "Pump Station", "Welcome Tour", "Welcome to ThingMarks"),
                Screen.listedTitles(list));
        assertEquals("", warning());

        Screen.listedRow(list, "Pump Station").findViewById(R.id.experience_thumbnail).performClick();
        StandInRun.awaitLoad(activity, standIn.url() + "/ExperienceService/content/projects/pump-station/index.html", "Pump Station");
        // Opening from the Library also leaves the scanning view showing.
        assertTrue(activity.isScanningViewVisible());
    }

    @Test
    public void serviceWithoutExperiencesIsNamedInTheEmptyMessage() throws Exception {
        // A second service over an empty folder, stopped in finally so that it ends even when an
        // assert fails.
        ExperienceServiceStandIn empty = ExperienceServiceStandIn.start(0, folder.newFolder("empty"));
        try {
            TGXSettingsProvider.getProvider().setExperienceServerUrl(empty.url());
            StandInRun.waitFor("the empty message", () -> warning().contains(empty.url()));
            // Both sides drop line breaks, so only the words and the URL formatted into the
            // resource must match.
            assertEquals(activity.getString(R.string.no_library_experiences, empty.url()).replace("\n", ""),
                    warning().replace("\n", ""));
        } finally {
            empty.stop();
        }
    }
}
