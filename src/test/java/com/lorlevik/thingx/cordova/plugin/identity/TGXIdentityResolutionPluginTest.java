/*
 * Tests ThingMark resolution through the identity plugin's queryIdentityService exec action,
 * answered by an ExperienceServiceStandIn server on a free port. Setup starts the server and
 * points TGXSettingsProvider at its URL before the app is started and the page's bridge opened,
 * and each test stops the server afterwards. One test checks the resolution returned for a known
 * mark; the other stops the server first and checks the error answer.
 */
package com.lorlevik.thingx.cordova.plugin.identity;

import static org.junit.Assert.assertEquals;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingx.cordova.plugin.cordova.CordovaPage;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ThingMark resolution as a page asks for it, against the Experience Service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TGXIdentityResolutionPluginTest {
    private static final String IRS = "TGXIdentityResolutionPlugin";
    /**
     * The mark the server's content is expected to resolve to the pump station project.
     */
    private static final String PUMP_STATION_MARK = "urn:vuforia:vumark:1:23";

    private ExperienceServiceStandIn server;
    private CordovaPage page;

    @Before
    public void startAppWithTheServer() throws Exception {
        server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
        // Set before AppHost.start() so the plugin's queries go to this server.
        TGXSettingsProvider.getProvider().setExperienceServerUrl(server.url());
        page = new CordovaPage(AppHost.start().get()).loadRequested().openBridge();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void queryIdentityServiceAnswersTheResolutions() throws Exception {
        // The mark is the first argument; the remaining three are passed as given.
        CordovaPage.Answer answer = page.await(page.exec(IRS, "queryIdentityService",
                "[\"" + PUMP_STATION_MARK + "\", null, false, false]"));

        assertEquals(PluginResult.Status.OK, answer.status);
        // The answer is a JSON object whose resolutions array is expected to hold exactly one
        // entry, with the project's title and its page URL as value.
        JSONArray resolutions = answer.json().getJSONArray("resolutions");
        assertEquals(1, resolutions.length());
        JSONObject pumpStation = resolutions.getJSONObject(0);
        assertEquals("Pump Station", pumpStation.getString("title"));
        assertEquals(server.url() + "/ExperienceService/content/projects/pump-station/index.html", pumpStation.getString("value"));
    }

    @Test
    public void unreachableServerIsAnErrorWithoutStatus() throws Exception {
        // With the server stopped before the query, no HTTP answer exists, so the error is
        // expected to carry status code 0.
        server.stop();
        CordovaPage.Answer answer = page.await(page.exec(IRS, "queryIdentityService",
                "[\"" + PUMP_STATION_MARK + "\", null, false, false]"));

        assertEquals(PluginResult.Status.ERROR, answer.status);
        assertEquals(0, answer.json().getInt("statusCode"));
    }
}
