package com.lorlevik.thingbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web view's part under Robolectric, where a WebView loads nothing and runs no script:
 * a page the app asked for is fetched, and the clients the app installed get the calls a WebView
 * makes while loading it; the app's page-metadata script gets the answer the page's tags give.
 */
public final class WebViewDriver {
    private WebViewDriver() {
    }

    /**
     * Waits until the app has asked its web view to load url, then loads the page as a WebView
     * would. Like Chromium, the web view reports a file URL as file:///path however it was asked.
     */
    public static void loadRequestedPage(MainActivity activity, String requestedUrl) {
        WebView webView = activity.getCordovaWebView();
        ShadowWebView shadow = shadowOf(webView);
        String url = canonical(requestedUrl);
        Screen.waitUntil("the web view to be asked to load " + url, () -> url.equals(canonical(shadow.getLastLoadedUrl())));
        String html = read(url);
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(webView, url, null);
        shadow.getWebChromeClient().onReceivedTitle(webView, find(html, "<title>([^<]*)</title>"));
        client.onPageCommitVisible(webView, url);
        client.onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        answerMetadataScript(activity);
    }

    /** Answers the page-metadata script the app last ran in its web view, from the current page's tags. */
    public static void answerMetadataScript(MainActivity activity) {
        ShadowWebView shadow = shadowOf(activity.getCordovaWebView());
        String script = shadow.getLastEvaluatedJavascript();
        ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
        if (script == null || callback == null || !script.contains("ptc-thingx-experience-zip")) {
            throw new AssertionError("The app did not ask the page for its metadata");
        }
        String url = activity.getCurrentURL().toString();
        String html = read(url);
        JSONObject result = new JSONObject();
        try {
            String thumbnail = find(html, "<link rel=\"ptc-thingx-thumbnail\" href=\"([^\"]*)\"");
            if (thumbnail != null) {
                result.put("thumbnail", URI.create(url).resolve(thumbnail).toString());
            }
            String zip = find(html, "<link rel=\"ptc-thingx-experience-zip\" href=\"([^\"]*)\"");
            result.put("experienceZipUrl", zip == null ? JSONObject.NULL : zip);
            result.putOpt("description", find(html, "<meta name=\"description\" content=\"([^\"]*)\""));
            result.putOpt("offlineSupport", find(html, "<meta name=\"ptc-thingx-designed-for-offline\" content=\"([^\"]*)\""));
            result.putOpt("entryPointUrl", find(html, "<meta name=\"ptc-thingx-entry-point\" content=\"([^\"]*)\""));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        callback.onReceiveValue(result.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A URL as a WebView reports it. */
    public static String canonical(String url) {
        return url != null && url.startsWith("file:/") && !url.startsWith("file:///") ? "file:///" + url.substring(6) : url;
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** The page as the web view would get it: from the server, or from a local file. */
    static String read(String url) {
        try (InputStream in = new URL(url.replaceFirst("[?#].*$", "")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError("Cannot read " + url, e);
        }
    }
}
