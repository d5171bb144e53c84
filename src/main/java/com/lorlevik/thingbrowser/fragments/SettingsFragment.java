/*
 * Builds the settings screen from one of two preference XML resources, chosen by
 * TGXUtils.isOnRealWearDevice(), and keeps the values it shows in step with the shared settings
 * held by TGXSettingsProvider. onCreate looks up the preferences the fragment later updates.
 * onResume registers the fragment as a change listener and onPause unregisters it, so
 * onSharedPreferenceChanged only refreshes summaries while the fragment is resumed. When
 * isOnRealWearDevice() is true, the procedure service URL category is shown or removed on resume
 * and on unhide. A confirmation dialog clears stored HTTP credentials, the procedure server URL
 * and cookies, then schedules a relaunch of SplashScreen and exits the process.
 */
package com.lorlevik.thingbrowser.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.SplashScreen;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;

import java.util.Objects;

/**
 * Preference keys are read once in onCreate and kept in fields, so onSharedPreferenceChanged can
 * compare the changed key against them without further resource lookups.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private MainActivity activity;
    private PreferenceScreen preferenceScreen;
    private String autoOpenExperienceKey;
    private CheckBoxPreference autoOpenExperiencePreference;
    private String experienceServiceUrlKey;
    private EditTextPreference urlPreference;
    /**
     * The procedure fields are assigned only in the isOnRealWearDevice() branch of onCreate and
     * stay null otherwise. Every use of them is guarded by the same check, or by a key match that
     * cannot succeed while procedureServiceUrlKey is null.
     */
    private String procedureServiceUrlCategoryKey;
    private PreferenceCategory procedurePreferenceCategory;
    private String procedureServiceUrlKey;
    private Preference procedurePreference;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Captured first because the key lookups, action bar setup and dialogs all go through this
        // MainActivity reference; the cast fails if the host is a different activity class.
        activity = (MainActivity) getActivity();
        super.onCreate(savedInstanceState);
        // Both XML resources must define every key that is looked up unconditionally below (clear
        // credentials, auto-open, experience URL, version). findPreference returns null for an
        // absent key, and the later calls on that result would throw.
        if (TGXUtils.isOnRealWearDevice()) {
            addPreferencesFromResource(R.xml.preferences_for_realwear);
        } else {
            addPreferencesFromResource(R.xml.preferences);
        }

        // Kept so updateExperienceServiceForProcedureSetting can add or remove the procedure
        // category at the top level of the screen.
        preferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.preferenceScreen));

        Preference clearCredentials = findPreference(TGXUtils.getString(activity, R.string.settings_clear_credentials_key));
        // Returning true marks the click as handled; the actual clearing waits for the user to
        // confirm in the dialog.
        clearCredentials.setOnPreferenceClickListener(preference -> {
            clearCredentialsAndRestartApp();
            return true;
        });

        autoOpenExperienceKey = TGXUtils.getString(activity, R.string.settings_auto_open_experience_key);
        autoOpenExperiencePreference = (CheckBoxPreference) findPreference(autoOpenExperienceKey);
    
        experienceServiceUrlKey = TGXUtils.getString(activity, R.string.settings_vuforia_experience_service_url_key);
        urlPreference = (EditTextPreference) findPreference(experienceServiceUrlKey);

        Preference versionPreference = findPreference(TGXUtils.getString(activity, R.string.settings_version_key));
        PackageInfo packageInfo = TGXUtils.getPackageInfo(activity, activity.getPackageName());
        // Formats the version name into the app_version string; if getPackageInfo returns null,
        // the literal "unknown" is shown instead.
        versionPreference.setSummary(String.format(
                TGXUtils.getString(activity, R.string.app_version),
                packageInfo != null ? packageInfo.versionName : "unknown"));

        // In this branch the help bubble checkbox is removed from its category so it is not shown.
        // In the other branch the procedure category and preference are looked up for later
        // updates instead.
        if (!TGXUtils.isOnRealWearDevice()) {
            String experienceCategoryKey = TGXUtils.getString(activity, R.string.experience_category);
            PreferenceCategory experiencePreferenceCategory =
                    (PreferenceCategory) findPreference(experienceCategoryKey);

            String showHelpBubbleKey = TGXUtils.getString(activity, R.string.settings_enable_experience_help_bubble);
            CheckBoxPreference showExperienceHelpBubbleCheckBox =
                    (CheckBoxPreference) findPreference(showHelpBubbleKey);
            experiencePreferenceCategory.removePreference(showExperienceHelpBubbleCheckBox);
        } else {
            procedureServiceUrlCategoryKey = TGXUtils.getString(activity, R.string.settings_vuforia_procedure_service_url_category_key);
            procedurePreferenceCategory = (PreferenceCategory) findPreference(procedureServiceUrlCategoryKey);
            procedureServiceUrlKey = TGXUtils.getString(activity, R.string.settings_vuforia_procedure_service_url_key);
            procedurePreference = findPreference(procedureServiceUrlKey);
        }
        // Lets onOptionsItemSelected receive the home (up) button press from the action bar.
        setHasOptionsMenu(true);
    }

    /**
     * Shows the procedure category, with the current procedure service URL as its summary, when
     * the stored procedure server URL differs from the default. It removes the category when they
     * are equal; Objects.equals treats two nulls as equal. Callers invoke it only when
     * isOnRealWearDevice() is true, because the procedure fields are null otherwise.
     */
    private void updateExperienceServiceForProcedureSetting() {
        if (!Objects.equals(TGXSettingsProvider.getProvider().getProcedureServerUrl(), TGXSettingsProvider.getProvider().getDefaultProcedureServerUrl())) {
            preferenceScreen.addPreference(procedurePreferenceCategory);

            procedurePreference.setSummary(TGXSettingsProvider.getProvider().getProcedureServiceUrl());
        } else {
            preferenceScreen.removePreference(procedurePreferenceCategory);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are compared against the cached field values. For the experience URL and the
        // procedure URL, the new string is read with an empty default; for auto-open, the
        // provider's own flag is read again rather than the changed value.
        if (key.equals(experienceServiceUrlKey)) {
            String value = sharedPreferences.getString(key, "");
            updateExperienceServiceUrlPreference(value);
        } else if (key.equals(autoOpenExperienceKey)) {
            autoOpenExperiencePreference.setChecked(TGXSettingsProvider.getProvider().isAutoOpenExperienceEnabled());
        } else if (key.equals(procedureServiceUrlKey)) {
            String value = sharedPreferences.getString(key, "");
            updateProcedureServiceUrlPreference(value);
        }
    }

    /**
     * Refreshes the URL summary from the stored text before listening again, since changes made
     * while paused were not delivered to onSharedPreferenceChanged.
     */
    public void onResume() {
        super.onResume();
        urlPreference.setSummary(urlPreference.getText());
        TGXSettingsProvider.getProvider().registerOnSharedPreferenceChangeListener(this);
        // FragmentUtils.isShown guards setting the action bar here. onCreateView and
        // onHiddenChanged also set it, covering first display and unhiding.
        if (FragmentUtils.isShown(this)) {
            setupActionBar();
        }

        if (TGXUtils.isOnRealWearDevice()) {
            procedurePreference.setSummary(TGXSettingsProvider.getProvider().getProcedureServiceUrl());
            updateExperienceServiceForProcedureSetting();
        }
    }

    /**
     * Pairs with the registration in onResume; without it the provider would keep calling this
     * fragment after it leaves the foreground.
     */
    public void onPause() {
        TGXSettingsProvider.getProvider().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Title, up arrow and content description are applied as soon as the view exists.
        setupActionBar();
        return view;
    }

    private void setupActionBar() {
        ActionBar actionBar = activity.getActivityActionBar();
        actionBar.setTitle(R.string.settings_fragment_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeActionContentDescription(R.string.return_button);
        actionBar.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For the home button, MainActivity handles leaving settings first. The event is consumed
        // only when isInAnExperience() is true; otherwise it falls through to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            activity.handleSettingsHomeAction();

            if (activity.isInAnExperience()) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding leaves the action bar alone, while showing again restores the settings title and
        // up arrow. On the special device type, the procedure category is re-evaluated in both
        // cases.
        if (!hidden) {
            setupActionBar();
        }

        if (TGXUtils.isOnRealWearDevice()) {
            updateExperienceServiceForProcedureSetting();
        }
    }

    /**
     * Updates the stored text, the summary and the dialog's edit field, then places the cursor at
     * the end of the text. url must be non-null; with an empty string the selection is 0.
     */
    private void updateExperienceServiceUrlPreference(String url) {
        urlPreference.setText(url);
        urlPreference.setSummary(url);

        urlPreference.getEditText().setText(url);
        urlPreference.getEditText().setSelection(url.length());
    }

    private void updateProcedureServiceUrlPreference(String url) {
        procedurePreference.setSummary(url);
    }

    /**
     * On confirmation, HTTP auth usernames and passwords are cleared from the WebView database and
     * the procedure server URL is set to an empty string. restartApplication runs only from the
     * removeAllCookies callback, so the exit waits for cookie removal to report back. The negative
     * and dismiss actions are null, and the positive button is labelled with R.string.restart.
     */
    private void clearCredentialsAndRestartApp() {
        showDialog(R.string.application_settings_clear_credentials_and_cookies_label,
                R.string.application_settings_clear_credentials_confirmation,
                () -> {
                    WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(activity.getApplicationContext());
                    webViewDatabase.clearHttpAuthUsernamePassword();

                    TGXSettingsProvider.getProvider().setProcedureServerUrl("");

                    CookieManager.getInstance().removeAllCookies(aBoolean -> restartApplication());
                },
                null, null,
                R.string.restart);
    }

    /**
     * Schedules SplashScreen to launch one second later through an RTC alarm, then ends the
     * process with exit status 2. FLAG_CANCEL_CURRENT replaces any pending intent left by an
     * earlier request with request code 0. If the alarm service is unavailable, the process exits
     * without a relaunch being scheduled.
     */
    private void restartApplication() {
        Intent intent = new Intent(activity, SplashScreen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, pendingIntent);
        }
        System.exit(2);
    }

    /**
     * Both dialog buttons, negative and positive, are recoloured with colorAccent in the show
     * listener.
     */
    private static final int[] dialogPositiveNegativeButtons =
            { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE };

    /**
     * Passes 0 as the button identifier, which selects the platform yes label for the positive
     * button.
     */
    protected void showDialog(int title, int message,
                              Runnable positiveAction, Runnable negativeAction, Runnable onDismissAction) {
        showDialog(title, message, positiveAction, negativeAction, onDismissAction, 0);
    }

    /**
     * positiveAction must be non-null, because the positive listener runs it unconditionally. A
     * null negativeAction leaves the negative button without a listener, so that button only
     * dismisses the dialog. The dismiss listener runs onDismissAction if one is set and then
     * informs MainActivity, mirroring updateVoiceCommandsOnDialogShow in the show listener.
     */
    protected void showDialog(int title, int message,
                              Runnable positiveAction, Runnable negativeAction, Runnable onDismissAction, int positiveButtonIdentifier) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(positiveButtonIdentifier != 0 ? positiveButtonIdentifier : android.R.string.yes,
                        (dialog1, whichButton) -> positiveAction.run())
                .setNegativeButton(android.R.string.no,
                        negativeAction != null ? ((dialog1, whichButton) -> negativeAction.run()) : null)
                .setOnDismissListener(dialog1 -> {
                    if (onDismissAction != null) {
                        onDismissAction.run();
                    }
                    this.activity.updateVoiceCommandsOnDialogDismiss(dialog1);
                })
                .create();
        // Dialog buttons are available from getButton only once the dialog is shown, so
        // recolouring happens in the show listener rather than right after create().
        dialog.setOnShowListener(dialog1 -> {
            for (int id : dialogPositiveNegativeButtons) {
                Button positive = dialog.getButton(id);
                positive.setTextColor(getResources().getColor(R.color.colorAccent));
            }
            this.activity.updateVoiceCommandsOnDialogShow(dialog);
        });

        dialog.show();
    }
}
