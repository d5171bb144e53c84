/*
 * Callbacks for an identity request: loading started, then success with identities or an error
 * with a code.
 */
package com.lorlevik.thingx.cordova.plugin.identity;

import org.json.JSONArray;

public interface TGXIdentityRequestCallback {

    void onSuccess(final JSONArray identities);
    void onError(final Throwable error, int responseCode);
    void onLoadStarted();

}
