/*
 * Checks the broadcasts the app sends to the device's voice system when the Device annotation
 * reports this manufacturer: the list of help commands and the request to rescan the UI. The
 * @Before method starts the app and loads the pump-station experience. Each test then reads the
 * newest intent with a given action from the application's recorded broadcasts through last().
 */
package com.lorlevik.thingx.cordova.plugin.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.DeviceTestRunner;
import com.lorlevik.thingbrowser.DeviceTestRunner.Device;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.StandInRun;
import com.lorlevik.vuforiaview.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Voice navigation on a device that reports itself as RealWear: WearHF reads the screen itself;
 * the app lists its unseen commands in the WearHF help and asks for a rescan when a popup shows.
 */
@RunWith(DeviceTestRunner.class)
@Device(manufacturer = "RealWear inc.")
public class RealWearVoiceRecognitionDelegateTest {

    private static final String HELP_COMMANDS = "com.realwear.wearhf.intent.action.UPDATE_HELP_COMMANDS";
    private static final String REFRESH_UI = "com.realwear.wearhf.intent.action.REFRESH_UI";

    private MainActivity activity;
    private ShadowApplication broadcasts;

    @Before
    public void startWithAnExperience() {
        activity = AppHost.start().get();
        broadcasts = shadowOf(RuntimeEnvironment.getApplication());
        // The first test expects a HELP_COMMANDS broadcast to have been sent once this page has
        // loaded under the title Pump Station.
        StandInRun.pageLoads(activity, "http://127.0.0.1/ExperienceService/content/projects/pump-station/index.html", "Pump Station");
    }

    @Test
    public void experienceListsItsCommandsSortedInTheHelp() {
        Intent help = last(HELP_COMMANDS);
        assertNotNull(help);
        // The list arrives sorted, so Back comes before More options.
        assertEquals(Arrays.asList("Back", "More options"),
                help.getStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS"));
        assertEquals(activity.getPackageName(), help.getStringExtra("com.realwear.wearhf.intent.extra.SOURCE_PACKAGE"));

        // Back in the scanning experience, the experience's commands leave the help.
        StandInRun.pageLoads(activity, StandInRun.SCANNING_EXPERIENCE, "Scan");
        // Loading the scanning experience sends a newer list, and that list is empty rather than
        // absent, so the earlier commands are replaced.
        assertEquals(Arrays.asList(), last(HELP_COMMANDS).getStringArrayListExtra("com.realwear.wearhf.intent.extra.HELP_COMMANDS"));
    }

    @Test
    public void experienceMenuPopupAsksWearHfToRescan() {
        // Clearing first means any REFRESH_UI found afterwards comes from this popup rather than
        // from startup.
        broadcasts.clearBroadcastIntents();
        activity.findViewById(R.id.custom_action_bar_overflow_menu).performClick();
        // The rescan is not sent at the click itself; it appears only after 250 ms of main-looper
        // time has run.
        assertNull(last(REFRESH_UI));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNotNull(last(REFRESH_UI));
    }

    private Intent last(String action) {
        List<Intent> sent = broadcasts.getBroadcastIntents();
        // Scanning from the end returns the most recent intent with the action, or null if none
        // was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
