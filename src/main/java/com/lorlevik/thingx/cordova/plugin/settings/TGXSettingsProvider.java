/*
 * Wraps the app's default SharedPreferences as a process-wide singleton that reads typed settings
 * through a key cache and writes them with synchronous commits. initProvider must run once before
 * any getter, because getProvider and the private readers throw IllegalStateException otherwise.
 * The provider registers itself for preference changes, keeps the cache in step with each change
 * and then forwards the event to its own listeners. Server URLs fall back to built-in defaults,
 * some chosen by the development-server feature flag, and tab choices are stored as enum names.
 * Feature flags from ToggleableFeature go through the same cache and are reported to
 * CrashlyticsWrapper whenever one is set.
 */
package com.lorlevik.thingx.cordova.plugin.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorlevik.thingbrowser.fragments.LibraryTab;
import com.lorlevik.thingbrowser.fragments.MainTab;
import com.lorlevik.thingbrowser.fragments.experience.ExperiencesTab;
import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class TGXSettingsProvider implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String CRASHLYTICS_FEATURE_FLAG_KEY = "Feature Flags";

    private static final TGXLogger log = new TGXLogger(TGXSettingsProvider.class);

    /**
     * Set once by initProvider and never cleared, so any second initProvider call throws.
     */
    private static TGXSettingsProvider instance;
    private SharedPreferences sharedPreferences;
    private final TGXSettingKeys settingKeys;
    /**
     * Memoized first-run flags: null until first read, after which the stored preference is no
     * longer consulted for them.
     */
    private Boolean isFirstStart;
    private Boolean isFirstSingleExperienceLoad;
    /**
     * Values by key, filled on the first read of a key (including the default used on a miss) and
     * updated from change events; ConcurrentHashMap accepts no null keys or values.
     */
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    private final static String USER_SERVER_URL = "/account-service/v2/users/logged-in";
    private final static String PROCEDURE_SERVER_URL = "/ExperienceService/%s/id-resolution/resolutions?key=urn:vuforia:nokey";
    private final static String DEFAULT_SERVER_URL = "https://experience.example";
    private final static String DEFAULT_DEV_SERVER_URL = "https://gallery-dev.example";
    private final static String DEFAULT_PROCEDURE_SERVER_URL = "https://procedures.example";
    private final static String GALLERY_DEV_SERVER_URL = "https://gallery-dev.example";
    private final static String GALLERY_SERVER_URL = "https://gallery.example";

    /**
     * A copy-on-write set lets a listener unregister itself while being notified, and adding the
     * same listener twice keeps one entry.
     */
    private final Collection<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new CopyOnWriteArraySet<>();

    private TGXSettingsProvider(SharedPreferences sharedPreferences, TGXSettingKeys settingKeys) {
        this.sharedPreferences = sharedPreferences;
        this.settingKeys = settingKeys;
    }

    public static TGXSettingsProvider initProvider(Context context, TGXSettingKeys settingKeys){
        if (instance != null) {
            throw new IllegalStateException("TGXSettingsProvider is already initialized");
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        instance = new TGXSettingsProvider(sharedPreferences, settingKeys);
        // Registering the provider itself is what keeps the cache current when any code writes to
        // these preferences.
        sharedPreferences.registerOnSharedPreferenceChangeListener(instance);
        return instance;
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        listeners.add(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        listeners.remove(listener);
    }

    public static TGXSettingsProvider getProvider(){
        TGXSettingsProvider result = instance;
        if(result == null){
            throw new IllegalStateException("TGXSettingsProvider was not initialized by activity");
        }else{
            return result;
        }
    }

    public static boolean isInitialized(){
        return instance != null;
    }

    private void assertInitialization(){
        if(instance == null){
            throw new IllegalStateException("TGXSettingsProvider was not initialized by activity");
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s){
        // Reading through getAll caches the value with the type it was written as, e.g. a Boolean
        // after putBoolean, which the typed getters then cast.
        Object preferenceValue = sharedPreferences.getAll().get(s);
        // The cache map rejects null keys and values: a null key means all preferences were cleared,
        // a null value means the preference was removed.
        if (s == null) {
            cache.clear();
        } else if (preferenceValue == null) {
            cache.remove(s);
        } else {
            cache.put(s, preferenceValue);
        }

        // When the setting change occurs, the newer version of sharedPreferences needs to be referenced.
        this.sharedPreferences = sharedPreferences;
        // Listeners run after the cache is updated, so a getter called from a listener already
        // sees the new value.
        for (SharedPreferences.OnSharedPreferenceChangeListener listener : listeners) {
            listener.onSharedPreferenceChanged(sharedPreferences, s);
        }
    }

    /**
     * A cached value is returned without looking at defValue, so the default used on the first
     * read of a key stays in effect until a change event for that key; the cached object must be a
     * String or the cast throws ClassCastException.
     */
    private String getStringPreference(String key, String defValue){
        assertInitialization();
        if(cache.containsKey(key)){
            return (String)cache.get(key);
        }else{
            String value = sharedPreferences.getString(key, defValue);
            cache.put(key, value);
            return value;
        }
    }

    /**
     * Missing string settings read as empty, which the URL getters treat as unset.
     */
    private String getStringPreference(String key){
        return getStringPreference(key, "");
    }

    /**
     * Missing booleans read as true with this overload, so vibration and sound count as on until
     * they are turned off.
     */
    private boolean getBooleanPreference(String key){
        return getBooleanPreference(key, true);
    }

    private boolean getBooleanPreference(String key, boolean defValue) {
        assertInitialization();
        if(cache.containsKey(key)){
            Object value = cache.get(key);
            return (Boolean)value;
        }else{
            boolean value = sharedPreferences.getBoolean(key, defValue);
            cache.put(key, value);
            return value;
        }
    }

    public String getDefaultServerUrl() {
        return  getValue(ToggleableFeature.DEV_SERVER_AS_DEFAULTS) ? DEFAULT_DEV_SERVER_URL : DEFAULT_SERVER_URL;
    }

    //this is different from getDefaultServerUrl(), the difference is that this one will not reflect experience server url setting changes
    public String getGalleryServerUrl() {
        return  getValue(ToggleableFeature.DEV_SERVER_AS_DEFAULTS) ? GALLERY_DEV_SERVER_URL : GALLERY_SERVER_URL;
    }

    //if serverUrl is NULL, "default" (procedure server) is used
    public String getUserServerUrl(String serverUrl){
        if(serverUrl == null)
            serverUrl = getProcedureServerUrl();
        return serverUrl + USER_SERVER_URL;
    }

    public String getProcedureServiceUrl(){
        // The org id fills the %s of the path; an empty org id, as stored by
        // setProcedureServerUrl, leaves an empty segment between the service name and
        // id-resolution.
        return getProcedureServerUrl() + String.format(PROCEDURE_SERVER_URL, getUserOrgId());
    }

    public String getExperienceServerUrl() {
        // An unset key and a stored empty string both fall back to the default, whose value
        // follows the development-server flag at call time.
        String url = getStringPreference(settingKeys.getExperienceServerUrlKey());
        if (url == null || url.isEmpty()) {
            url = getDefaultServerUrl();
        }
        return url;
    }

    public String getProcedureServerUrl() {
        String url = getStringPreference(settingKeys.getProcedureServerUrlKey());
        if (url == null || url.isEmpty()) {
            url = DEFAULT_PROCEDURE_SERVER_URL;
        }
        return url;
    }

    public boolean isDefaultProcedureServerUrl() {
        // Also true when no procedure URL is stored, because the getter falls back to this same
        // constant.
        return getProcedureServerUrl().equals(DEFAULT_PROCEDURE_SERVER_URL);
    }

    public String getDefaultProcedureServerUrl() {
        return DEFAULT_PROCEDURE_SERVER_URL;
    }

    public void setExperienceServerUrl(String url) {        sharedPreferences.edit()
                .putString(settingKeys.getExperienceServerUrlKey(), url).commit();
    }

    public String getUserOrgId() {       return getStringPreference(settingKeys.getUserOrgId());
    }

    public void setUserOrgId(String orgId) {
        sharedPreferences.edit()
                .putString(settingKeys.getUserOrgId(), orgId).commit();
    }

    public String getUserInfo() {
        return getStringPreference(settingKeys.getUserInfo());
    }

    public void setUserInfo(String userId) { sharedPreferences.edit()
            .putString(settingKeys.getUserInfo(), userId).commit();
    }

    public boolean isExperienceServerUrlPreferenceSet() {
        String url = getStringPreference(settingKeys.getExperienceServerUrlKey());
        return url != null && !url.isEmpty();
    }

    public void setProcedureServerUrl(String url) {
        // The org id and user info are blanked before the new URL is written; each write is its
        // own commit, so change listeners fire three times.
        getProvider().setUserOrgId("");
        getProvider().setUserInfo("");
        sharedPreferences.edit()
                .putString(settingKeys.getProcedureServerUrlKey(), url).commit();
    }

    public boolean isProcedureServerUrlPreferenceSet() {
        String url = getStringPreference(settingKeys.getProcedureServerUrlKey());
        return url != null && !url.isEmpty();
    }

    public boolean isVibrationEnabled() {
        return getBooleanPreference(settingKeys.getVibrationKey());
    }

    public boolean isSoundEnabled() {
        return getBooleanPreference(settingKeys.getSoundKey());
    }

    public boolean isAutoOpenExperienceEnabled() {
        return getBooleanPreference(settingKeys.getAutoOpenExperienceKey(), false);
    }

    public boolean isFirstStart() {
        // Memoized on first call, and markStart does not reset it, so it stays true for the rest
        // of the process after a first start; a missing key reads as true.
        if(isFirstStart == null){
            isFirstStart = getBooleanPreference(settingKeys.getFirstRunKey());
        }
        return isFirstStart;
    }

    public void markStart() {
        // Because isFirstStart stays memoized as true, a repeat call in the same process writes
        // these three values again.
        if (isFirstStart()) {
            // Head-mounted devices start on the scan tab, all others on the experiences tab.
            MainTab firstTabOn = TGXUtils.isOnHeadMountedTabletDevice() ? MainTab.ScanTab : MainTab.ExperiencesTab;
            // One commit writes all three values together, so the first-run flag is never cleared
            // without the hint and first tab being set.
            sharedPreferences.edit().putBoolean(settingKeys.getFirstRunKey(), false)
                    .putBoolean(settingKeys.getShowScanHint(), true)
                    .putString(settingKeys.getFirstTabOnAppLaunch(),
                            firstTabOn.name())
                    .commit();
        }
    }

    public void disableScanHint() {
        sharedPreferences.edit().putBoolean(settingKeys.getShowScanHint(), false).commit();
    }

    public MainTab getFirstTabOnAppLaunch(){
        String defaultValue = MainTab.ScanTab.name();
        String firstTabName = getStringPreference(settingKeys.getFirstTabOnAppLaunch(), defaultValue);
        MainTab firstTabOn;

        // A valid MainTab name is returned as is, an ExperiencesTab name is moved to the subtab
        // key, and any other name makes ExperiencesTab.valueOf throw IllegalArgumentException out
        // of this method.
        try {
            firstTabOn = MainTab.valueOf(firstTabName);
            log.log(Log.DEBUG, "getFirstTabOnAppLaunch() returning %s", firstTabOn);
        } catch (IllegalArgumentException ex){
            // The stored value may be an ExperiencesTab subtab name: keep it as the subtab
            // and open the Experiences tab instead.
            firstTabOn = MainTab.ExperiencesTab;
            log.log(Log.DEBUG, "fallback to Experience view for %s", firstTabName);
            ExperiencesTab tab = ExperiencesTab.valueOf(firstTabName);
            // The subtab is written before the first tab is rewritten, so the moved name is stored
            // in the subtab key before the first-tab key is overwritten.
            setExperiencesTab(tab);
            setFirstTabOnAppLaunch(firstTabOn);
        }

        return firstTabOn;
    }

    public ExperiencesTab getExperiencesTab() {
        // Called only for its side effect: a subtab name stored in the first-tab key is moved to
        // the subtab key before that key is read below.
        getFirstTabOnAppLaunch();
        ExperiencesTab defaultValue = TGXUtils.isOnHeadMountedTabletDevice() ?
            ExperiencesTab.BookmarkTab : ExperiencesTab.GalleryTab;

        // An unknown stored name makes valueOf throw IllegalArgumentException.
        ExperiencesTab tab = ExperiencesTab.valueOf(getStringPreference(settingKeys.getExperienceSubTab(), defaultValue.name()));
        log.log(Log.DEBUG, "getExperiencesTab() returning %s", tab);
        return tab;
    }

    public void setFirstTabOnAppLaunch(MainTab firstTabOnAppLaunch){
        log.log(Log.DEBUG, "setFirstTabOnAppLaunch(%s) called", firstTabOnAppLaunch);
        sharedPreferences.edit().putString(settingKeys.getFirstTabOnAppLaunch(),
                firstTabOnAppLaunch.name()).commit();
    }

    public void setExperiencesTab(ExperiencesTab value){
        log.log(Log.DEBUG, "setExperiencesTab(%s) called", value);
        sharedPreferences.edit().putString(settingKeys.getExperienceSubTab(),
                value.name()).commit();
    }

    public LibraryTab getLibraryTab() {
        LibraryTab defaulvalue = LibraryTab.STUDIO_EXPERIENCES;
        // An unknown stored name makes valueOf throw IllegalArgumentException; a missing key gives
        // STUDIO_EXPERIENCES.
        LibraryTab tab = LibraryTab.valueOf(getStringPreference(settingKeys.getLibraryTab(), defaulvalue.name()));
        log.log(Log.DEBUG, "getLibraryTab() returning %s", tab);
        return tab;
    }

    public void setLibraryTab(LibraryTab value) {
        log.log(Log.DEBUG, "setLibraryTab(%s) called", value);
        sharedPreferences.edit().putString(settingKeys.getLibraryTab(),
                value.name()).commit();
    }

    public boolean isExperienceHelpBubbleEnabled() {
        return getBooleanPreference(settingKeys.getEnableExperienceHelpBubble(), false);
    }

    public boolean isScanHintEnabled() {
        return getBooleanPreference(settingKeys.getShowScanHint(), false);
    }
    /**
     * Memoized like isFirstStart with a missing key reading as true, but
     * markFirstSingleExperienceLoad also resets the field, so later calls see false.
     */
    public boolean isFirstSingleExperienceLoad() {
        if(isFirstSingleExperienceLoad == null){
            isFirstSingleExperienceLoad = getBooleanPreference(settingKeys.getFirstSingleExperienceLoadKey());
        }

        return isFirstSingleExperienceLoad;

    }

    public void markFirstSingleExperienceLoad(boolean autoOpen) {
        // Both values go in one commit, so the auto-open choice is recorded in the same write that
        // clears the first-load flag.
        sharedPreferences.edit().putBoolean(settingKeys.getFirstSingleExperienceLoadKey(), false)
                .putBoolean(settingKeys.getAutoOpenExperienceKey(), autoOpen)
                .commit();
        isFirstSingleExperienceLoad = false;
    }

    public boolean isUrlPrefSetToDefault() {
        // Compares against both default URLs whatever the flag, and is true when no URL is stored
        // because the getter falls back to a default.
        return getExperienceServerUrl().equals(DEFAULT_SERVER_URL)
                || getExperienceServerUrl().equals(DEFAULT_DEV_SERVER_URL);
    }

    public boolean shouldUseAnalyticsTestADB() {
        return getValue(ToggleableFeature.SWITCH_TO_TESTA_ANALYTICS_SERVER);
    }

    /*Feature Flags*/
    public boolean getValue(ToggleableFeature flag) {
        // The key is feature-flag- plus the feature name, e.g. feature-flag-enable-atom, and a
        // missing key falls back to the enum's default.
        return getBooleanPreference(flag.getPreferenceName(), flag.isEnabledByDefault());
    }

    public void setValue(ToggleableFeature flag, boolean value) {
        String enabledOrDisabledMessage = value
                ? "Enabling feature flag: " + flag
                : "Disabling feature flag: " + flag;
        log.i(enabledOrDisabledMessage);
        CrashlyticsWrapper.log(enabledOrDisabledMessage);
        sharedPreferences.edit().putBoolean(flag.getPreferenceName(), value).commit();
        // The set prints through each feature's toString, e.g. [verbose-logging, enable-atom].
        String currentFeatureFlags = getEnabledToggleableFeatures().toString();
        CrashlyticsWrapper.setString(CRASHLYTICS_FEATURE_FLAG_KEY, currentFeatureFlags);
        String currentFeatureFlagsMessage = "Feature flags now enabled: " + currentFeatureFlags;
        log.i(currentFeatureFlagsMessage);
        CrashlyticsWrapper.log(currentFeatureFlagsMessage);
    }

    public EnumSet<ToggleableFeature> getEnabledToggleableFeatures() {
        EnumSet<ToggleableFeature> enabledFeatures = EnumSet.noneOf(ToggleableFeature.class);

        // Features are visited in declaration order, and EnumSet keeps that order.
        for (ToggleableFeature feature : ToggleableFeature.values()) {
            if (getValue(feature)) {
                enabledFeatures.add(feature);
            }
        }

        return enabledFeatures;
    }
}
