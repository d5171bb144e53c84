/*
 * Keeps the activity's title in step with pages in the Cordova web view and forwards JavaScript
 * console output to a dedicated logger. A page title is passed on only while the current URL is in
 * an experience and the title is neither "index.html" nor the decoded URL; otherwise the localized
 * default title is shown.
 */
package com.lorlevik.thingx.cordova.plugin.cordova;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.vuforiaview.R;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

class TGXSystemWebChromeClient extends SystemWebChromeClient {

    private static final TGXLogger jsLog = new TGXLogger("TGX-JS-Console");

    private final TGXCordovaPluginActivity activity;
    private final String DEFAULT_EXPERIENCE_TITLE;

    public TGXSystemWebChromeClient(SystemWebViewEngine parentEngine, TGXCordovaPluginActivity activity) {
        super(parentEngine);
        this.activity = activity;
        DEFAULT_EXPERIENCE_TITLE = TGXUtils.getString(activity, R.string.default_experience_title);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        String url = view.getUrl();
        if (activity.isInAnExperience(url) && !"index.html".equals(title) && !TGXUtils.urlDecode(url).equals(title)) {
            activity.onWebTitleChanged(title);
        } else {
            activity.onWebTitleChanged(DEFAULT_EXPERIENCE_TITLE);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        if (cm != null) {
            int logLevel;
            String prefix = "";
            // TIP maps to DEBUG with a "TIP: " prefix, LOG to INFO, WARNING to WARN, ERROR to
            // ERROR, and DEBUG or any other level to DEBUG.
            switch (cm.messageLevel()) {
                case TIP:
                    logLevel = Log.DEBUG;
                    prefix = "TIP: ";
                    break;
                case LOG:
                    logLevel = Log.INFO;
                    break;
                case WARNING:
                    logLevel = Log.WARN;
                    break;
                case ERROR:
                    logLevel = Log.ERROR;
                    break;
                case DEBUG: default:
                    logLevel = Log.DEBUG;
                    break;
            }
            // Produces lines such as TIP: "msg", source: app.js (12).
            jsLog.log(logLevel, "%s\"%s\", source: %s (%d)", prefix,
                    cm.message(), cm.sourceId(), cm.lineNumber());
        }
        // Returning false marks the message as not handled, so the web view's default console
        // handling still runs.
        return false;
    }

}
