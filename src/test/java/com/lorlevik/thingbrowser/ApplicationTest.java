package com.lorlevik.thingbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.lorlevik.thingbrowser.DeviceTestRunner.Device;
import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingx.cordova.plugin.settings.ToggleableFeature;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's process start (Application.onCreate) with the telemetry and analytics services,
 * which stand-ins play here: what the app reports to them about the device.
 */
@RunWith(DeviceTestRunner.class)
public class ApplicationTest {

    /** The messages that the outside service's stand-in logged under its tag. */
    static List<String> logged(String tag) {
        // Keeps only each item's message text, in the order the items were logged, so tests can
        // compare plain strings.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    @Device(manufacturer = "RealWear inc.")
    public void startReportsTheDeviceAndStartsTheAnalytics() {
        assertEquals(Application.getContext(), RuntimeEnvironment.getApplication());

        // The Device annotation sets the manufacturer the runner reports; the first analytics
        // message must be the startup event carrying it and the category the app gives it.
        String startup = logged("FirebaseAnalytics").get(0);
        assertTrue(startup, startup.startsWith("Application_Startup {"));
        assertTrue(startup, startup.contains("HW_Manufacturer=RealWear inc."));
        assertTrue(startup, startup.contains("HW_Category=RealWear"));
        assertTrue(logged("FirebaseCrashlytics").contains("Custom key HW Manufacturer = RealWear inc."));

        assertEquals("init: app Vuforia View, schema ViewEventSchema.json, default procedure server true",
                logged("AnalyticsMessenger").get(0));
    }

    @Test
    public void turningOnTheTestAAnalyticsSettingSwitchesTheAnalyticsServer() throws Exception {
        // commit() writes the preference synchronously, so the event sent next already sees the
        // switch turned on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(ToggleableFeature.SWITCH_TO_TESTA_ANALYTICS_SERVER.getPreferenceName(), true).commit();
        AnalyticsService.sendTargetLoadedEvent("model");

        List<String> sent = logged("AnalyticsMessenger");
        String payload = sent.get(sent.size() - 1);
        JSONObject event = new JSONObject(payload.substring(payload.indexOf('{')));
        assertEquals("targetLoaded", event.getString("event"));
        assertEquals("TESTA", event.getString("endpoint"));
    }
}
