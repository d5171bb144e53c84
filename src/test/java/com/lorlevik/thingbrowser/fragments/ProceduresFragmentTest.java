package com.lorlevik.thingbrowser.fragments;

import static com.lorlevik.thingbrowser.ProcedureHost.idleUntil;
import static com.lorlevik.thingbrowser.ProcedureHost.listedTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.DeviceTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.ProcedureHost;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.vuforiaview.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** The Library's procedure list on a RealWear device, signed in. */
@RunWith(DeviceTestRunner.class)
@DeviceTestRunner.Device(manufacturer = "RealWear")
public class ProceduresFragmentTest {

    /**
     * JUnit deletes this folder after each test, so content written into it never carries over to
     * the next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ExperienceServiceStandIn server;

    @Before
    public void newProcess() {
        ProcedureHost.newProcess();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void refreshListsWhatTheServerNowHasForTheOrganisation() throws Exception {
        File content = ProcedureHost.contentForUserIn(folder.getRoot(), new String[]{"org-7f3a", "Sample Maintenance"});
        server = ExperienceServiceStandIn.start(0, content);
        MainActivity activity = AppHost.start().get();
        ProcedureHost.signIn(activity, server.url());
        // The count must first reach two, so the later count of three can only come from the
        // refresh.
        idleUntil("the procedures", () -> listedTitles(activity).size() == 2);

        // The organisation publishes a third procedure; the user asks for a refresh.
        File published = new File(content, "orgs/org-7f3a/procedures/valve-check");
        // mkdirs creates every missing folder of the path, which the copies below need.
        published.mkdirs();
        for (String name : new String[]{"experience.json", "procedure.json"}) {
            // Files.copy without options throws if the target file exists, so org-7f3a must not
            // already hold valve-check.
            Files.copy(new File(content, "orgs/org-2b9c/procedures/valve-check/" + name).toPath(), new File(published, name).toPath());
        }
        ProcedureHost.tap(activity, R.id.refresh_button);

        idleUntil("the new procedure", () -> listedTitles(activity).size() == 3);
        // The three titles are compared in alphabetical order, with the copied Valve Check last.
        assertEquals(Arrays.asList("Filter Change", "Pump Inspection", "Valve Check"), listedTitles(activity));
    }

    @Test
    public void switchingOrganisationListsTheOtherOrganisationsProcedures() throws Exception {
        server = ExperienceServiceStandIn.start(0, ProcedureHost.contentForUserIn(folder.getRoot(),
                new String[]{"org-7f3a", "Sample Maintenance"}, new String[]{"org-2b9c", "Field Service"}));
        MainActivity activity = AppHost.start().get();
        ProcedureHost.signIn(activity, server.url());
        // With two organisations the app offers a choice after sign-in, and one must be picked
        // before any procedures are listed.
        idleUntil("the organisation dialog", () -> !ProcedureHost.organisationsOffered().isEmpty());
        ProcedureHost.chooseOrganisation("Sample Maintenance");
        idleUntil("the procedures", () -> listedTitles(activity).size() == 2);

        MenuItem switcher = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.org_view_switcher);
        assertTrue(switcher.isVisible());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.org_view_switcher, 0);
        idleUntil("the organisation dialog", () -> !ProcedureHost.organisationsOffered().isEmpty());
        ProcedureHost.chooseOrganisation("Field Service");

        // Equality with a one-title list also shows that the first organisation's two titles are
        // gone.
        idleUntil("the other organisation's procedures", () -> listedTitles(activity).equals(Arrays.asList("Valve Check")));
        assertEquals("org-2b9c", TGXSettingsProvider.getProvider().getUserOrgId());
    }
}
