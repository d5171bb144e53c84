package com.lorlevik.thingx.cordova.plugin.cordova;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingx.cordova.plugin.core.TGXLibLoader;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.scanner.CameraFrameScanner;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.settings.ToggleableFeature;
import com.lorlevik.thingx.cordova.plugin.speech.Speaker;
import com.lorlevik.thingx.cordova.plugin.speech.VoiceRecognitionDelegate;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;
import com.lorlevik.thingx.cordova.plugin.utils.TGXUserFeedbackService;
import com.lorlevik.thingx.cordova.plugin.utils.TextEditorWebView;
import com.lorlevik.thingx.cordova.plugin.utils.URLUtils;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXPluginEngine;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXVuforiaPlugin;
import com.lorlevik.vuforiaview.R;

import java.io.File;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import java9.util.concurrent.CompletableFuture;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;

/**
 * Cordova activity that hosts the AR plugin. It owns the Cordova web view with the TGX web view
 * clients, the camera frame scanner, user feedback, voice recognition and text-to-speech, and keeps
 * the current page URL and the named progress bar tasks.
 */
public abstract class TGXCordovaPluginActivity extends CordovaActivity {

    private static final TGXLogger log = new TGXLogger(TGXCordovaPluginActivity.class);

    /**
     * Loaded with the class, so the native libraries are there before any native call. The splash
     * screen preloads the activity class off the UI thread.
     */
    private static final TGXLibLoader libLoader = new TGXLibLoader();

    /**
     * Used when config.xml declares no feature for the AR plugin.
     */
    private static final String VUFORIA_PLUGIN_SERVICE = "TGXVuforiaPlugin";

    /**
     * Written into the state Bundle by the subclass and read from the launch intent.
     */
    private static final String SAVED_URL_KEY = "saved_url_key";

    public enum ProgressBarStyle {
        CIRCULAR_INDETERMINATE_FOR_APP,
        HORIZONTAL_INDETERMINATE_FOR_WEBVIEW
    }

    /**
     * A deep link command and its data, ready to be executed.
     */
    public interface AppLinkCommandAndData {
        void execute();

        /**
         * Whether a link inside a loaded page may trigger this command.
         */
        boolean allowAsInternalLink();
    }

    @FunctionalInterface
    public interface HttpCredentialsCollector {
        void setCredentials(String username, String password);
    }

    /**
     * Null until the AR plugin has been initialized.
     */
    public TGXPluginEngine pluginEngine;
    protected volatile URL currentURL;
    protected volatile boolean isBasicAuthDialogOpen;
    protected volatile boolean isSSODialogOpen;

    private TGXSystemWebViewClient webViewClient;
    private CameraFrameScanner cameraFrameScanner;
    private TGXUserFeedbackService userFeedbackService;
    private VoiceRecognitionDelegate voiceRecognitionDelegate;
    private Speaker speaker;

    /**
     * Open progress bar tasks in start order. A name may be open more than once.
     */
    private final List<Map.Entry<String, ProgressBarStyle>> progressBarTasks = new ArrayList<>();

    /**
     * Null until asked for once the AR engine exists.
     */
    private volatile Boolean spatialTrackingSupported;
    private volatile boolean inSpatialMode;

