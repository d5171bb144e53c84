/*
 * These tests send plugin actions through a CordovaPage bridge on a MainActivity launched on the
 * scan tab. Each exec returns a callback id; answerTo reads its answer so far and await waits for
 * one. Commands are held until ArView.createSurface gives the engine's view a surface, so each
 * test chooses whether its exec calls come before or after that.
 */
package com.lorlevik.thingx.cordova.plugin.vuforia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lorlevik.vuforiaview.R;

import android.app.AlertDialog;

import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.fragments.MainTab;
import com.lorlevik.thingx.cordova.plugin.cordova.CordovaPage;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.utils.ErrorConstants;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The AR plugin's actions as the scanning experience calls them, with the engine stand-in
 * answering for the native engine.
 */
@RunWith(RobolectricTestRunner.class)
public class TGXVuforiaPluginTest {
    private static final String AR = "TGXVuforiaPlugin";

    private MainActivity main;
    private CordovaPage page;

    @Before
    public void startAppOnTheScanTab() {
        // This is set before start, and createSurface later fails unless the engine's view is
        // shown.
        TGXSettingsProvider.getProvider().setFirstTabOnAppLaunch(MainTab.ScanTab);
        main = AppHost.start().get();
        page = new CordovaPage(main).loadRequested().openBridge();
    }

    @Test
    public void sceneGraphActionWaitsForTheArViewAndAnswersFromTheEngine() throws Exception {
        String addGroup = page.exec(AR, "addGroup", "[\"tracker1\", \"group1\"]");
        // The pause gives the plugin time to answer early, so the null that follows means the
        // command is still held.
        Thread.sleep(300);
        assertNull("answered before the AR view had a surface", page.answerTo(addGroup));

        ArView.createSurface(main);

        CordovaPage.Answer answer = page.await(addGroup);
        assertEquals(PluginResult.Status.OK, answer.status);
        // A successful addGroup answers OK with empty text.
        assertEquals("", answer.text());
    }

    @Test
    public void cleanUpAndPauseDiscardsTheQueuedCommands() {
        String queued = page.exec(AR, "addGroup", "[\"tracker1\", \"group1\"]");
        // Sent while addGroup is still held, before any surface exists.
        String cleanUp = page.exec(AR, "cleanUpAndPause", "[]");

        // The held command gets its error answer without a surface being created.
        CordovaPage.Answer discarded = page.await(queued);
        assertEquals(PluginResult.Status.ERROR, discarded.status);
        assertEquals("Plugin reset; command discarded", discarded.text());

        ArView.createSurface(main);
        // cleanUpAndPause itself is answered only after the surface exists.
        assertEquals(PluginResult.Status.OK, page.await(cleanUp).status);
    }

    @Test
    public void missingRequiredArgumentIsAnArgumentsError() throws Exception {
        ArView.createSurface(main);
        // addGroup is given one argument instead of two.
        CordovaPage.Answer answer = page.await(page.exec(AR, "addGroup", "[\"tracker1\"]"));
        assertEquals(PluginResult.Status.ERROR, answer.status);
        // The error code is read from the answer's JSON under the ERROR_CODE key.
        assertEquals(ErrorConstants.PLUGIN_API_ARGUMENTS_ERROR, answer.json().getString(ErrorConstants.ERROR_CODE));
    }

    @Test
    public void initializeEndsInTheLicenceErrorDialog() {
        ArView.createSurface(main);
        CordovaPage.Answer answer = page.await(page.exec(AR, "initialize", "[]"));
        assertEquals(PluginResult.Status.ERROR, answer.status);

        // Besides the ERROR answer, the failure leaves a dialog showing the invalid-licence-key
        // message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.init_error_license_invalid_key), shadowOf(dialog).getMessage().toString());
    }
}
