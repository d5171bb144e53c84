/*
 * Checks on a RealWear-marked device that the settings' procedure-service row shows the procedure
 * service URL and follows later changes to the procedure server. The test sets a server URL and
 * opens settings with the settings button. It finds the visible SettingsFragment among the
 * activity's fragments and compares the row's summary. It then changes the URL while the page
 * stays shown, and idles the screen so the summary can update.
 */
package com.lorlevik.thingbrowser.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.preference.Preference;

import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.DeviceTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.Screen;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.vuforiaview.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Settings on a RealWear headset, which show the procedure service. */
@RunWith(DeviceTestRunner.class)
@DeviceTestRunner.Device(manufacturer = "RealWear")
public class SettingsFragmentRealWearTest {

    @Test
    public void theProcedureServiceRowFollowsTheProcedureServerSetting() {
        TGXSettingsProvider settingsProvider = TGXSettingsProvider.getProvider();
        // Set before the activity starts, so the row's first summary is built from it.
        settingsProvider.setProcedureServerUrl("http://127.0.0.1:8080");
        MainActivity activity = AppHost.start().get();
        activity.findViewById(R.id.image_button_settings).performClick();
        Screen.idle();
        SettingsFragment settings = null;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // Only a visible SettingsFragment counts; if none is found, settings stays null and
            // the lookup below throws.
            if (fragment instanceof SettingsFragment && fragment.isVisible()) {
                settings = (SettingsFragment) fragment;
            }
        }
        Preference procedureService = settings.findPreference(activity.getString(R.string.settings_vuforia_procedure_service_url_key));
        // The first check compares against the provider's service URL rather than a literal, so it
        // holds whatever the provider derives from the server URL.
        assertEquals(settingsProvider.getProcedureServiceUrl(), procedureService.getSummary());

        // While the settings are shown, a sign-in elsewhere changes the procedure server.
        settingsProvider.setProcedureServerUrl("http://127.0.0.1:9090");
        Screen.idle();
        assertEquals("http://127.0.0.1:9090", procedureService.getSummary());
    }
}
