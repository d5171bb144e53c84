/*
 * Tests the overflow menu of the scanning view. Each test starts the local experience service and
 * the app in scan mode. menu() opens the popup, reads its titles as one string and closes it
 * again. The first test shows the items following the open page. The scanning page has only Reset
 * tracking, while an experience adds Share, a bookmark item and Download. Download stays disabled
 * until the page answers its metadata script, and is left out when the page can't be downloaded.
 * The second test shares an experience and parses the shared link back to the same URL.
 */
package com.lorlevik.thingbrowser;

import static com.lorlevik.thingbrowser.StandInRun.awaitLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.MainActivity.AppLinkCommand;
import com.lorlevik.thingbrowser.MainActivity.AppLinkCommandAndDataImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The overflow menu of the scanning view: its items as the open page allows, and sharing the experience. */
@RunWith(FreshProcessTestRunner.class)
public class MainActivityExperienceMenuTest {
    private ExperienceServiceStandIn standIn;
    private MainActivity activity;

    @Before
    public void startInScanMode() throws Exception {
        standIn = StandInRun.start(StandInRun.CONTENT);
        activity = AppHost.start().get();
        StandInRun.openScanMode(activity);
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /**
     * Closes the popup after reading it, so the next call opens a fresh one that reflects the
     * current page.
     */
    private String menu() {
        activity.findViewById(R.id.custom_action_bar_overflow_menu).performClick();
        Screen.idle();
        String titles = Screen.popupMenuTitles();
        activity.dismissPopupMenu();
        return titles;
    }

    /**
     * Loads the project's page, waits until it shows the title, and returns its URL.
     */
    private String open(String project, String title) {
        String url = standIn.url() + "/ExperienceService/content/projects/" + project + "/index.html";
        activity.loadUrl(url);
        awaitLoad(activity, url, title);
        return url;
    }

    @Test
    public void itemsFollowThePageItsBookmarkAndItsOfflineSupport() {
        // On the scanning experience, the only item is Reset tracking.
        assertEquals("Reset tracking", menu());

        open("conveyor-line", "Conveyor Line");
        // Until the page has told whether it can be downloaded, Download is shown but disabled.
        WebView webView = activity.getCordovaWebView();
        // Keeps the metadata script and its callback, so the menu can be checked while the page
        // has not yet answered.
        String metadataScript = shadowOf(webView).getLastEvaluatedJavascript();
        ValueCallback<String> pageAnswer = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        assertEquals("Share, Add bookmark, Download (disabled), Reset tracking", menu());
        // The page's answer comes now.
        webView.evaluateJavascript(metadataScript, pageAnswer);
        WebViewDriver.answerMetadataScript(activity);
        assertEquals("Share, Add bookmark, Download, Reset tracking", menu());

        activity.findViewById(R.id.custom_action_bar_overflow_menu).performClick();
        Screen.tapPopupMenuItem("Add bookmark");
        // Adding the bookmark makes the app ask the page again. Answering lets the menu show
        // Delete bookmark.
        WebViewDriver.answerMetadataScript(activity);
        assertEquals("Share, Delete bookmark, Download, Reset tracking", menu());

        open("engine-parts", "Engine Parts");
        WebViewDriver.answerMetadataScript(activity);
        // This project's metadata says it can't be downloaded, so Download is left out entirely.
        assertEquals("Share, Add bookmark, Reset tracking", menu());
    }

    @Test
    public void sharedLinkOpensTheSameExperience() {
        String url = open("pump-station", "Pump Station");
        activity.findViewById(R.id.custom_action_bar_overflow_menu).performClick();
        Screen.tapPopupMenuItem("Share");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Skips other started activities until the chooser, which wraps the share Intent.
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_experience_subject, "Pump Station"), share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text is the title, a blank line, and then the link.
        assertTrue(text, text.startsWith("Pump Station\n\n"));

        // Parsing with the app's own parser checks that the shared link is a viewExperience
        // command for the same URL.
        AppLinkCommandAndDataImpl link = activity.parseDeepLinkUri(Uri.parse(text.substring("Pump Station\n\n".length())));
        assertEquals(AppLinkCommand.viewExperience, link.command);
        assertEquals(url, link.data);
    }
}
