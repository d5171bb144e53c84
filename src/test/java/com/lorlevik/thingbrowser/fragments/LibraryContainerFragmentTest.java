/*
 * Checks "Sign in" on the Library's procedures card under DeviceTestRunner, with the device
 * manufacturer given by the class annotation. Each test starts a new process through
 * ProcedureHost, starts a local experience service, signs in through ProcedureHost and then checks
 * the organisation id stored by TGXSettingsProvider and the procedure titles listed. With one
 * organisation, sign-in goes straight to its procedures; with several, a dialog must be answered
 * first.
 */
package com.lorlevik.thingbrowser.fragments;

import static com.lorlevik.thingbrowser.ProcedureHost.idleUntil;
import static com.lorlevik.thingbrowser.ProcedureHost.listedTitles;
import static org.junit.Assert.assertEquals;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.DeviceTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.ProcedureHost;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** "Sign in" on the Library's procedures card, on a RealWear device. */
@RunWith(DeviceTestRunner.class)
@DeviceTestRunner.Device(manufacturer = "RealWear")
public class LibraryContainerFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ExperienceServiceStandIn server;

    @Before
    public void newProcess() {
        // Runs before any service exists, so each test begins from a fresh process state.
        ProcedureHost.newProcess();
    }

    @After
    public void stop() {
        // server stays null if a test fails before starting one.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void signInWithOneOrganisationStoresItAndListsItsProcedures() throws Exception {
        // With this shared content, sign-in ends in org-7f3a with no choice offered.
        server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
        MainActivity activity = AppHost.start().get();

        ProcedureHost.signIn(activity, server.url());

        idleUntil("the procedures", () -> !listedTitles(activity).isEmpty());
        assertEquals("org-7f3a", TGXSettingsProvider.getProvider().getUserOrgId());
        assertEquals(Arrays.asList("Filter Change", "Pump Inspection"), listedTitles(activity));
    }

    @Test
    public void signInWithSeveralOrganisationsAsksWhichOne() throws Exception {
        // Content written into the temporary folder gives the user two organisations, each given
        // as an id and a display name.
        server = ExperienceServiceStandIn.start(0, ProcedureHost.contentForUserIn(folder.getRoot(),
                new String[]{"org-7f3a", "Sample Maintenance"}, new String[]{"org-2b9c", "Field Service"}));
        MainActivity activity = AppHost.start().get();

        ProcedureHost.signIn(activity, server.url());

        idleUntil("the organisation dialog", () -> !ProcedureHost.organisationsOffered().isEmpty());
        // The names are offered alphabetically here, not in the order they were given.
        assertEquals(Arrays.asList("Field Service", "Sample Maintenance"), ProcedureHost.organisationsOffered());
        ProcedureHost.chooseOrganisation("Field Service");
        idleUntil("the procedures", () -> !listedTitles(activity).isEmpty());
        // The id of the chosen organisation is stored, not its name.
        assertEquals("org-2b9c", TGXSettingsProvider.getProvider().getUserOrgId());
        assertEquals(Arrays.asList("Valve Check"), listedTitles(activity));
    }
}
