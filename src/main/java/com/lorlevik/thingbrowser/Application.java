/*
 * Sets up process-wide state when the app process starts: log levels, crash-report keys, a startup
 * analytics event, the settings provider, the database, storage cleanup, the HTTP cache and the
 * cookie policy. onCreate runs these steps in a fixed order because later steps read what earlier
 * ones set, such as the static context and the settings provider. Three preference listeners keep
 * log verbosity, HTTP cache verbosity and the analytics server choice in step with later
 * preference changes. Static helpers give the rest of the package the application context and a
 * cold-start flag.
 */
package com.lorlevik.thingbrowser;

import static android.util.Log.DEBUG;
import static android.util.Log.INFO;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import androidx.core.os.ConfigurationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorlevik.thingbrowser.database.BookmarksHelper;
import com.lorlevik.thingbrowser.database.DatabaseHelper;
import com.lorlevik.thingbrowser.database.DatabaseManager;
import com.lorlevik.thingbrowser.database.OfflineExperiencesHelper;
import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingbrowser.utils.WrappedHttpResponseCache;
import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXNativeInterface;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingKeys;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.settings.ToggleableFeature;
import com.lorlevik.thingx.cordova.plugin.sxsl.ImageCache;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Static fields here are shared by every caller in the process and are filled in by onCreate, so
 * they hold their defaults until it has run.
 */
public class Application extends android.app.Application {

    /**
     * Static because the static helpers and the background time-zone thread use it too.
     */
    private static final TGXLogger log = new TGXLogger(Application.class);

    /**
     * Holds the application context, not an activity, so it lives as long as the process;
     * getContext returns null until onCreate stores it.
     */
    private static Context context;
    /**
     * True in every new process, since static fields start fresh; only clearColdStart turns it
     * false, and nothing sets it back.
     */
    private static boolean coldStart = true;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before any other step so that calls further down, such as
        // TGXUtils.deleteDataSetFiles(getContext()), get a non-null context.
        context = this.getApplicationContext();
        // Elapsed time from here is logged at the end of onCreate, and only when debug logging is
        // on.
        final long startTimeNanos = System.nanoTime();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Applied before logging is prepared and before any message is written, so the first
        // startup messages already obey the verbose-logging preference.
        updateLogVerbosity(prefs);
        // Changes to any preference key reach this listener, which filters on the verbose-logging
        // key itself.
        prefs.registerOnSharedPreferenceChangeListener(Application::logVerbosityPreferenceListener);

        LogConfigurator.prepareLogging(this);
        logOverallLogLevel();

        // Each setCrashlyticsString call both attaches the value to crash reports and writes it to
        // the log at INFO.
        setCrashlyticsString("Android Build", Build.DISPLAY);
        setCrashlyticsString("HW Manufacturer", Build.MANUFACTURER);
        setCrashlyticsString("HW Model", Build.MODEL);

        // Kept in a local because the same string goes into the crash keys here and into the
        // analytics bundle below.
        final String supportedABIs = Arrays.toString(Build.SUPPORTED_ABIS);
        setCrashlyticsString("Supported ABIs", supportedABIs);

        setCrashlyticsString("Build Type", "release");
        setCrashlyticsString("Build Flavor", "genuine");

        // For example, a device reporting 0x30002 yields "3.2".
        final String openGLESVersion = getOpenGLESVersionAsString();
        setCrashlyticsString("OpenGL ES Version", openGLESVersion);

        // "none" is used when the package info lookup for com.google.ar.core gives null.
        final String arCoreVersion = getVersion("com.google.ar.core", "none");
        setCrashlyticsString("ARCore Version", arCoreVersion);

        final String locales = ConfigurationCompat.getLocales(getResources().getConfiguration()).toString();
        setCrashlyticsString("Locales", locales);

        // Set app name
        TGXUtils.setAppName("VuforiaView");

        // Log the time zone in a background thread
        final Thread logTimeZone = new Thread(Application::logTimeZone);
        // The thread is named so it can be told apart in thread dumps; it is started here so the
        // time-zone formatting does not delay onCreate.
        logTimeZone.setName("log-info-in-background-at-startup");
        logTimeZone.start();

