package com.lorlevik.thingx.cordova.plugin.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's part in the app's Cordova web view, played as the web view and cordova.js play it
 * (the web view here runs no script): a page load goes through the web view client the app
 * installed; the bridge is opened through the chrome client's prompt ("gap_init", polling mode) from
 * the page's origin; cordova.exec calls go through the "_cordovaNative" interface with the bridge
 * secret, and answers are polled from it and decoded as cordova.js decodes them.
 */
public final class CordovaPage {
    private static final long TIMEOUT_MS = 20_000;
    /** NativeToJsMessageQueue's polling mode: answers wait until the page asks for them. */
    private static final int POLLING_BRIDGE_MODE = 0;

    /** One answer to a call. */
    public static final class Answer {
        public final PluginResult.Status status;
        /** The payload as the bridge encodes it: s text, n number, t/f, N, JSON as is, M multipart. */
        public final String payload;

        Answer(int status, String payload) {
            this.status = PluginResult.Status.values()[status];
            this.payload = payload;
        }

        public String text() {
            return payload.startsWith("s") ? payload.substring(1) : null;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(payload);
        }

        @Override
        public String toString() {
            return status + " " + payload;
        }
    }

    private final WebView webView;
    private final List<String[]> answers = new ArrayList<>();
    private String pageUrl;
    private int bridgeSecret = -1;
    private int callbackCount;

    public CordovaPage(TGXCordovaPluginActivity activity) {
        webView = activity.getCordovaWebView();
    }

    /** The web view has loaded the page that the app last asked it to load. */
    public CordovaPage loadRequested() {
        return load(shadowOf(webView).getLastLoadedUrl());
    }

    /** The web view has loaded the page at url: page started, then finished. */
    public CordovaPage load(String url) {
        pageUrl = url;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        idle();
        client.onPageFinished(webView, url);
        idle();
        return this;
    }

    /** cordova.js's start in the loaded page: asks for the bridge and keeps its secret. */
    public CordovaPage openBridge() {
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, pageUrl, "", "gap_init:" + POLLING_BRIDGE_MODE, result);
        String secret = result.getStringResult();
        if (secret == null || secret.isEmpty()) {
            throw new AssertionError("The bridge was refused to " + pageUrl);
        }
        bridgeSecret = Integer.parseInt(secret);
        return this;
    }

    /** cordova.exec(success, error, service, action, args): returns the callback id. */
    public String exec(String service, String action, String jsonArgs) {
        String callbackId = service + (++callbackCount);
        try {
            decode(nativeApi().exec(bridgeSecret, service, action, callbackId, jsonArgs));
        } catch (JSONException | IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return callbackId;
    }

    /** The first answer to the call, waiting for it while the app's main thread runs. */
    public Answer await(String callbackId) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            idle();
            Answer answer = answerTo(callbackId);
            if (answer != null) {
                return answer;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No answer to " + callbackId);
    }

    /** The answer to the call if one has come by now, else null. */
    public Answer answerTo(String callbackId) {
        poll();
        for (String[] message : answers) {
            if (message[1].equals(callbackId)) {
                // The head is S or F (success or error callback), 0 or 1 (kept), then the status.
                return new Answer(Integer.parseInt(message[0].substring(2)), message[2]);
            }
        }
        return null;
    }

    private void poll() {
        try {
            String messages;
            do {
                messages = nativeApi().retrieveJsMessages(bridgeSecret, false);
                decode(messages);
            } while (messages != null && messages.endsWith("*"));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private ExposedJsApi nativeApi() {
        return (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Splits "length message" pieces; a plugin result is "S|F keep status callbackId payload". */
    private void decode(String messages) {
        int at = 0;
        while (messages != null && at < messages.length() && messages.charAt(at) != '*') {
            int space = messages.indexOf(' ', at);
            int length = Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            if (message.startsWith("J")) {
                continue;
            }
            int first = message.indexOf(' ');
            int second = message.indexOf(' ', first + 1);
            answers.add(new String[] {message.substring(0, first), message.substring(first + 1, second),
                    message.substring(second + 1)});
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
