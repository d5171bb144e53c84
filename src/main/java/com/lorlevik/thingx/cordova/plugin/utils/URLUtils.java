/*
 * Static string helpers for URLs: undoing escaped colons and single-slash file URLs, stripping a
 * fragment, and resolving a relative path against a base URL, each returning null for a null
 * argument.
 */
package com.lorlevik.thingx.cordova.plugin.utils;

import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility methods for dealing with URLs
 */
public class URLUtils {
    private static final Pattern urlColorEscapePattern = Pattern.compile("%3[aA]");
    private static final Pattern singleSlashFilePattern = Pattern.compile("(?:file:/)([^/].*)");
    private static final TGXLogger log = new TGXLogger(URLUtils.class);

    /**
     * Turns escaped colons (%3A / %3a) back into ':' and rewrites single-slash file URLs
     * such as "file:/page1.html" into "file:///page1.html". Returns null for a null URL.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String decoded = urlColorEscapePattern.matcher(url).replaceAll(":");
        Matcher m = singleSlashFilePattern.matcher(decoded);
        return m.matches() ? "file:///" + m.group(1) : decoded;
    }

    public static String removeFragment(String s) {
        if (s == null) {
            return null;
        }
        // Cuts at the first '#', so "a.html#x#y" becomes "a.html".
        int h = s.indexOf('#');
        return h >= 0 ? s.substring(0, h) : s;
    }

    public static URL createAbsoluteUrl(URL baseURL, String relativePath) {
        if (relativePath != null) {
            try {
                return new URL(baseURL, relativePath);
            } catch (MalformedURLException e) {
                // A malformed combination is logged and yields null, as does a null relativePath.
                log.log(Log.ERROR, e, "Unable to create absolute URL from %s and %s", baseURL, relativePath);
            }
        }
        return null;
    }

}