        // Clean up any existing dataset files
        TGXUtils.deleteDataSetFiles(getContext());

        log.log(INFO, "Android Version: %s", Build.VERSION.RELEASE);

        // "unknown" appears only if the lookup of the app's own package gives null.
        final String appVersion = getVersion(getPackageName(), "unknown");
        log.log(INFO, "Application Version: %s", appVersion);

        // Must run before AnalyticsService.init and initializeGalleryVisitPrefs, because both read
        // TGXSettingsProvider.getProvider().
        final TGXSettingsProvider settings = initSettingsProvider();

        // Read from the provider that was just initialized, after initSettingsProvider has loaded
        // the preference defaults.
        final String enabledFeatureFlags = settings.getEnabledToggleableFeatures().toString();
        setCrashlyticsString("Feature Flags", enabledFeatureFlags);
        CrashlyticsWrapper.log("Feature flags enabled at startup: " + enabledFeatureFlags);

        // Send device info to Firebase Analytics
        Bundle bundle = new Bundle();
        // These keys use underscores where the crash keys use spaces. The values are the same
        // strings as above, plus the device category.
        bundle.putString("Supported_ABIs", supportedABIs);
        bundle.putString("HW_Manufacturer", Build.MANUFACTURER);
        bundle.putString("HW_Model", Build.MODEL);
        bundle.putString("HW_Category", getDeviceCategory());
        bundle.putString("Android_Version", Build.VERSION.RELEASE);
        bundle.putString("Application_Version", appVersion);
        bundle.putString("OpenGL_ES_Version", openGLESVersion);
        bundle.putString("ARCore_Version", arCoreVersion);
        bundle.putString("Locales", locales);

        // Sent once per process start, because onCreate runs once per process.
        this.mFirebaseAnalytics.logEvent("Application_Startup", bundle);

        AnalyticsService.init(this, TGXSettingsProvider.getProvider().isDefaultProcedureServerUrl());

        initializeGalleryVisitPrefs();

        // The helper is built with this application and handed to DatabaseManager, so database
        // access elsewhere depends on this line having run.
        DatabaseManager.initializeInstance(new DatabaseHelper(this));

        // tmp folder cleanup
        File tmpDir = new File(this.getFilesDir(), "tmp");
        // A failed mkdir is only logged, and startup carries on.
        if (!tmpDir.exists()) {
            if (!tmpDir.mkdir())
                log.e("Failed to create tmp directory");
        }
        // clean up the tmp folder
        log.log(DEBUG, "Cleaning up temp directory %s...", tmpDir);
        // Removes the entries that earlier runs left inside tmp. The directory itself is kept for
        // later use.
        TGXUtils.deleteFiles(log, tmpDir.listFiles());
        log.log(DEBUG, "Finished cleaning up temp directory %s", tmpDir);

        // bookmarks folder cleanup
        final BookmarksHelper bookmarksHelper = BookmarksHelper.getInstance(this);
        // Both helpers are singletons obtained with this context, and each tidies its own storage
        // once per start.
        bookmarksHelper.cleanupStorage();

        final OfflineExperiencesHelper offlineExperiencesHelper = OfflineExperiencesHelper.getInstance(this);
        offlineExperiencesHelper.cleanupStorage();

        // The cache is installed before its verbosity is set and before the cache listener is
        // registered.
        WrappedHttpResponseCache.install(this);
        updateHttpCacheVerbosity(prefs);
        // Reads the stored preference once at start and has no change listener, so toggling it
        // only takes effect on the next start.
        clearCookiesOnAppStartup(prefs);
        prefs.registerOnSharedPreferenceChangeListener(Application::httpCacheVerbosityPreferenceListener);
        prefs.registerOnSharedPreferenceChangeListener(Application::enableAnalyticsTestADBPreferenceListener);

        // Applies the stored choice once at start. The listener registered just above only reacts
        // to later changes.
        if (settings.shouldUseAnalyticsTestADB()) {
            AnalyticsService.switchToTestAServer();
        }
        UniversalLinkStatusManager.getInstance().checkUniversalLinkAvailability(this);

