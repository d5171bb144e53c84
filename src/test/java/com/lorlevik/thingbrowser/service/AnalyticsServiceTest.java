package com.lorlevik.thingbrowser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.DeviceTestRunner;
import com.lorlevik.thingbrowser.DeviceTestRunner.Device;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.ProcedureHost;
import com.lorlevik.thingbrowser.StandInRun;
import com.lorlevik.thingbrowser.WebViewDriver;
import com.lorlevik.vuforiaview.R;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/**
 * The analytics events of a viewing, as the app sends them through AnalyticsService to the
 * analytics SDK (whose stand-in logs each event it is given).
 */
@RunWith(DeviceTestRunner.class)
public class AnalyticsServiceTest {

    private ExperienceServiceStandIn server;

    @Before
    public void startServer() throws Exception {
        // Serves StandInRun.CONTENT, in which the tests' URL paths must exist.
        server = ExperienceServiceStandIn.start(0, StandInRun.CONTENT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The events given to the analytics SDK, in order: name and attributes. */
    private static List<JSONObject> sent(String event) {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsMessenger")) {
            // Other messages under the tag, without this prefix, are skipped.
            if (item.msg.startsWith("Event not sent (stand-in): ")) {
                try {
                    // The JSON is taken from the message's first brace onward; a payload that does
                    // not parse fails the test instead of being dropped.
                    JSONObject payload = new JSONObject(item.msg.substring(item.msg.indexOf('{')));
                    if (payload.getString("event").equals(event)) {
                        // Only the attributes are kept; callers read event, subject, custom and
                        // service from them.
                        events.add(payload.getJSONObject("attributes"));
                    }
                } catch (JSONException e) {
                    throw new AssertionError(item.msg, e);
                }
            }
        }
        return events;
    }

    private static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger with signum 1 reads the digest as unsigned, and %064x pads to 64 hex digits,
        // so a digest starting with a zero byte still gives the full-length string.
        return String.format("%064x", new BigInteger(1, digest));
    }

    @Test
    @Device(manufacturer = "RealWear inc.")
    public void procedureViewingSendsStartNavigateAndStopInOneSession() throws Exception {
        String url = server.url() + "/ExperienceService/org-7f3a/procedures/filter-change/experience.json";
        // The procedure URL goes encoded into the url parameter of the view-procedure command.
        MainActivity activity = AppHost.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("vuforiaview://lorlevik.com/command/view-procedure?url=" + Uri.encode(url)))).get();
        ProcedureHost.idleUntil("the procedure overview",
                () -> "Filter Change".equals(ProcedureHost.shownText(activity, R.id.sxsl_procedure_overview_title_view)));
        // The start event is awaited on its own, since the overview being shown does not mean it
        // has been logged.
        ProcedureHost.idleUntil("the start viewing event", () -> sent("startViewingProcedure").size() == 1);

        JSONObject start = sent("startViewingProcedure").get(0);
        // Later events of this viewing must carry the session found in the start event.
        String session = start.getJSONObject("event").getString("session");
        JSONObject subject = start.getJSONObject("subject");
        assertEquals("filter-change", subject.getString("id"));
        assertEquals("org-7f3a", subject.getString("org"));
        assertEquals("procedure", subject.getString("type"));
        assertEquals("deepLink", start.getJSONObject("custom").getString("navigateOrigin"));

        // The first tap leaves the overview for a step, and the second moves on one step; with the
        // overview's own event, that makes the three navigation events awaited below.
        ProcedureHost.tap(activity, R.id.center_bottom_button);
        ProcedureHost.idleUntil("the step", () -> ProcedureHost.shown(activity, R.id.sxsl_description_view) != null);
        ProcedureHost.tap(activity, R.id.right_bottom_button);
        ProcedureHost.idleUntil("the navigation events", () -> sent("navigateInProcedure").size() == 3);
        List<JSONObject> navigations = sent("navigateInProcedure");
        // Pairs of navigateType and targetStepId, in the order the events are logged.
        String[][] expected = {
            {"overview", "step-00000000-0000-0000-0000-000000000000"}, {"stepList", "step-1"}, {"navBar", "step-2"}};
        for (int i = 0; i < expected.length; i++) {
            JSONObject navigation = navigations.get(i);
            // The overview's event goes out as the procedure loads, while the start event still
            // waits for the user id: only the later ones are sure to carry the viewing's session.
            if (i > 0) {
                assertEquals(session, navigation.getJSONObject("event").getString("session"));
            }
            assertEquals(expected[i][0], navigation.getJSONObject("custom").getString("navigateType"));
            assertEquals(expected[i][1], navigation.getJSONObject("custom").getString("targetStepId"));
        }

        // Going back ends the viewing, which is when the stop event is sent.
        activity.onBackPressed();
        ProcedureHost.idleUntil("the stop viewing event", () -> sent("stopViewingProcedure").size() == 1);
        assertEquals(session, sent("stopViewingProcedure").get(0).getJSONObject("event").getString("session"));
        // The session ends with the viewing: the next event of the viewing carries none.
        AnalyticsService.sendNavigateInProcedureEvent("step-3");
        // Index 3 is the event just sent, after the three checked above.
        assertFalse(sent("navigateInProcedure").get(3).toString().contains(session));
    }

    @Test
    public void experienceViewingSendsHashedSubjectAndServiceHost() throws Exception {
        MainActivity activity = AppHost.start().get();
        String url = server.url() + "/ExperienceService/content/projects/pump-station/index.html";
        activity.loadUrl(url);
        // loadUrl only asks the web view for the page; WebViewDriver then plays that page's load
        // so the app reacts as to a loaded page.
        WebViewDriver.loadRequestedPage(activity, url);

        // The events are read without a wait, so the start event must already be logged once the
        // load returns.
        List<JSONObject> starts = sent("startViewingExperience");
        assertEquals(1, starts.size());
        JSONObject start = starts.get(0);
        // The subject is the project; the service host names its port.
        assertEquals(sha256("pump-station"), start.getJSONObject("subject").getString("id"));
        assertEquals(sha256("127.0.0.1:" + server.port()), start.getJSONObject("service").getString("host"));
        assertEquals(true, start.getJSONObject("custom").getJSONObject("experience").getBoolean("public"));
    }
}
