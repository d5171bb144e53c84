/*
 * Tests MainActivity's Cordova wiring and its base activity's duties, starting the app through
 * AppHost before each test and keeping its plugin manager, its Cordova web view and the
 * WebViewClient installed on that view. Tests drive the activity in three ways: they call that
 * client and the chrome client directly as the web view would, they make exec calls through
 * CordovaPage, or they run HTTP servers on the loopback address. Work the activity posts to the
 * main looper runs only when idle or idleUntil pumps Robolectric's main looper, so every view
 * assertion follows one of these calls. idleUntil also sleeps between pumps, which gives
 * background threads such as the app's loader thread and the servers real time to answer.
 */
package com.lorlevik.thingx.cordova.plugin.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXLibLoader;
import com.lorlevik.thingx.cordova.plugin.filter.TGXIntentAndNavigationFilterPlugin;
import com.lorlevik.thingx.cordova.plugin.identity.TGXIdentityResolutionPlugin;
import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity.ProgressBarStyle;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXVuforiaPlugin;
import com.lorlevik.vuforiaview.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The Cordova wiring of the app's activity (config.xml's plugins, with no native library present)
 * and the base activity's duties, reached from the app's start. The web view loads nothing here,
 * so its part is played by calling the clients that the app installed on it, as the web view would.
 */
@RunWith(RobolectricTestRunner.class)
public class TGXCordovaPluginActivityTest {
    private MainActivity main;
    private PluginManager pluginManager;
    private WebView webView;
    /**
     * Read from the Robolectric shadow of the web view; tests call its callbacks in place of a
     * real page load.
     */
    private WebViewClient client;

    @Before
    public void startApp() {
        // AppHost.start() gives an activity controller and get() its MainActivity; this runs
        // before each test, so every test begins from its own start.
        main = AppHost.start().get();
        pluginManager = main.getAppView().getPluginManager();
        webView = main.getCordovaWebView();
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void theActivityStartsConfigXmlsPluginsWithoutTheNativeLibraries() {
        // The libraries are not there, and the loader says so rather than pretending.
        assertFalse(new TGXLibLoader().isLoaded());

        // The AR plugin is up with its engine, the filter took the built-in allow-list plugin's
        // place, and the identity plugin is created from its feature when first asked for.
        TGXVuforiaPlugin arPlugin = (TGXVuforiaPlugin) pluginManager.getPlugin("TGXVuforiaPlugin");
        // The manager and the activity's plugin engine are expected to hold the very same AR
        // plugin object, not two instances.
        assertSame(arPlugin, main.pluginEngine.getPlugin());
        assertTrue(pluginManager.getPlugin("CordovaAllowListPlugin") instanceof TGXIntentAndNavigationFilterPlugin);
        assertTrue(pluginManager.getPlugin("TGXIdentityResolutionPlugin") instanceof TGXIdentityResolutionPlugin);
    }

    @Test
    public void eachPluginRefusesAnUnknownAction() {
        // The page must be loaded and its bridge opened before exec can deliver any call to a
        // plugin.
        CordovaPage page = new CordovaPage(main).loadRequested().openBridge();
        for (String service : new String[] {"TGXVuforiaPlugin", "TGXIdentityResolutionPlugin", "CordovaAllowListPlugin"}) {
            // exec returns a handle for the pending call and await blocks until that call's answer
            // arrives, so the services are checked one after another.
            CordovaPage.Answer answer = page.await(page.exec(service, "noSuchAction", "[]"));
            assertEquals(service, PluginResult.Status.ERROR, answer.status);
            assertEquals(service, "Unsupported plugin action", answer.text());
        }
    }

    @Test
    public void pageStartAndFinishReachMainActivityThroughInstalledClients() throws IOException {
        // Port 0 lets the system pick a free port; server.url() reports the one actually bound,
        // and all URLs below are built from it.
        ExperienceServiceStandIn server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
        try {
            // The start's own load (the scanning experience) ends first; the app loads one page at a time.
            idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
            String url = server.url() + "/ExperienceService/content/projects/pump-station/index.html";
            main.loadUrl(url);
            // Waits until this URL is the last one the web view was told to load, so the page
            // events below belong to the page the activity asked for.
            idleUntil(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
            View pageProgressBar = main.findViewById(R.id.progressBar);
            TextView title = main.findViewById(R.id.custom_action_bar_title);

            // What the web view reports while it loads the page.
            client.onPageStarted(webView, url, null);
            // The client's handlers post their view changes to the main looper; idle runs them
            // before the views are checked.
            idle();
            assertEquals(url, String.valueOf(main.getCurrentURL()));
            assertTrue(main.isInAnExperience());
            // MainActivity.onPageStarted shows the experience bar titled "Loading" until the page has a title.
            assertEquals(View.VISIBLE, main.findViewById(R.id.custom_action_bar).getVisibility());
            assertEquals(main.getString(R.string.loading), title.getText().toString());
            assertEquals(View.VISIBLE, pageProgressBar.getVisibility());

            // The title comes from the chrome client before the page finishes; the test expects it
            // to replace the "Loading" text.
            shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Pump Station");
            client.onPageFinished(webView, url);
            idle();
            assertEquals("Pump Station", title.getText().toString());
            assertEquals(View.GONE, pageProgressBar.getVisibility());
            // MainActivity.onPageFinished asks the experience page for its metadata.
            assertNotNull(shadowOf(webView).getLastEvaluatedJavascriptCallback());
        } finally {
            server.stop();
        }
    }

    @Test
    public void basicAuthRequestOpensDialogAndOkStoresCredentials() {
        String host = "127.0.0.1";
        String realm = "experiences";
        // The anonymous handler can't assign locals, so it writes the username and password into
        // slots 0 and 1 of this array.
        String[] proceeded = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                proceeded[0] = username;
                proceeded[1] = password;
            }
        };

        // Called straight on the client with a made-up host and realm; no server takes part in
        // this test.
        client.onReceivedHttpAuthRequest(webView, handler, host, realm);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The activity's flag is expected to be set while the dialog shows and cleared once OK is
        // pressed.
        assertTrue(main.isBasicAuthDialogOpen);
        ((EditText) dialog.findViewById(R.id.username)).setText("ann");
        ((EditText) dialog.findViewById(R.id.password)).setText("secret");
        // Pressing the positive button hands the typed pair to the handler and stores it; idle
        // then runs the dialog's posted work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertFalse(main.isBasicAuthDialogOpen);
        assertEquals("ann", proceeded[0]);
        assertEquals("secret", proceeded[1]);
        // Looked up by the same host and realm the auth request carried.
        TGXBasicAuthorizationHelper.Credentials stored = TGXBasicAuthorizationHelper.getCredentials(host, realm, null, null);
        assertEquals("ann", stored.username);
        assertEquals("secret", stored.password);
    }