        // The guard means the time difference is computed only when it will actually be logged.
        if (log.isLoggable(DEBUG)) {
            log.log(DEBUG, "onCreate took %s ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNanos));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the "Locales" crash key current after a locale change. Unlike at startup, the new
        // value is not written to the log.
        CrashlyticsWrapper.setString("Locales", ConfigurationCompat.getLocales(newConfig).toString());
    }

    private static void updateLogVerbosity(final SharedPreferences prefs) {
        // Falls back to the feature's own default when the user never set the preference.
        final boolean verboseLogging = prefs.getBoolean(
                ToggleableFeature.VERBOSE_LOGGING.getPreferenceName(),
                ToggleableFeature.VERBOSE_LOGGING.isEnabledByDefault());
        // Level 0 lets every message through
        TGXLogger.setOverallLogLevel(verboseLogging ? 0 : INFO);
    }

    private static void logVerbosityPreferenceListener(final SharedPreferences prefs, final String key) {
        // This is called for every changed key, so the name check stops other preferences from
        // resetting the log level.
        if (ToggleableFeature.VERBOSE_LOGGING.getPreferenceName().equals(key)) {
            updateLogVerbosity(prefs);
            logOverallLogLevel();
            // Called only after the new level is set and logged.
            TGXNativeInterface.newInstance();
        }
    }

    private static void logOverallLogLevel() {
        log.log(INFO, "Overall log level set to %d", TGXLogger.getOverallLogLevel());
    }

    private static void updateHttpCacheVerbosity(final SharedPreferences prefs) {
        // Same pattern as the log verbosity: the stored value, or the feature default if it was
        // never set.
        final boolean verboseHttpCache = prefs.getBoolean(
                ToggleableFeature.VERBOSE_HTTP_CACHE.getPreferenceName(),
                ToggleableFeature.VERBOSE_HTTP_CACHE.isEnabledByDefault());
        WrappedHttpResponseCache.setVerbose(verboseHttpCache);
    }

    private static void httpCacheVerbosityPreferenceListener(final SharedPreferences prefs, final String key) {
        // Ignores every key except the HTTP-cache verbosity one.
        if (ToggleableFeature.VERBOSE_HTTP_CACHE.getPreferenceName().equals(key)) {
            updateHttpCacheVerbosity(prefs);
        }
    }

    /**
     * Acts in one direction only. When the preference becomes true, the server is switched. When
     * it becomes false, nothing here changes the server.
     */
    private static void enableAnalyticsTestADBPreferenceListener(final SharedPreferences preferences, final String key) {
        if (ToggleableFeature.SWITCH_TO_TESTA_ANALYTICS_SERVER.getPreferenceName().equals(key)) {
            final boolean shouldUseAnalyticsTestADB = preferences.getBoolean(
                    ToggleableFeature.SWITCH_TO_TESTA_ANALYTICS_SERVER.getPreferenceName(),
                    ToggleableFeature.SWITCH_TO_TESTA_ANALYTICS_SERVER.isEnabledByDefault());
            if (shouldUseAnalyticsTestADB) {
                AnalyticsService.switchToTestAServer();
            }
        }
    }

    private static void clearCookiesOnAppStartup(final SharedPreferences prefs) {
        final boolean removeCookiesOnStartup = prefs.getBoolean(
                ToggleableFeature.CLEAR_COOKIES_ON_APP_STARTUP.getPreferenceName(),
                ToggleableFeature.CLEAR_COOKIES_ON_APP_STARTUP.isEnabledByDefault());
        if (removeCookiesOnStartup) {
            // With a null callback, startup does not wait for the removal to finish.
            CookieManager.getInstance().removeAllCookies(null);
        }
    }

    /**
     * Runs on the background thread started in onCreate. The isLoggable check skips the time-zone
     * work when INFO is filtered out.
     */
    private static void logTimeZone() {
        if (log.isLoggable(INFO)) {
            final TimeZone timeZone = TimeZone.getDefault();
            final Date now = new Date();
            final boolean inDaylightTime = timeZone.inDaylightTime(now);
            // Picks the daylight or standard name that matches the current instant, always in
            // English whatever the device locale is.
            final String displayName = timeZone.getDisplayName(inDaylightTime, TimeZone.LONG, Locale.ENGLISH);
            final String offset = getTimeZoneDisplayOffset(timeZone, now.getTime());
            log.log(INFO, "TimeZone: %s (%s, offset: %s)", timeZone.getID(), displayName, offset);
        }
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Formats the zone offset at the given instant as sign, hours and optional parts. For example,
     * 19800000 ms gives hours 5, leaves 1800000 ms, and so gives minutes 30, for "+5:30". An
     * offset of -10800000 ms gives "-3", and zero gives "+0".
     */
    private static String getTimeZoneDisplayOffset(final TimeZone timeZone, final long timeMillis) {
        long offsetMillis = timeZone.getOffset(timeMillis);
        final char prefix;
        // The sign is taken first and the value made positive, so the hour and minute arithmetic
        // below works on magnitudes only.
        if (offsetMillis < 0) {
            prefix = '-';
            offsetMillis = -offsetMillis;
        } else {
            prefix = '+';
        }
        final long hours = TimeUnit.MILLISECONDS.toHours(offsetMillis);
        final StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        builder.append(hours);
        offsetMillis -= TimeUnit.HOURS.toMillis(hours);
        // Minutes, and after them seconds, are added only when a remainder is left, so whole-hour
        // zones print just the hour.
        if (offsetMillis > 0) {
            final long minutes = TimeUnit.MILLISECONDS.toMinutes(offsetMillis);
            builder.append(':');
            // Zero-pads single-digit minutes, so 5 minutes prints as ":05".
            if (minutes < 10) {
                builder.append('0');
            }
            builder.append(minutes);
            offsetMillis -= TimeUnit.MINUTES.toMillis(minutes);
            if (offsetMillis > 0) {
                // A remainder under a minute prints as a float. For example, 5000 ms gives 5.0,
                // which is padded to "05.0".
                final float seconds = offsetMillis / 1000f;
                builder.append(':');
                if (seconds < 10) {
                    builder.append('0');
                }
                builder.append(seconds);
            }
        }
        return builder.toString();
    }

    private static void setCrashlyticsString(final String key, final String value) {
        CrashlyticsWrapper.setString(key, value);
        // The log line is written even when the value is null, in which case it shows as "null".
        log.log(INFO, "%s: %s", key, value);
    }

    private String getVersion(final String packageName, final String notInstalledVersionValue) {
        final PackageInfo packageInfo = TGXUtils.getPackageInfo(this, packageName);
        // Returns the fallback only when the package info is null. Otherwise it returns
        // versionName as it stands.
        return packageInfo != null ? packageInfo.versionName : notInstalledVersionValue;
    }

    private void initializeGalleryVisitPrefs() {
        final boolean isFirstStart = TGXSettingsProvider.getProvider().isFirstStart();
        // Writes the clean-install marker only on a first start. commit() writes synchronously, so
        // the flag is stored before onCreate goes on.
        if (isFirstStart) {
            final SharedPreferences prefs = getSharedPreferences("VISITED_GALLERY_EXPERIENCES_PREFERENCES", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("GALLERY_IS_CLEAN_INSTALL", true).commit(); //only gets executed on first start after clean install
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ImageCache.getInstance().onTrimMemory(level);
    }

    static boolean isColdStart() {
        // Lets other classes in the package tell the first launch of this process apart from later
        // ones.
        return Application.coldStart;
    }

    static void clearColdStart() {
        // Once called, isColdStart returns false for the rest of the process lifetime.
        Application.coldStart = false;
    }

    private TGXSettingsProvider initSettingsProvider() {
        // If the provider already exists, it is returned as is, and the key setup, default loading
        // and markStart below are skipped.
        if (TGXSettingsProvider.isInitialized()) {
            return TGXSettingsProvider.getProvider();
        }

        final TGXSettingKeys settingKeys = new TGXSettingKeys();
        // Each key name comes from a string resource, so the names are defined in resources rather
        // than in this code.
        settingKeys.setExperienceServerUrlKey(TGXUtils.getString(getBaseContext(), R.string.settings_vuforia_experience_service_url_key));
        settingKeys.setProcedureServerUrlKey(TGXUtils.getString(getBaseContext(), R.string.settings_vuforia_procedure_server_url_key));
        settingKeys.setUserOrgId(TGXUtils.getString(getBaseContext(), R.string.settings_user_organization_key));
        settingKeys.setUserInfo(TGXUtils.getString(getBaseContext(), R.string.settings_user_info_key));
        settingKeys.setVibrationKey(TGXUtils.getString(getBaseContext(), R.string.settings_vibration_key));
        settingKeys.setSoundKey(TGXUtils.getString(getBaseContext(), R.string.settings_sound_key));
        settingKeys.setFirstRunKey(TGXUtils.getString(getBaseContext(), R.string.settings_first_run_key));
        settingKeys.setAutoOpenExperienceKey(TGXUtils.getString(getBaseContext(), R.string.settings_auto_open_experience_key));
        settingKeys.setFirstSingleExperienceLoadKey(TGXUtils.getString(getBaseContext(), R.string.settings_first_single_experience_load_key));
        settingKeys.setShowScanHint(TGXUtils.getString(getBaseContext(), R.string.settings_show_scan_hint_key));
        settingKeys.setFirstTabOnAppLaunch(TGXUtils.getString(getBaseContext(), R.string.settings_first_tab_on_app_launch));
        settingKeys.setExperienceSubTab(TGXUtils.getString(getBaseContext(), R.string.settings_experience_sub_tab));
        settingKeys.setLibraryTab(TGXUtils.getString(getBaseContext(), R.string.settings_library_tab));

        // Enable help bubble for experience screen on Realwear
        if (TGXUtils.isOnRealWearDevice()) {
            // This key is set only when isOnRealWearDevice() is true. On other devices it keeps
            // whatever value TGXSettingKeys starts with.
            settingKeys.setEnableExperienceHelpBubble(TGXUtils.getString(getBaseContext(), R.string.settings_enable_experience_help_bubble));
        }
        // The RealWear-device check is made a second time below to choose which defaults file to
        // load. setDefaultValues fills in only keys that have no stored value yet, so user choices
        // survive.
        final TGXSettingsProvider settings = TGXSettingsProvider.initProvider(this, settingKeys);

        // Load shared preference default values
        if (TGXUtils.isOnRealWearDevice()) {
            // Set default preference values for RealWear
            PreferenceManager.setDefaultValues(this, R.xml.preferences_for_realwear, true);
        } else {
            // Set default preference values for all other devices
            PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
        }

        // Called after the defaults are loaded, and only on the path that created the provider.
        settings.markStart();
        return settings;
    }

    private String getOpenGLESVersionAsString() {
        final int openGLESVersion = getOpenGLESVersionFromActivityManager();
        // The major and minor parts are split out of the packed int and joined with a dot.
        return Integer.toString(getMajorOpenGLESVersion(openGLESVersion)) + "." + getMinorOpenGLESVersion(openGLESVersion);
    }

    private int getOpenGLESVersionFromActivityManager() {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion packs the major version into the high 16 bits and the minor version into
        // the low 16 bits.
        if (configurationInfo.reqGlEsVersion != ConfigurationInfo.GL_ES_VERSION_UNDEFINED) {
            return configurationInfo.reqGlEsVersion;
        }
        return 0x10000; // OpenGL ES 1.0
    }

    private static String getDeviceCategory() {
        // RealWear is checked before Dalvefen, so a device matching both is reported as RealWear.
        if (TGXUtils.isOnRealWearDevice()) {
            return "RealWear";
        } else if (TGXUtils.isOnDalvefenDevice()) {
            return "Dalvefen";
        } else {
            return "General";
        }
    }

    private static int getMajorOpenGLESVersion(final int openGLESVersion) {
        // Masks off the low half and then shifts it down. For example, 0x30002 becomes 0x30000 and
        // then 3.
        return (openGLESVersion & 0xFFFF0000) >> 16;
    }

    private static int getMinorOpenGLESVersion(final int openGLESVersion) {
        // Keeps only the low half. For example, 0x30002 gives 2.
        return openGLESVersion & 0xFFFF;
    }
}
