package com.lorlevik.thingbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.lorlevik.thingbrowser.MainActivity.AppLinkCommand;
import com.lorlevik.thingbrowser.MainActivity.AppLinkCommandAndDataImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Which link forms the app takes as commands or experiences to view, and which it refuses. */
@RunWith(FreshProcessTestRunner.class)
public class MainActivityParseDeepLinkUriTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = AppHost.start().get();
    }

    private void assertParsed(String link, AppLinkCommand command, String data) {
        AppLinkCommandAndDataImpl parsed = activity.parseDeepLinkUri(Uri.parse(link));
        assertEquals(link, command, parsed.command);
        assertEquals(link, data, parsed.data);
    }

    private void assertRefused(String link) {
        AppLinkCommandAndDataImpl parsed = activity.parseDeepLinkUri(Uri.parse(link));
        if (parsed != null) {
            assertFalse(link + " gave " + parsed.command + " " + parsed.data, parsed.hasValidData());
        }
    }

    @Test
    public void acceptedForms() {
        assertParsed("vuforiaview://lorlevik.com/command/view-experience?url=https%3A%2F%2Fa.example%2Fx",
                AppLinkCommand.viewExperience, "https://a.example/x");
        assertParsed("thingworxview://lorlevik.com/command/share-logs", AppLinkCommand.shareLogs, null);
        // Universal links become vuforiaview links; http(s) on the command host are commands.
        assertParsed("https://view.vuforia.com/command/open-scan-mode", AppLinkCommand.viewScanningExperience, null);
        assertParsed("https://vantage.vuforia.com/command/view-procedure?url=https://p.example/e.json",
                AppLinkCommand.viewProcedure, "https://p.example/e.json");
        assertParsed("http://lorlevik.com/command/set-experience-service?url=http://h.example:8080/p",
                AppLinkCommand.setExperienceService, "http://h.example:8080/p");
        assertParsed("vuforiaview://lorlevik.com/command/toggle-feature-flag?feature=verbose-logging",
                AppLinkCommand.toggleFeature, "verbose-logging");
        // Anything else is an experience to view: vuforiaview and http become https.
        assertParsed("vuforiaview://a.example/exp/index.html", AppLinkCommand.viewExperience, "https://a.example/exp/index.html");
        assertParsed("vuforiaview://lorlevik.com/command/unknown", AppLinkCommand.viewExperience, "https://lorlevik.com/command/unknown");
        assertParsed("http://a.example/exp", AppLinkCommand.viewExperience, "https://a.example/exp");
        assertParsed("file:///sdcard/exp/index.html", AppLinkCommand.viewExperience, "file:///sdcard/exp/index.html");
    }

    @Test
    public void refusedForms() {
        assertNull(activity.parseDeepLinkUri(null));
        assertRefused("thingworxview://a.example/exp");
        assertRefused("thingworxview://lorlevik.com/command/unknown");
        assertRefused("vuforiaview://lorlevik.com/command/view-experience?url=ftp://a.example/x");
        assertRefused("vuforiaview://lorlevik.com/command/view-procedure?url=https://a.example/1&url=https://a.example/2");
        assertRefused("vuforiaview://lorlevik.com/command/set-experience-service");
        assertRefused("vuforiaview://lorlevik.com/command/open-scan-mode?url=https://a.example/x");
        assertRefused("vuforiaview://lorlevik.com/command/share-logs?url=https://a.example/x");
        assertRefused("vuforiaview://lorlevik.com/command/toggle-feature-flag?feature=no-such-flag");
    }
}