    /**
     * Prompts for credentials that URLConnection requests need, unless prompting is disabled for
     * the calling thread. Stored credentials are used first.
     */
    private final Authenticator httpAuthenticator = new Authenticator() {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            final String host = getRequestingHost();
            final String realm = getRequestingPrompt();
            TGXBasicAuthorizationHelper.Credentials storedCredentials =
                TGXBasicAuthorizationHelper.getCredentials(host, realm, TGXCordovaPluginActivity.this, getCordovaWebView());
            if (storedCredentials != null) {
                return TGXBasicAuthorizationHelper.Credentials.toPasswordAuthentication(storedCredentials);
            }
            // The dialog runs on the UI thread, so a request made there cannot wait for it.
            if (TGXUtils.isJavaHttpAuthPromptingDisabled() || isDestroyed() || getMainLooper().isCurrentThread()) {
                return null;
            }
            return requestPasswordFromUser(host, realm);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved URL is read from the launch intent when the page is loaded again.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_URL_KEY)) {
            getIntent().putExtra(SAVED_URL_KEY, savedInstanceState.getString(SAVED_URL_KEY));
        }

        cameraFrameScanner = new CameraFrameScanner();
        userFeedbackService = new TGXUserFeedbackService(this);
        voiceRecognitionDelegate = VoiceRecognitionDelegate.newInstance(this);
        speaker = Speaker.newInstance(this, voiceRecognitionDelegate);

        // The web view must exist before the subclass builds its views around it.
        init();
        Authenticator.setDefault(httpAuthenticator);
    }

    @Override
    protected void init() {
        super.init();
        WebView.setWebContentsDebuggingEnabled(TGXSettingsProvider.getProvider().getValue(ToggleableFeature.WEB_CONTENT_DEBUGGING));
        SystemWebViewEngine engine = (SystemWebViewEngine) appView.getEngine();
        webViewClient = new TGXSystemWebViewClient(engine, this);
        getCordovaWebView().setWebViewClient(webViewClient);
        getCordovaWebView().setWebChromeClient(new TGXSystemWebChromeClient(engine, this));
    }

    /**
     * The web view is not made the content view; the subclass places it in its own layout. The
     * gesture listener expects LinearLayout parameters on it.
     */
    @Override
    protected void createViews() {
        appView.getView().setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * As on the platform activity the app was written for: a fragment's menu change rebuilds the
     * window's options panel only, not the toolbar's menu, which the app fills once
     * (ExperiencesPanelFragment.onCreateOptionsMenu).
     */
    @Override
    public void invalidateOptionsMenu() {
        getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    /**
     * The AR plugin is set up after the subclass's onCreate, because its engine hands the GL view
     * to setUIView at once. It starts whether or not the native libraries loaded.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!libLoader.isLoaded()) {
            log.w("Native libraries not loaded");
        }
        PluginManager pluginManager = appView.getPluginManager();
        String service = VUFORIA_PLUGIN_SERVICE;
        for (PluginEntry entry : pluginManager.getPluginEntries()) {
            if (TGXVuforiaPlugin.class.getName().equals(entry.pluginClass)) {
                service = entry.service;
                break;
            }
        }
        // getPlugin creates a declared plugin; an undeclared one is added here.
        if (pluginManager.getPlugin(service) == null) {
            pluginManager.addService(new PluginEntry(service, new TGXVuforiaPlugin()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        voiceRecognitionDelegate.onResume();
        speaker.onResume();
    }

    @Override
    protected void onPause() {
        speaker.onPause();
        voiceRecognitionDelegate.onPause();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        voiceRecognitionDelegate.updateVoiceCommands();
        speaker.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        Authenticator.setDefault(null);
        speaker.destroy();
        voiceRecognitionDelegate.destroy();
        cameraFrameScanner.destroy();
        super.onDestroy();
    }

    // Web view and page state

    /**
     * The Android web view of the Cordova web view.
     */
    public WebView getCordovaWebView() {
        return (WebView) appView.getView();
    }

    public CordovaWebView getAppView() {
        return appView;
    }

    public URL getCurrentURL() {
        return currentURL;
    }

    public void setCurrentUrl(String url) throws MalformedURLException {
        currentURL = new URL(url);
    }

    /**
     * Whether the current page is an experience rather than the scanning experience.
     */
    public boolean isInAnExperience() {
        return currentURL != null && isInAnExperience(currentURL.toString());
    }

    public boolean isInAnExperience(String url) {
        return url != null && !isLaunchUrl(url);
    }

    public boolean isInScanningExperience() {
        return currentURL != null && isLaunchUrl(currentURL.toString());
    }

    private boolean isLaunchUrl(String url) {
        // java.net.URL writes file URLs as "file:/...", which normalizeUrl turns back into "file:///...".
        return URLUtils.normalizeUrl(URLUtils.removeFragment(url)).equals(launchUrl);
    }

    /**
     * Goes back in the web view history; false if there is no history to go back to.
     */
    public boolean goBackToPreviousPage() {
        return appView.backHistory();
    }

    /**
     * A back press goes back a page; the activity's default only when that does not take it.
     */
    @Override
    public void onBackPressed() {
        if (!goBackToPreviousPageAndBackToExperiencesUIIfAppropriate()) {
            super.onBackPressed();
        }
    }

    /**
     * The back press's page step; the subclass also shows the UI that the page was opened from.
     */
    protected boolean goBackToPreviousPageAndBackToExperiencesUIIfAppropriate() {
        return goBackToPreviousPage();
    }

    /**
     * Cordova's web view would take Back for its own history when it has focus; the press goes to
     * onBackPressed instead. A full-screen video and a page that listens for the back button keep it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !appView.isCustomViewShowing()
            && !appView.isButtonPlumbedToJs(KeyEvent.KEYCODE_BACK)) {
            return event.dispatch(this, getWindow().getDecorView().getKeyDispatcherState(), this);
        }
        return super.dispatchKeyEvent(event);
    }

    public void resetCurrentOfflineExperiencePath() {
        webViewClient.resetCurrentOfflineExperiencePath();
    }

    public void interruptWebViewDownloadInProgress() {
        webViewClient.interruptDownloadInProgress();
    }

    /**
     * Without a connection the web view serves pages from its cache.
     */
    public void updateOfflineMode(boolean offline) {
        getCordovaWebView().getSettings().setCacheMode(offline ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
    }

    public abstract void onPageStarted(String url);

    public abstract void onPageFinished();

    public abstract void onPageCommitVisible();

    public abstract void onWebTitleChanged(String title);

    /**
     * @param httpResponseStatus an HTTP status code, or the name of a web view error
     */
    public abstract void onExperienceDownloadError(Object httpResponseStatus);

    public abstract boolean shouldHandleUriInternally(Uri uri);

    /**
     * Returns null if the URI is not a valid deep link.
     */
    public abstract AppLinkCommandAndData parseDeepLinkUri(Uri uri);

    public abstract String getPathOfContainingOfflineExperience(File file);

    public abstract boolean isScanningViewVisible();

    public abstract void updateSystemUiMode();

    public abstract CompletableFuture<?> playSxslProcedure(URL url, boolean fromExperiencesUI);

    public abstract void stopSxslProcedure(boolean isKioskMode);

    public abstract void handleIRSSuccessResult(String targetId, List<ExperienceItem> items);

    // Authentication

    /**
     * Called when the web view receives an HTTP authentication request.
     */
    public abstract void displayAuthenticationDialog(HttpAuthHandler handler, String host, String realm);

    /**
     * Asks the user for credentials. cancelAction runs when the user cancels, dismissAction
     * whenever the dialog goes away.
     */
    protected abstract void displayAuthenticationDialog(HttpCredentialsCollector credentialsCollector, String host, String realm,
                                                        Runnable cancelAction, Runnable dismissAction);

    private PasswordAuthentication requestPasswordFromUser(String host, String realm) {
        final CompletableFuture<PasswordAuthentication> answer = new CompletableFuture<>();
        TGXDispatch.runOnUiThreadIfNotDestroyed(this, () -> displayAuthenticationDialog(
            (username, password) -> answer.complete(TGXBasicAuthorizationHelper.Credentials.toPasswordAuthentication(
                new TGXBasicAuthorizationHelper.Credentials(username, password))),
            host, realm, () -> answer.complete(null), () -> answer.complete(null)));
        try {
            while (true) {
                try {
                    return answer.get(1, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // The dialog is gone with the activity.
                    if (isDestroyed()) {
                        return null;
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            log.e("Asking for credentials failed", e);
            return null;
        }
    }

    /**
     * Shows the SSO login page in a dialog. Completes with true once the page navigates to
     * desiredURLAfterLogin, with false when the dialog is closed before. Cancelling the returned
     * future closes the dialog.
     */
    protected CompletableFuture<Boolean> handleSsoLoginRequest(String ssoLoginURL, String desiredURLAfterLogin) {
        final CompletableFuture<Boolean> result = new CompletableFuture<>();
        runOnUiThread(() -> {
            if (isDestroyed() || result.isDone()) {
                result.complete(false);
                return;
            }
            isSSODialogOpen = true;
            final TextEditorWebView loginWebView = new TextEditorWebView(this);
            loginWebView.getSettings().setJavaScriptEnabled(true);
            loginWebView.getSettings().setDomStorageEnabled(true);
            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setView(loginWebView)
                .setNegativeButton(R.string.dialog_negative_button, null)
                .setOnDismissListener(dialogInterface -> {
                    isSSODialogOpen = false;
                    loginWebView.destroy();
                    result.complete(false);
                    updateVoiceCommandsOnDialogDismiss(dialogInterface);
                })
                .create();
            loginWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (url.startsWith(desiredURLAfterLogin)) {
                        log.log(Log.DEBUG, "SSO login reached %s", url);
                        result.complete(true);
                    }
                }
            });
            result.whenComplete((succeeded, throwable) -> TGXDispatch.runOnUiThreadIfNotDestroyed(this, dialog::dismiss));
            dialog.setOnShowListener(dialogInterface -> updateVoiceCommandsOnDialogShow(dialog));
            dialog.show();
            loginWebView.loadUrl(ssoLoginURL);
        });
        return result;
    }

    // Progress bar tasks

    /**
     * May be called from any thread. The bar of the style is shown when its first task starts.
     */
    public void startProgressBarTask(String taskName, ProgressBarStyle style) {
        boolean first;
        synchronized (progressBarTasks) {
            first = !hasProgressBarTasks(style);
            progressBarTasks.add(new AbstractMap.SimpleImmutableEntry<>(taskName, style));
        }
        if (first) {
            updateProgressBar(style);
        }
    }

    /**
     * May be called from any thread. Ends one task of that name; unknown names are ignored. The bar
     * is hidden when the last task of its style ends.
     */
    public void completeProgressBarTask(String taskName) {
        ProgressBarStyle style = null;
        synchronized (progressBarTasks) {
            for (Iterator<Map.Entry<String, ProgressBarStyle>> iterator = progressBarTasks.iterator(); iterator.hasNext(); ) {
                Map.Entry<String, ProgressBarStyle> task = iterator.next();
                if (task.getKey().equals(taskName)) {
                    style = task.getValue();
                    iterator.remove();
                    break;
                }
            }
            if (style == null || hasProgressBarTasks(style)) {
                return;
            }
        }
        updateProgressBar(style);
    }

    private boolean hasProgressBarTasks(ProgressBarStyle style) {
        synchronized (progressBarTasks) {
            for (Map.Entry<String, ProgressBarStyle> task : progressBarTasks) {
                if (task.getValue() == style) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The state is read again on the UI thread, so calls from different threads cannot leave the
     * bar in the wrong state.
     */
    private void updateProgressBar(ProgressBarStyle style) {
        TGXDispatch.runOnUiThreadIfNotDestroyed(this, () -> {
            if (hasProgressBarTasks(style)) {
                showProgressBar(style);
            } else {
                hideProgressBar(style);
            }
        });
    }

    protected void showWebViewProgressBarIfTasksInProgress() {
        if (hasProgressBarTasks(ProgressBarStyle.HORIZONTAL_INDETERMINATE_FOR_WEBVIEW)) {
            showProgressBar(ProgressBarStyle.HORIZONTAL_INDETERMINATE_FOR_WEBVIEW);
        }
    }

    /**
     * @return whether the visibility changed
     */
    protected abstract boolean showProgressBar(ProgressBarStyle style);

    /**
     * @param style null for all styles
     * @return whether the visibility changed
     */
    protected abstract boolean hideProgressBar(ProgressBarStyle style);

    // AR

    public void setPluginEngine(TGXPluginEngine pluginEngine) {
        this.pluginEngine = pluginEngine;
    }

    public abstract void setUIView(View view);

    public abstract void pauseAR();

    public abstract void resumeARConditionally();

    /**
     * @return true if the activity handled the event, so no event goes to the page
     */
    public abstract boolean trackingAcquired(String targetId);

    /**
     * @return true if the activity handled the event, so no event goes to the page
     */
    public abstract boolean trackingLost(String targetId);

    public abstract Point convertWebViewPickToGLView(int x, int y);

    /**
     * Called on the UI thread with the spatial tracking events of the engine.
     */
    public void updateSpatialState(String stateDescriptor) {
        inSpatialMode = !TGXPluginEngine.LEAVING_SPATIAL_MODE_SPATIAL_EVENT.equals(stateDescriptor);
        updateSpatialHint(stateDescriptor);
    }

    protected abstract void updateSpatialHint(String spatialHint);

    /**
     * May be called from any thread. False until the AR engine exists; the engine's answer is
     * kept.
     */
    public boolean isSpatialTrackingSupported() {
        Boolean supported = spatialTrackingSupported;
        if (supported == null) {
            TGXPluginEngine engine = pluginEngine;
            if (engine == null) {
                return false;
            }
            supported = engine.getVuforiaManagerNativeInterface().nativeIsSpatialTrackingSupported();
            spatialTrackingSupported = supported;
        }
        return supported;
    }

    public void resetSpatialTrackingIfApplicable() {
        if (inSpatialMode) {
            runOnPluginThreadIfInExperience(() -> pluginEngine.getNativeInterface().resetSpatialTracking());
        }
    }

    public void resetObjectTrackingIfApplicable() {
        runOnPluginThreadIfInExperience(() -> pluginEngine.getNativeInterface().resetObjectTracking());
    }

    public void resetAreaTrackingIfApplicable() {
        runOnPluginThreadIfInExperience(() -> pluginEngine.getNativeInterface().resetAreaTracking());
    }

    /**
     * Native scene calls run on the plugin's thread, after the actions already queued.
     */
    private void runOnPluginThreadIfInExperience(Runnable command) {
        if (pluginEngine != null && isInAnExperience()) {
            pluginEngine.getPlugin().execute(command);
        }
    }

    public Speaker getSpeaker() {
        return speaker;
    }

    public CameraFrameScanner getCameraFrameScanner() {
        return cameraFrameScanner;
    }

    public void setOrientationLocked(boolean locked) {
        setRequestedOrientation(locked ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // User feedback

    public void provideSuccessFeedback() {
        userFeedbackService.provideSuccessFeedback();
    }

    public void provideFailureFeedback() {
        userFeedbackService.provideFailureFeedback();
    }

    // Voice recognition

    public void updateVoiceCommandsOnDialogShow(Dialog dialog) {
        voiceRecognitionDelegate.updateVoiceCommandsOnDialogShow(dialog);
    }

    public void updateVoiceCommandsOnDialogDismiss(DialogInterface dialog) {
        voiceRecognitionDelegate.updateVoiceCommandsOnDialogDismiss();
    }

    public void updateVoiceCommands() {
        voiceRecognitionDelegate.updateVoiceCommands();
    }

    public void updateVoiceCommands(Menu menu, boolean shown) {
        voiceRecognitionDelegate.updateVoiceCommands(menu, shown);
    }

    public void addVoiceCommandsToHelp(Object owner, String... voiceCommands) {
        voiceRecognitionDelegate.addVoiceCommandsToHelp(owner, voiceCommands);
    }

    public void clearVoiceCommandsFromHelp(Object owner) {
        voiceRecognitionDelegate.clearVoiceCommandsFromHelp(owner);
    }

    /**
     * While enabled, recognized custom voice commands go to the page as the Cordova document event
     * "voicecommand" with the phrases in "phrases".
     */
    public void setCustomVoiceCommandsEnabled(boolean enabled) {
        voiceRecognitionDelegate.setCustomVoiceCommandListener(enabled ? this::onCustomVoiceCommand : null);
    }

    private void onCustomVoiceCommand(Collection<String> phrases) {
        final String js = "window.cordova && cordova.fireDocumentEvent('voicecommand', {\"phrases\":" + new JSONArray(phrases) + "});";
        TGXDispatch.runOnUiThreadIfNotDestroyed(this, () -> getCordovaWebView().evaluateJavascript(js, null));
    }

    public boolean isVoiceRecognitionListening() {
        return voiceRecognitionDelegate.isListening();
    }

    public void setVoiceRecognitionStateChangeListener(VoiceRecognitionDelegate.StateChangeListener listener) {
        voiceRecognitionDelegate.setStateChangeListener(listener);
    }

    public boolean shouldAvoidAnimationsForVoiceNavigation() {
        return voiceRecognitionDelegate.shouldAvoidAnimationsForVoiceNavigation();
    }
}