    @Test
    public void experienceLoadFromBasicAuthServerAsksUserThroughDialog() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/experience/index.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // A length of -1 sends headers with no body; the authenticator only lets this handler
            // run for the right credentials.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        }).setAuthenticator(new BasicAuthenticator("plant") {
            @Override
            public boolean checkCredentials(String username, String password) {
                return "bob".equals(username) && "pw".equals(password);
            }
        });
        server.start();
        try {
            idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/experience/index.html";
            // The app first checks the URL on its loader thread; the server asks for credentials.
            main.loadUrl(url);
            // The dialog appears only after the loader thread's request got the server's auth
            // challenge, which takes real time, hence polling rather than one idle.
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.username)).setText("bob");
            ((EditText) dialog.findViewById(R.id.password)).setText("pw");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Once OK is pressed with valid credentials, the load is expected to go through and
            // end in the web view.
            idleUntil(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
            // The stored pair is keyed by the realm the server's BasicAuthenticator named.
            assertEquals("pw", TGXBasicAuthorizationHelper.getCredentials("127.0.0.1", "plant", null, null).password);
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void progressBarStaysWhileAnyTaskOfItsStyleIsOpen() throws InterruptedException {
        // The resource id is used as spelled in the layout.
        View appProgressBar = main.findViewById(R.id.main_activity_prograss_bar);
        assertEquals(View.GONE, appProgressBar.getVisibility());

        // Tasks start from any thread; two loads of one URL open the same name twice.
        Thread worker = new Thread(() -> main.startProgressBarTask("load", ProgressBarStyle.CIRCULAR_INDETERMINATE_FOR_APP));
        worker.start();
        worker.join();
        main.startProgressBarTask("load", ProgressBarStyle.CIRCULAR_INDETERMINATE_FOR_APP);
        idle();
        assertEquals(View.VISIBLE, appProgressBar.getVisibility());

        // Counts traced: two starts make two open "load" tasks; this completion leaves one, and
        // completing a name never started changes nothing, so the bar stays visible; the next
        // completion closes the last and hides it.
        main.completeProgressBarTask("load");
        main.completeProgressBarTask("never started");
        idle();
        assertEquals(View.VISIBLE, appProgressBar.getVisibility());

        main.completeProgressBarTask("load");
        idle();
        assertEquals(View.GONE, appProgressBar.getVisibility());
    }

    @Test
    public void connectivityChangeSwitchesWebViewOfflineMode() {
        ConnectivityManager connectivityManager = main.getSystemService(ConnectivityManager.class);

        // An inactive Wi-Fi network is reported; the broadcast is delivered on the main looper
        // when idle runs.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Offline, the web view is expected to serve cached content before trying the network.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());

        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Back online, the cache mode is expected to return to the default.
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
    }

    /**
     * Runs the tasks now due on the main looper without waiting for real time to pass.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition, pumping 50 ms of main-looper time and sleeping 20 ms of real time per
     * round so other threads can progress; it fails after 20 seconds.
     */
    private static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
