package com.lorlevik.thingbrowser.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorlevik.stubs.webkit.ShadowCredentialsWebViewDatabase;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.Screen;
import com.lorlevik.thingbrowser.SplashScreen;
import com.lorlevik.thingx.cordova.plugin.cordova.TGXBasicAuthorizationHelper;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.vuforiaview.R;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Exercises the settings screen in a fresh app process, with ShadowCredentialsWebViewDatabase as
 * the web-view database's shadow. Before each test the settings button opens the screen, and the
 * visible SettingsFragment is kept. tap() clicks a preference's row in the list as a user would.
 * One test edits the experience service URL through its dialog. The other confirms clearing
 * credentials while a SecurityManager traps the app's System.exit, then checks the exit status,
 * the cleared auth and cookies, the reset procedure server and a relaunch alarm for SplashScreen.
 */
@RunWith(FreshProcessTestRunner.class)
@Config(shadows = ShadowCredentialsWebViewDatabase.class)
public class SettingsFragmentTest {
    private MainActivity activity;
    private SettingsFragment settings;

    @Before
    public void showSettings() {
        activity = AppHost.start().get();
        activity.findViewById(R.id.image_button_settings).performClick();
        // Idles so the fragment transaction started by the click has run before the fragments are
        // searched.
        Screen.idle();
        // If more than one visible SettingsFragment were present, the last one found would be
        // kept.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment && fragment.isVisible()) {
                settings = (SettingsFragment) fragment;
            }
        }
    }

    /** Taps the row of a preference in the settings list. */
    private void tap(Preference preference) {
        // Rows are looked up through the fragment's list view, so the preference must be on the
        // screen now shown.
        ListView list = settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Comparison is by identity, so the argument must be the very object the fragment
            // holds, as findPreference returns it.
            if (adapter.getItem(i) == preference) {
                // Clicking the list item, rather than calling the preference, takes the same path
                // a user's tap takes; a fresh row view from the adapter serves as the clicked
                // view.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Idles so any dialog the click opens is shown before the caller looks for it.
                Screen.idle();
                return;
            }
        }
        // A preference with no row in the list, such as one on another screen, fails the test
        // here.
        throw new AssertionError("No row for " + preference.getKey());
    }

    @Test
    public void anEditedExperienceServiceUrlReachesTheSettingsAndTheSummary() {
        // Defaults of the preferences are stored at the app's start.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains(activity.getString(R.string.settings_auto_open_experience_key)));
        // The version summary is compared literally, so this line must change with the app's
        // version.
        assertEquals("Version 9.2.0.2626", settings.findPreference(activity.getString(R.string.settings_version_key)).getSummary());

        EditTextPreference url = (EditTextPreference) settings.findPreference(activity.getString(R.string.settings_vuforia_experience_service_url_key));
        tap(url);
        // The dialog holds the preference's EditText under android.R.id.edit, which is set next.
        AlertDialog dialog = (AlertDialog) Screen.shownDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("http://127.0.0.1:8080");
        // Only the positive button commits the text; the setting and summary are read after
        // idling.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();

        assertEquals("http://127.0.0.1:8080", TGXSettingsProvider.getProvider().getExperienceServerUrl());
        assertEquals("http://127.0.0.1:8080", url.getSummary());
    }

    @Test
    public void clearingCredentialsClearsAuthAndCookiesResetsTheProcedureServerAndRelaunches() {
        TGXSettingsProvider.getProvider().setProcedureServerUrl("http://127.0.0.1:8080");
        TGXBasicAuthorizationHelper.rememberCredentials("127.0.0.1", "realm", activity, activity.getCordovaWebView(), "user", "secret", true);
        CookieManager.getInstance().setCookie("http://127.0.0.1:8080/", "session=1");

        tap(settings.findPreference(activity.getString(R.string.settings_clear_credentials_key)));
        // This confirm dialog is the AppCompat AlertDialog, unlike the framework one in the URL
        // test.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) Screen.shownDialog();
        assertEquals(activity.getString(R.string.restart), confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The current manager is kept so finally can put it back, whatever the click does.
        SecurityManager before = System.getSecurityManager();
        ExitTrap exit = new ExitTrap();
        System.setSecurityManager(exit);
        try {
            // When the app calls System.exit, ExitTrap records the status and throws a
            // SecurityException, which the catch below takes.
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screen.idle();
        } catch (SecurityException e) {
            // the app ended its process
        } finally {
            System.setSecurityManager(before);
        }

        // status stays null if the app never exited, so this also checks that the exit happened,
        // with status 2.
        assertEquals(Integer.valueOf(2), exit.status);
        assertFalse(WebViewDatabase.getInstance(activity).hasHttpAuthUsernamePassword());
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1:8080/"));
        assertEquals(TGXSettingsProvider.getProvider().getDefaultProcedureServerUrl(), TGXSettingsProvider.getProvider().getProcedureServerUrl());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The relaunch is read from the next scheduled alarm's PendingIntent, whose saved intent
        // names the component to start.
        ShadowPendingIntent relaunch = shadowOf(alarms.getNextScheduledAlarm().operation);
        assertEquals(SplashScreen.class.getName(), relaunch.getSavedIntent().getComponent().getClassName());
    }

    /** Keeps the test's process alive when the app ends its own, and notes the exit status. */
    private static final class ExitTrap extends SecurityManager {
        /**
         * Null until checkExit runs; after that it holds the status asked for.
         */
        Integer status;

        @Override
        public void checkExit(int status) {
            // The status is recorded before throwing, so it survives the exit being refused.
            this.status = status;
            throw new SecurityException("exit " + status);
        }

        /**
         * Every other permission check passes, so installing this manager blocks nothing but the
         * exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }
}
