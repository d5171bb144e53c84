/*
 * Extends Cordova's allowlist plugin so that JavaScript can add intent and navigation entries at
 * runtime, and normalises URLs before the inherited checks run. execute takes a URL and an
 * optional base URL, rewrites the URL through autoCorrectUrl and adds it to the matching
 * AllowedList. Before the first runtime addition it saves a clone of that list, and onReset
 * restores clones of those snapshots. onPause and onResume track whether the activity is paused.
 * While it is paused, any URL the parent would open externally is refused both as a navigation and
 * as an external open.
 */
package com.lorlevik.thingx.cordova.plugin.filter;

import android.net.Uri;
import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.allowedlist.AllowedlistPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class TGXIntentAndNavigationFilterPlugin extends AllowedlistPlugin {
    private static final TGXLogger log = new TGXLogger(TGXIntentAndNavigationFilterPlugin.class);

    private static final String ALLOW_INTENT = "allowIntent";
    private static final String ALLOW_NAVIGATION = "allowNavigation";

    /**
     * Null when the host activity is not a TGXCordovaPluginActivity; relative URLs with no base
     * URL then cannot be resolved.
     */
    private TGXCordovaPluginActivity activity;
    /**
     * Each snapshot stays null until the first runtime addition to its list and is never replaced
     * after that.
     */
    private AllowedList allowedNavigationsBackup = null;
    private AllowedList allowedIntentsBackup = null;

    private boolean isPaused;

    public TGXIntentAndNavigationFilterPlugin() {}

    public TGXIntentAndNavigationFilterPlugin(XmlPullParser xml) {
        super(xml);
    }


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        var activity = cordova.getActivity();
        this.activity = (activity instanceof TGXCordovaPluginActivity)?(TGXCordovaPluginActivity)activity:null;

        log.d("Plugin initialized");
    }

    @Override
    public void onReset() {
        log.d("Starting onReset...");

        // The parent resets first, then each list is replaced with a new clone of its snapshot.
        // Cloning again on every reset keeps the snapshot unchanged across repeated resets.
        super.onReset();

        if ( allowedIntentsBackup != null )
            setAllowedIntents(allowedIntentsBackup.clone());

        if ( allowedNavigationsBackup != null )
            setAllowedNavigations(allowedNavigationsBackup.clone());

        log.d("onReset complete");
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        isPaused = false;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        isPaused = true;
    }

    /**
      * Executes the request from JavaScript.
      */
    @Override
    synchronized public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        TGXUtils.logActionStart(log, action, callbackContext, args);
        var innerCallbackContext = new TGXUtils.CallbackContextWithListener(webView, action, callbackContext, args, TGXIntentAndNavigationFilterPlugin::logCallbackCall);

        // A null action is mapped to the string "null", so the switch does not throw and falls
        // through to the error branch.
        switch (action==null?"null":action) {
            case ALLOW_INTENT -> {
                var allowIntent = getAllowedIntents();
                // The snapshot is taken only once, so a reset returns to the list as it stood
                // before any runtime addition, not to the previous runtime state.
                if ( allowedIntentsBackup == null )
                    allowedIntentsBackup = allowIntent.clone();
                // args[0] is the URL to allow; args[1] is an optional base URL used only when
                // args[0] is relative.
                allowIntent.addAllowedListEntry(autoCorrectUrl(args.getString(0), args.isNull(1) ? null : args.getString(1)), false);
            }
            case ALLOW_NAVIGATION -> {
                var allowNavigation = getAllowedNavigations();
                if ( allowedNavigationsBackup == null )
                    allowedNavigationsBackup = allowNavigation.clone();
                allowNavigation.addAllowedListEntry(autoCorrectUrl(args.getString(0), args.isNull(1) ? null : args.getString(1)), false);
            }
            default -> {
                // Unknown actions get an error callback, and execute returns false.
                TGXUtils.sendError(innerCallbackContext, "Unsupported plugin action");
                return false;
            }
        }

        TGXUtils.sendOk(innerCallbackContext);
        return true;
    }

    private static void logCallbackCall(String action, String callbackId, Object arg, PluginResult pluginResult, Throwable throwable) {
        TGXUtils.logCallbackCall(log, action, callbackId, arg, pluginResult, throwable);
    }

    @Override
    synchronized public Boolean shouldAllowRequest(String url) {
        return super.shouldAllowRequest(url);
    }

    @Override
    synchronized public Boolean shouldAllowNavigation(String url) {
        url = autoCorrectUrl(url, null);

        // A URL that the parent would hand to an external app is also refused as a navigation
        // while the activity is paused.
        if (super.shouldOpenExternalUrl(url) == Boolean.TRUE && isPaused)
            return false;

        return super.shouldAllowNavigation(url);
    }

    @Override
    synchronized public Boolean shouldOpenExternalUrl(String url) {
        url = autoCorrectUrl(url, null);

        var rc = super.shouldOpenExternalUrl(url);

        if (rc == Boolean.TRUE && isPaused)
            return false;

        return rc;
    }

    private String autoCorrectUrl(String urlStr, String baseUrl) {
        if ( urlStr == null ) return null;

        var originalUri = Uri.parse(urlStr);

        var uri = originalUri;

        if (uri.isOpaque()) {
            return urlStr;
        } else if ( uri.isRelative() ) {
                log.log(Log.DEBUG, "URL to be allowed (%s) is a relative URL", urlStr);

                URL baseURL = null;
                var baseUri = uri; // stays the relative URI unless an absolute one can be formed below
                if ( baseUrl != null ) {
                    try {
                        // A malformed explicit base leaves baseURL null; the activity's URL is not
                        // used as a fallback in that case.
                        baseURL = new URL(baseUrl);
                    } catch ( MalformedURLException e ) {
                        log.log(Log.WARN, e, "Base URL (%s) is malformed, so cannot generate absolute URL from relative URL %s", baseUrl, urlStr);
                    }
                } else if ( activity != null )
                    baseURL = activity.getCurrentURL();

                if ( baseURL != null ) {
                    try {
                        baseUri = Uri.parse((new URL(baseURL, urlStr)).toString());
                    } catch ( MalformedURLException e ) {
                        try {
                            // Retries after passing the relative part through TGXUtils.escapePath.
                            // If both attempts fail, the URI remains relative.
                            baseUri = Uri.parse((new URL(baseURL, TGXUtils.escapePath(urlStr))).toString());
                            log.log(Log.WARN, e, "Could not form URL from base %s and relative URL %s -- but could after encoding relative URL, so assuming decoded path",
                                    baseURL, urlStr);
                        } catch ( MalformedURLException ee ) {
                            ee.addSuppressed(e);
                            log.log(Log.WARN, ee, "Could not form URL from base %s and relative URL %s", baseURL, urlStr);
                        }
                    }
                } else if ( baseUrl == null )
                    log.log(Log.DEBUG, "Base URL is null, so cannot generate absolute URL from relative URL %s", urlStr);

                // If resolution failed, the relative URI continues and still has its path trimmed.
                uri = baseUri;
        }

        // Because the query and fragment are removed, entries and checked URLs are compared only
        // on scheme, host, port and path.
        uri = uri.buildUpon().path(path(uri)).query(null).fragment(null).build();

        var correctedUrl = uri.toString();
        // The message is logged only when the URL actually changed.
        if (log.isLoggable(Log.DEBUG) && !Objects.equals(urlStr, correctedUrl))
            log.log(Log.DEBUG, "auto-corrected %s to %s", urlStr, correctedUrl);
        return correctedUrl;
    }

    /**
     * Returns the path of the specified uri without a trailing slash.
     *
     * @param uri The URI from which to extract the path portion.
     * @return The path of the URI without a trailing separator, or null if it has no path.
     */
    private static String path(Uri uri) {
        var path = uri.getPath();
        // Removes a single trailing slash, so "/a/" becomes "/a" and "/" becomes an empty path.
        return path!=null?path.replaceAll("/$", ""):null;
    }
}
