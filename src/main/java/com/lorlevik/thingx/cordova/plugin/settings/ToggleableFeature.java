/*
 * Defines the switchable features, each with a short name used for lookup and display and a
 * preference key derived from that name, which TGXSettingsProvider reads and writes. A static map
 * resolves a name back to its constant.
 */
package com.lorlevik.thingx.cordova.plugin.settings;

import java.util.HashMap;
import java.util.Map;

public enum ToggleableFeature {
    VERBOSE_LOGGING("verbose-logging") {
        @Override
        public boolean isEnabledByDefault() {
            return false;
        }
    },
    VERBOSE_HTTP_CACHE("verbose-http-cache"),
    WEB_CONTENT_DEBUGGING("web-content-debugging") {
        @Override
        public boolean isEnabledByDefault() {
            return false;
        }
    },
    DISPLAY_ANNOTATIONS("display-annotations"),
    ENABLE_ATOM("enable-atom"),
    CLEAR_COOKIES_ON_APP_STARTUP("clear-cookies-on-app-startup"),
    DEV_SERVER_AS_DEFAULTS("development-servers-as-defaults"),
    SWITCH_TO_TESTA_ANALYTICS_SERVER("switch-to-testa-analytics-server");

    /**
     * Filled in the static block, since enum constants are constructed before other static fields
     * are initialized and the constructor cannot use this map.
     */
    private final static Map<String, ToggleableFeature> nameToFeatureMap = new HashMap<>();
    private final String featureName;
    private final String preferenceName;

    public static boolean hasFeature(String featureName) {
        return nameToFeatureMap.containsKey(featureName);
    }

    /**
     * Returns null for a name that no constant uses; hasFeature can check first.
     */
    public static ToggleableFeature getFeature(String featureName) {
        return nameToFeatureMap.get(featureName);
    }

    static {
        for (ToggleableFeature feature : ToggleableFeature.values()) {
            nameToFeatureMap.put(feature.featureName, feature);
        }
    }

    ToggleableFeature(String featureName) {
        this.featureName = featureName;
        // For example, enable-atom gives the key feature-flag-enable-atom.
        preferenceName = "feature-flag-" + featureName;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getPreferenceName() {
        return preferenceName;
    }

    @Override
    public String toString() {
        return getFeatureName();
    }

    /**
     * Every constant, including the two that override this, is off by default.
     */
    public boolean isEnabledByDefault() {
        return false;
    }
}
