// Stand-in for the WebView's credential store (Chromium's WebViewDatabase), which Robolectric
// replaces with one that keeps nothing: HTTP authentication user names and passwords are kept per
// host and realm in memory, for the life of the test's app process.
package com.lorlevik.stubs.webkit;

import android.content.Context;
import android.webkit.WebViewDatabase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WebViewDatabase.class)
public class ShadowCredentialsWebViewDatabase {
    /**
     * One store serves every context and reset drops it, so each test starts empty, unlike
     * WebView's database, which persists to disk.
     */
    private static CredentialsWebViewDatabase instance;

    @Implementation
    protected static synchronized WebViewDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CredentialsWebViewDatabase();
        }
        return instance;
    }

    @Resetter
    public static synchronized void reset() {
        instance = null;
    }

    private static final class CredentialsWebViewDatabase extends WebViewDatabase {
        private final Map<String, String[]> httpAuth = new ConcurrentHashMap<>();

        private static String key(String host, String realm) {
            return host + "\n" + realm;
        }

        @Override
        public boolean hasUsernamePassword() {
            return false;
        }

        @Override
        public void clearUsernamePassword() {
        }

        @Override
        public boolean hasHttpAuthUsernamePassword() {
            return !httpAuth.isEmpty();
        }

        @Override
        public void clearHttpAuthUsernamePassword() {
            httpAuth.clear();
        }

        @Override
        public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
            httpAuth.put(key(host, realm), new String[]{username, password});
        }

        @Override
        public String[] getHttpAuthUsernamePassword(String host, String realm) {
            String[] credentials = httpAuth.get(key(host, realm));
            return credentials == null ? null : credentials.clone();
        }

        @Override
        public boolean hasFormData() {
            return false;
        }

        @Override
        public void clearFormData() {
        }
    }
}
