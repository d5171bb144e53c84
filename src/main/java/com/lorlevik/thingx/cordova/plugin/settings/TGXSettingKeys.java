/*
 * Holds the preference key names that TGXSettingsProvider uses to read and write each stored
 * setting, not the setting values themselves. A caller fills the keys through the setters and
 * passes the object to TGXSettingsProvider.initProvider, which keeps it and looks up a key on
 * every read or write. No key has a default here, so a key that is never set stays null when the
 * provider asks for it.
 */
package com.lorlevik.thingx.cordova.plugin.settings;

public class TGXSettingKeys {
    /**
     * Each field is a key string that the provider passes to SharedPreferences and to its own
     * value cache, so two settings given the same key would read and overwrite one stored value.
     */
    private String experienceServerUrlKey;
    private String userInfo;
    private String userOrgId;
    private String vibrationKey;
    private String soundKey;
    private String firstRunKey;
    private String procedureServerUrlKey;
    private String autoOpenExperienceKey;
    private String showScanHint;
    private String firstTabOnAppLaunch;
    private String experienceSubTab;
    private String libraryTab;
    private String firstSingleExperienceLoadKey;
    private String enableExperienceHelpBubble;

    /**
     * The getters without a modifier are package-private, so only classes in this package, such as
     * the provider, can read those keys, while every setter is public.
     */
    String getExperienceServerUrlKey() {
        return experienceServerUrlKey;
    }

    public void setExperienceServerUrlKey(String experienceServerUrlKey) {
        this.experienceServerUrlKey = experienceServerUrlKey;
    }

    /**
     * Returns the key under which the provider stores the organization id, not the id itself.
     */
    String getUserOrgId() {
        return userOrgId;
    }

    public void setUserOrgId(String userOrgId) {
        this.userOrgId = userOrgId;
    }

    String getUserInfo() {
        return userInfo;
    }

    /**
     * The userId argument is stored as the key name for user info; the provider reads and writes
     * the user info string under it.
     */
    public void setUserInfo(String userId) { this.userInfo = userId; }

    String getVibrationKey() {
        return vibrationKey;
    }

    public void setVibrationKey(String vibrationKey) {
        this.vibrationKey = vibrationKey;
    }

    String getSoundKey() {
        return soundKey;
    }

    public void setSoundKey(String soundKey) {
        this.soundKey = soundKey;
    }

    String getFirstRunKey() {
        return firstRunKey;
    }

    public void setFirstRunKey(String firstRunKey) {
        this.firstRunKey = firstRunKey;
    }

    String getFirstSingleExperienceLoadKey() {
        return firstSingleExperienceLoadKey;
    }

    public void setFirstSingleExperienceLoadKey(String firstSingleExperienceLoadKey) {
        this.firstSingleExperienceLoadKey = firstSingleExperienceLoadKey;
    }


    public String getAutoOpenExperienceKey() {
        return autoOpenExperienceKey;
    }

    public void setAutoOpenExperienceKey(final String autoOpenExperienceKey) {
        this.autoOpenExperienceKey = autoOpenExperienceKey;
    }

    public String getShowScanHint() {
        return showScanHint;
    }

    public void setShowScanHint(String showScanHint) {
        this.showScanHint = showScanHint;
    }

    public String getFirstTabOnAppLaunch() {
        return firstTabOnAppLaunch;
    }

    public void setFirstTabOnAppLaunch(String firstTabOnAppLaunch) {
        this.firstTabOnAppLaunch = firstTabOnAppLaunch;
    }

    public String getExperienceSubTab() {
        return experienceSubTab;
    }

    public void setExperienceSubTab(String experienceSubTab) {
        this.experienceSubTab = experienceSubTab;
    }

    public String getLibraryTab() {
        return libraryTab;
    }

    public void setLibraryTab(String libraryTab) {
        this.libraryTab = libraryTab;
    }

    public String getEnableExperienceHelpBubble() {
        return enableExperienceHelpBubble;
    }

    public void setEnableExperienceHelpBubble(String enableExperienceHelpBubble) {
        this.enableExperienceHelpBubble = enableExperienceHelpBubble;
    }

    public String getProcedureServerUrlKey() {
        return procedureServerUrlKey;
    }

    public void setProcedureServerUrlKey(String procedureServerUrlKey) { this.procedureServerUrlKey = procedureServerUrlKey; }
}
