/*
 * Checks the error cards the app shows when a scanned ThingMark's query fails, using a JDK
 * HttpServer on the loopback address that answers every request with 404. Before the test the
 * server is started, then the app is started and put in scan mode. The test points the experience
 * server setting at that server and reports tracking of a mark to get the service error card. It
 * then stops the server, loses the mark, acquires another, and waits for the connection error
 * card.
 */
package com.lorlevik.thingbrowser.utils;

import static com.lorlevik.thingbrowser.StandInRun.awaitDialog;
import static com.lorlevik.thingbrowser.StandInRun.textOf;
import static org.junit.Assert.assertTrue;

import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.StandInRun;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The ThingMark query's failures end in an error card that tells a service error from no answer. */
@RunWith(FreshProcessTestRunner.class)
public class IdentityResolutionHelperTest {
    /** A web server that is not an experience service: every request gets 404. */
    private HttpServer notAnExperienceService;
    private MainActivity activity;

    @Before
    public void startInScanMode() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().
        notAnExperienceService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notAnExperienceService.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        notAnExperienceService.start();
        activity = AppHost.start().get();
        StandInRun.openScanMode(activity);
    }

    @After
    public void stop() {
        // Stops the server in case the test failed before its own stop.
        notAnExperienceService.stop(0);
    }

    @Test
    public void nonSuccessAnswerShowsTheServiceErrorAndNoAnswerTheConnectionError() {
        TGXSettingsProvider.getProvider().setExperienceServerUrl(
                "http://127.0.0.1:" + notAnExperienceService.getAddress().getPort());
        // The tracked mark starts a query against the 404 server, which must end in the service
        // error card.
        activity.trackingAcquired("1:23");
        String card = textOf(awaitDialog("the error card").getWindow().getDecorView());
        assertTrue(card, card.contains(activity.getString(R.string.experience_service_error_title)));

        // With the server stopped nothing answers, so the next query gets no answer at all.
        notAnExperienceService.stop(0);
        // The first mark is lost and a different one acquired, so a second query goes out.
        activity.trackingLost("1:23");
        activity.trackingAcquired("1:7");
        // The condition checks the card's text as well as its presence, since the earlier service
        // error card is also a shown dialog.
        StandInRun.waitFor("the connection error card", () -> StandInRun.shownDialog() != null
                && textOf(StandInRun.shownDialog().getWindow().getDecorView())
                        .contains(activity.getString(R.string.connection_error_title)));
    }
}
