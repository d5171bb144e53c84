/*
 * Tests the filter plugin registered under the service name CordovaAllowListPlugin, both through
 * the plugin manager's checks for navigation and external URLs and through exec calls from a page.
 * Setup keeps the activity controller so a test can pause the activity, and opens the page's
 * bridge first.
 */
package com.lorlevik.thingx.cordova.plugin.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingx.cordova.plugin.cordova.CordovaPage;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The navigation and intent filter, as the web view client asks the app's plugin manager. */
@RunWith(RobolectricTestRunner.class)
public class TGXIntentAndNavigationFilterPluginTest {
    private ActivityController<MainActivity> controller;
    private PluginManager pluginManager;
    private CordovaPage page;

    @Before
    public void startApp() {
        controller = AppHost.start();
        pluginManager = controller.get().getAppView().getPluginManager();
        page = new CordovaPage(controller.get()).loadRequested().openBridge();
    }

    @Test
    public void allowNavigationHoldsUntilTheNextPage() {
        String manual = "ftp://127.0.0.1/manuals/pump.pdf";
        // Not allowed before the page asks for it.
        assertFalse(pluginManager.shouldAllowNavigation(manual));

        // The page adds a wildcard pattern covering everything under the manuals path.
        CordovaPage.Answer answer = page.await(page.exec("CordovaAllowListPlugin", "allowNavigation",
                "[\"ftp://127.0.0.1/manuals/*\"]"));
        assertEquals(PluginResult.Status.OK, answer.status);
        assertTrue(pluginManager.shouldAllowNavigation(manual));

        // Loading another page is expected to drop the pattern the previous page added.
        page.load("file:///android_asset/www/ScanningExperience/index.html");
        assertFalse(pluginManager.shouldAllowNavigation(manual));
    }

    @Test
    public void allowedIntentsAreRefusedWhileTheAppIsPaused() {
        String deepLink = "vuforiaview://lorlevik.com/command/open-scan-mode";
        // The deep link may open while the activity is resumed.
        assertEquals(Boolean.TRUE, pluginManager.shouldOpenExternalUrl(deepLink));

        // Pausing through the controller is expected to turn the same deep link away.
        controller.pause();
        assertEquals(Boolean.FALSE, pluginManager.shouldOpenExternalUrl(deepLink));
    }
}
