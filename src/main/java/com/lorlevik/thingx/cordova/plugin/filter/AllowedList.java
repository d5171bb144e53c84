/*
 * Holds a list of URL patterns and reports whether a URL matches any of them. addAllowedListEntry
 * splits each pattern string with a regex into scheme, host, port and path, and compiles those
 * parts into a URLPattern; an opaque pattern is instead kept as a literal string.
 * isUrlinAllowedList parses the URL once and tests it against each stored pattern in turn. A bare
 * "*" entry sets the list to null, and from then on every URL is allowed and later entries are
 * ignored. clone copies each pattern into a fresh list, so entries added to the copy never reach
 * the original.
 */
package com.lorlevik.thingx.cordova.plugin.filter;

import android.net.Uri;
import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class AllowedList implements Cloneable {
    public static final String TAG = AllowedList.class.getSimpleName();

    private static final TGXLogger log = new TGXLogger(AllowedList.class);
    private static final Pattern             parts = Pattern.compile("^((\\*|[A-Za-z-]+):(//)?)?(\\*|((\\*\\.)?[^*/:]+))?(:(\\d+))?(/.*)?");
    /**
     * A null list means unlimited access. A new list is empty, so nothing is allowed until an
     * entry is added.
     */
    private              ArrayList<URLPattern> allowedList;

    public AllowedList() {
        allowedList = new ArrayList();
    }

    @Override
    public AllowedList clone() {
        try {
            // AllowedList only contains an ArrayList which has a shallow clone
            // and other immutable fields or fields that mutate to null.
            // However, if this is subclassed, the behavior is undefined here.
            var newAllowedList = (AllowedList) super.clone();
            // A list that was cleared by "*" stays null in the copy, which keeps unlimited access.
            if (allowedList == null) {
                return newAllowedList;
            }
            // A new list of cloned entries, so adding entries to the copy leaves this list
            // unchanged.
            newAllowedList.allowedList = new ArrayList<>();
            for (var i = 0; i < allowedList.size(); i++) {
                newAllowedList.allowedList.add(allowedList.get(i).clone());
            }
            return newAllowedList;
        }
        catch ( CloneNotSupportedException e ) {
            throw new Error(e);
        }
    }

    /**
     * Possible formats:
     *   \*
     *   http://\*
     *   http://\*:80
     *   http://\*.foo:80
     *   http://example.com
     *   http://example.com:80
     *   http://example.com/*
     *   http://example.com:80/*
     */
    public void addAllowedListEntry(String pattern, boolean subdomains) {
        // Once access is unlimited, later entries are dropped without effect.
        if (allowedList != null) {
            String scheme, host, port, path;
            try {
                if (pattern.compareTo("*") == 0) {
                    log.d("Unlimited access to network resources");
                    allowedList = null;
                } else { // specific access
                    var m = parts.matcher(pattern);
                    if (m.matches()) {
                        // Opaque patterns are stored whole and later matched by exact string
                        // comparison.
                        if (!Uri.parse(pattern).isOpaque()) {
                            scheme = m.group(2);
                            host   = m.group(4);
                            // Special case for two urls which are allowed to have empty hosts
                            if (("file".equals(scheme) || "content".equals(scheme)) && (host == null)) {
                                host = "*";
                            }
                            port = m.group(8);
                            path = m.group(9);
                            // A pattern with no scheme, such as "example.com", adds two entries,
                            // one for http and one for https.
                            if (scheme == null) {
                                allowedList.add(new URLPattern("http", host, port, path));
                                allowedList.add(new URLPattern("https", host, port, path));
                            } else {
                                allowedList.add(new URLPattern(scheme, host, port, path));
                            }
                        } else {
                            allowedList.add(new URLPattern(pattern));
                        }
                    }
                }
            }
            catch ( Exception e ) {
                // Any failure is logged and only that entry is skipped, for example a port too
                // large for an int, which surfaces as MalformedURLException.
                log.log(Log.WARN, e, "Failed to add origin %s", pattern);
            }
        }
    }

    /**
     * Determine if URL is in approved list of URLs to load.
     *
     * @param url URL of the site
     * @return true if allowed, otherwise false
     */
    public boolean isUrlinAllowedList(String url) {

        // The null list set by a "*" entry allows every URL without parsing it.
        if (allowedList == null) {
            return true;
        }

        var uri = Uri.parse(url);
        for (URLPattern p : allowedList) {
            if (p.matches(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Either opaqueUri is set and matched exactly, or up to four component patterns are set; a
     * null component matches any value.
     */
    private static class URLPattern implements Cloneable {
        public Pattern scheme;
        public Pattern host;
        public Integer port;
        public Pattern path;
        public String opaqueUri;

        /**
         * Converts a glob into a regex, escaping regex metacharacters.
         *
         * @param  glob  The glob to convert.
         * @param  isPath  If true, a '*' wildcard matches any sequence of characters.
         */
        private String regexFromPattern(String glob, boolean isPath) {
            var toReplace = "\\.[]{}()^$?+|";
            var re = new StringBuilder();
            for (var i = 0; i < glob.length(); i++) {
                var c = glob.charAt(i);
                if (c == '*' && isPath) {
                    re.append(".");
                } else if (toReplace.indexOf(c) > -1) {
                    re.append('\\');
                }
                re.append(c);
            }
            return re.toString();
        }

        public URLPattern(String opaqueUri) {
            this.opaqueUri = opaqueUri;
        }

        public URLPattern(String s, String h, String p, String path) throws MalformedURLException {
            try {
                if (s == null || "*".equals(s)) {
                    this.scheme = null;
                } else {
                    this.scheme = Pattern.compile(regexFromPattern(s, false), Pattern.CASE_INSENSITIVE);
                }
                if (h == null || "*".equals(h)) {
                    this.host = null;
                } else if (h.startsWith("*.")) {
                    // "*.foo.com" matches "foo.com" itself and any subdomain, through an optional
                    // prefix of letters, digits, dots and hyphens that ends in a dot.
                    this.host = Pattern.compile("([a-z0-9.-]*\\.)?" + regexFromPattern(h.substring(2), false), Pattern.CASE_INSENSITIVE);
                } else {
                    this.host = Pattern.compile(regexFromPattern(h, false), Pattern.CASE_INSENSITIVE);
                }
                if (p == null || "*".equals(p)) {
                    this.port = null;
                } else {
                    this.port = Integer.parseInt(p, 10);
                }
                if (path == null || "/*".equals(path)) {
                    this.path = null;
                } else {
                    this.path = Pattern.compile(regexFromPattern(path, true));
                }
            }
            catch ( NumberFormatException e ) {
                // The NumberFormatException is rethrown as MalformedURLException, which the catch
                // in addAllowedListEntry logs.
                throw new MalformedURLException("Port must be a number");
            }
        }

        private URLPattern() {}

        @Override
        public URLPattern clone() {
            try {
                // The copy shares its fields with this object; these are compiled Patterns, an
                // Integer and a String, none of which clone or matches modifies.
                return (URLPattern) super.clone();
            }
            catch ( CloneNotSupportedException e ) {
                throw new Error(e);
            }
        }

        /**
         * Determine if given URL is included in pattern.
         *
         * @param uri The URI to test.
         * @return true if allowed; false otherwise.
         */
        public boolean matches(Uri uri) {
            var noMatch = false;

            try {
                if (opaqueUri != null) { // Opaque Uri
                    // The comparison is against the whole URI string, including any query or
                    // fragment.
                    return opaqueUri.equals(uri.toString());
                }
                else if (// non-opaque Uri
                    (scheme == null || scheme.matcher(uri.getScheme()).matches()) &&
                    (host == null || host.matcher(uri.getHost()).matches()) &&
                    (port == null || port.equals(uri.getPort())) &&
                    (path == null || path.matcher(uri.getEncodedPath()).matches())
                ) {
                    return true;
                }
                return noMatch;
            }
            catch ( Exception e ) {
                // For example, a relative URI has a null scheme, and matching against null throws;
                // the exception is logged and treated as no match.
                log.d("Exception when attempting to match URL pattern", e);
                return noMatch;
            }
        }
    }
}
