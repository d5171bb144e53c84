/*
 * Chooses the request URL by activity.isSpatialTrackingSupported(). When it is true, the loader
 * uses the gallery server URL with identifier "urn:vuforia:nokey"; otherwise it uses the default
 * server URL with "urn:vuforia:vumark:2:0". Either pair goes through autocorrectThingServerUrl,
 * and loading itself is inherited unchanged.
 */
package com.lorlevik.thingbrowser.loader;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.adapter.ExperiencesRecyclerAdapter;
import com.lorlevik.thingx.cordova.plugin.identity.TGXIdentityResolutionPlugin;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;

public class GalleryLoader extends ExperienceLoader {
    public GalleryLoader(MainActivity mainActivity, ExperiencesRecyclerAdapter<?> recyclerViewAdapter) {
        super(mainActivity, recyclerViewAdapter);
    }

    @Override
    protected String getServerURL() {
        final String requestUrl;
        if (activity.isSpatialTrackingSupported()) {
            requestUrl = TGXSettingsProvider.getProvider().getGalleryServerUrl();
        } else {
            requestUrl = TGXSettingsProvider.getProvider().getDefaultServerUrl();
        }
        final String identifier;
        if (activity.isSpatialTrackingSupported()) {
            identifier = "urn:vuforia:nokey";
        } else {
            identifier = "urn:vuforia:vumark:2:0";
        }
        // Unlike the base class, the identifier passed here depends on the device check.
        return TGXIdentityResolutionPlugin.autocorrectThingServerUrl(activity, requestUrl, identifier);
    }
}
