/*
 * Caches HTTP basic-auth credentials per host and realm in a process-wide concurrent map, backed
 * by the web view's stored HTTP auth data. getCredentials checks the map first and, on a miss,
 * reads the web view store and caches any hit. rememberCredentials writes the map and can also
 * write the web view store. On API 26 and later that store is reached through WebViewDatabase;
 * below that, the WebView's own methods are used on the UI thread.
 */
package com.lorlevik.thingx.cordova.plugin.cordova;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;

import java.net.PasswordAuthentication;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

public class TGXBasicAuthorizationHelper {

    private static final TGXLogger log = new TGXLogger(TGXBasicAuthorizationHelper.class);

    /**
     * Shared by all callers on any thread; nothing in this class removes entries, so the most
     * recently remembered credentials for a host and realm pair stay in effect.
     */
    private static final ConcurrentMap<HostAndRealm, Credentials> authorizations = new ConcurrentHashMap<>();

    private TGXBasicAuthorizationHelper() {
        // Not instantiable
    }

    /**
     * Returns cached credentials, or, on a miss with both activity and webView non-null, loads
     * them from the web view store and caches them; returns null when neither source has any, and
     * with a null activity or webView only the cache is consulted.
     */
    public static Credentials getCredentials(String host, String realm, Activity activity, WebView webView) {
        HostAndRealm hostAndRealm = new HostAndRealm(host, realm);
        Credentials credentials = authorizations.get(hostAndRealm);
        if (credentials == null && activity != null && webView != null) {
            credentials = getWebViewCredentials(host, realm, activity, webView);
            if (credentials != null) {
                log.log(Log.DEBUG, "Successfully got credentials from web view for host=%s, realm=%s", host, realm);
                authorizations.put(hostAndRealm, credentials);
            }
        }
        return credentials;
    }

    private static Credentials getWebViewCredentials(String host, String realm, Activity activity, WebView webView) {
        String[] userNameAndPwd = null;
        if (Build.VERSION.SDK_INT >= 26) {
            userNameAndPwd = WebViewDatabase.getInstance(activity).getHttpAuthUsernamePassword(host, realm);
        } else {
            try {
                // WebView methods must run on the UI thread, so this thread waits for
                // callOnUiThread to hand back the stored pair.
                userNameAndPwd = TGXDispatch.callOnUiThread(activity, () -> webView.getHttpAuthUsernamePassword(host, realm));
            } catch (ExecutionException e) {
                // Failures are logged and leave userNameAndPwd null, so the caller sees a cache
                // miss rather than an exception.
                log.e("Exception obtaining credentials from web view", e.getCause());
            } catch (InterruptedException e) {
                log.w("Wait for web view thread interrupted", e);
                // Restores the interrupt flag so code further up the stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
        if (userNameAndPwd == null) {
            return null;
        }
        return new Credentials(userNameAndPwd[0], userNameAndPwd[1]);
    }

    /**
     * Always replaces the cached entry; the web view store is written only when
     * setWebViewCredentials is true, and then activity (API 26+) or webView (older) is
     * dereferenced.
     */
    public static void rememberCredentials(String host, String realm, Activity activity, WebView webView,
            String username, String password, boolean setWebViewCredentials) {
        HostAndRealm key = new HostAndRealm(host, realm);
        authorizations.put(key, new Credentials(username, password));
        if (setWebViewCredentials) {
            setWebViewCredentials(host, realm, activity, webView, username, password);
        }
    }

    private static void setWebViewCredentials(String host, String realm, Activity activity, WebView webView,
            String username, String password) {
        if (Build.VERSION.SDK_INT >= 26) {
            WebViewDatabase.getInstance(activity).setHttpAuthUsernamePassword(host, realm, username, password);
        } else {
            // Posted to the UI thread without waiting, so the web view may be updated after this
            // method has returned.
            activity.runOnUiThread(() -> webView.setHttpAuthUsernamePassword(host, realm, username, password));
        }
    }

    /**
     * Immutable composite map key; the hash is computed once because both fields are final, and
     * null parts compare equal through Objects.hash and Objects.equals.
     */
    private static final class HostAndRealm {

        private final String host;
        private final String realm;
        private final int hashCode;

        HostAndRealm(String host, String realm) {
            this.host = host;
            this.realm = realm;
            hashCode = Objects.hash(host, realm);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // An exact class match is required, so no other type can equal a key.
            if (obj.getClass() != HostAndRealm.class) {
                return false;
            }
            HostAndRealm other = (HostAndRealm) obj;
            return Objects.equals(this.host, other.host)
                    && Objects.equals(this.realm, other.realm);
        }

    }

    public static final class Credentials {

        public final String username;
        public final String password;

        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }

        /**
         * Returns null when anything is missing, for example Credentials("u", null) yields null,
         * because PasswordAuthentication needs a password char array.
         */
        public static PasswordAuthentication toPasswordAuthentication(Credentials credentials) {
            return credentials == null || credentials.username == null || credentials.password == null ? null
                : new PasswordAuthentication(credentials.username, credentials.password.toCharArray());
        }

        @Override
        public int hashCode() {
            return Objects.hash(username, password);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj.getClass() != Credentials.class) {
                return false;
            }
            Credentials other = (Credentials) obj;
            return Objects.equals(this.username, other.username)
                    && Objects.equals(this.password, other.password);
        }

    }

}
