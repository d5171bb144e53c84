/*
 * Runs the main screen of the browser, where three footer buttons switch between an experiences
 * panel, a scanning fragment that hosts the Cordova web view, and settings. New URLs reach the web
 * view through the private loadUrl, which first sends a HEAD request on a single background
 * thread; if the response marks a procedure, it is either played natively or replaced by a
 * redirect page. Deep links and scanned QR codes are parsed into AppLinkCommand values, whose
 * preExecute, execute and preExecuteCleanup hooks are meant to run in that order. The web view
 * callbacks onPageStarted and onPageFinished update shared activity state, such as the system UI
 * mode, the overflow menu's bookmark and download items, and the count used to go back to
 * experiences opened from the panel.
 */
package com.lorlevik.thingbrowser;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GestureDetectorCompat;

import com.lorlevik.thingbrowser.database.BookmarksHelper;
import com.lorlevik.thingbrowser.database.OfflineExperiencesHelper;
import com.lorlevik.thingbrowser.database.OfflineProceduresHelper;
import com.lorlevik.thingbrowser.fragments.BookmarksFragment;
import com.lorlevik.thingbrowser.fragments.ExperiencesPanelFragment;
import com.lorlevik.thingbrowser.fragments.FragmentUtils;
import com.lorlevik.thingbrowser.fragments.GalleryFragment;
import com.lorlevik.thingbrowser.fragments.LibraryFragment;
import com.lorlevik.thingbrowser.fragments.MainTab;
import com.lorlevik.thingbrowser.fragments.ScanningFragment;
import com.lorlevik.thingbrowser.fragments.SettingsFragment;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceThumbnailView;
import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingbrowser.utils.AnalyticsConstants;
import com.lorlevik.thingbrowser.utils.IdentityResolutionHelper;
import com.lorlevik.thingbrowser.utils.MiscUtils;
import com.lorlevik.thingx.cordova.plugin.cordova.TGXBasicAuthorizationHelper;
import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXEventManager;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXNativeInterface;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.genericcode.CodeGenerator;
import com.lorlevik.thingx.cordova.plugin.scanner.CameraFrameScanner;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.settings.ToggleableFeature;
import com.lorlevik.thingx.cordova.plugin.sxsl.SxslJsonMetadata;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;
import com.lorlevik.thingx.cordova.plugin.utils.URLUtils;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXVuforiaPlugin;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the activity responsible for showing the scanning experience and
 * the tabbed activity tabs (Experiences, Bookmarks, etc...) and the settings fragment.
 */
public class MainActivity extends TGXCordovaPluginActivity implements View.OnClickListener,
    AppCompatCallback, PopupMenu.OnMenuItemClickListener {

    /**
     * Marker returned when the visible offline downloads UI references a project directory.
     */
    private static final Object OFFLINE_DOWNLOAD_FRAGMENT_USING_DIR = new Object();

    /**
     * getDeepLinkData accepts a url parameter only if it begins with one of these two prefixes, so
     * relative or custom-scheme values are turned away there.
     */
    public static final String HTTP_PROTOCOL_PREFIX = "http://";
    public static final String HTTPS_PROTOCOL_PREFIX = "https://";
    /**
     * The setExperienceService and setSaaSService commands place this between the scheme and the
     * encoded authority when they cut a URL down to its origin.
     */
    private static final String URL_PROTOCOL_SUFFIX = "://";

    /**
     * getAppLinkCommand requires this exact host before it looks up the path as a command, and
     * computeDeepLinkUrl uses it to build the custom-scheme form.
     */
    private static final String DEEP_LINK_COMMAND_HOST = "lorlevik.com";
    /**
     * For https links, shouldHandleUriInternally returns true only when the host is this one;
     * links that begin with the universal form are rewritten to the custom scheme before parsing.
     */
    private static final String VUFORIA_VIEW_LINK_COMMAND_HOST = "view.vuforia.com";
    private static final String VUFORIA_VANTAGE_LINK_COMMAND_HOST = "vantage.vuforia.com";

    /**
     * parseDeepLinkUri compares this with the whole scanned string. Only this exact scheme-less
     * text, with no trailing slash or query, counts as the bare card code.
     */
    public static final String PTC_CARD_LINK = "www.lorlevik.com/card";

    /**
     * ThingMark id for Gallery experience.
     */
    private static final String GALLERY_TARGET_ID = "2:0";

    /**
     * Custom-scheme prefix. Joined with the command host, it forms the rewrite target for
     * universal links, so a single command lookup serves both link forms.
     */
    public static final String VUFORIA_VIEW_PROTOCOL_PREFIX = "vuforiaview://";

    public static final String VUFORIA_SCHEMA_VIEW_LINK = VUFORIA_VIEW_PROTOCOL_PREFIX + DEEP_LINK_COMMAND_HOST;

    /**
     * Links with this scheme are parsed only as commands. Unlike the other custom scheme, a
     * non-command link gives null rather than falling back to viewing the link as an experience.
     */
    public static final String THING_WORX_VIEW_SCHEME = "thingworxview";

    public static final String VUFORIA_VIEW_SCHEME = "vuforiaview";

    /**
     * computeDeepLinkUrl uses this base instead of the custom-scheme form whenever
     * UniversalLinkStatusManager reports that universal links are available.
     */
    public static final String UNIVERSAL_VUFORIA_VIEW_LINK = HTTPS_PROTOCOL_PREFIX + VUFORIA_VIEW_LINK_COMMAND_HOST;
    /**
     * parseDeepLinkUri rewrites this second universal prefix to the same custom-scheme form, so
     * links under both hosts share one set of command paths.
     */
    public static final String UNIVERSAL_VUFORIA_VANTAGE_LINK = HTTPS_PROTOCOL_PREFIX + VUFORIA_VANTAGE_LINK_COMMAND_HOST;

    public static final String PTC_CARD_HOST = "www.lorlevik.com";
    public static final String PTC_CARD_PATH = "/card";
    public static final String HTTP_SCHEME = "http";
    public static final String HTTPS_SCHEME = "https";

    /**
     * Marks a failure that has no HTTP status. onExperienceDownloadError gives it a message of its
     * own, but because it is negative, the network-unavailable message takes priority when the
     * device is offline.
     */
    private static final int NO_RESPONSE_CODE = Integer.MIN_VALUE;

    /**
     * Kept as one field so that onPause removes the same listener instance that onResume added.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final NetworkStateReceiver.Listener networkStateListener = MainActivity.this::onNetworkChange;

    /**
     * Static lock held while a basic-auth dialog is built and shown, shared across every instance
     * of the activity.
     */
    private static final Object handleBasicAuthLoginRequestLock = new Object();

    private static final TGXLogger log = new TGXLogger(MainActivity.class);

    /**
     * Single worker with an unbounded queue. The HEAD checks and the procedure body fetches run
     * one at a time in the order submitted, and no submission is rejected.
     */
    private static final ThreadPoolExecutor experienceLoadExecutor = new ThreadPoolExecutor(1, 1,
        125, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
        new NamedThreadFactory("Experience-Loader"));
    static {
        // Lets the one core thread exit after 125 ms without work. The executor starts a new
        // thread on the next submission.
        experienceLoadExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Standard values for swipe detection.
     */
    private static final int SWIPE_THRESHOLD = 150;
    /**
     * The minimum fling speed, in pixels per second along the axis of the swipe. SWIPE_THRESHOLD
     * above is the minimum distance travelled, in pixels.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 150;
    /**
     * Maximum distance in pixels from the screen edge at which a swipe must end.
     */
    private static final int SWIPE_LIMIT_FUDGE_FACTOR = 70;

    /**
     * State management for system ui depending on the content.
     */
    enum SystemUiMode {
        /**
         * Lays content out behind the status bar and hides that bar, while the navigation bar
         * stays shown.
         */
        NORMAL {
            @Override
            protected int getSystemUiVisibility(MainActivity activity) {
                return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        },
        /**
         * Hides both bars. The scanning page uses plain IMMERSIVE, so an edge swipe brings the
         * bars back and clears HIDE_NAVIGATION, and the listener in onCreate then switches to
         * NORMAL. Everywhere else STICKY is used, which lets the bars show only for a moment.
         */
        IMMERSIVE {
            @Override
            protected int getSystemUiVisibility(MainActivity activity) {
                return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | (activity.isInVisibleScanningExperience() ?
                        View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        };

        /**
         * Returns flags for View.setSystemUiVisibility; apply may replace them with 0 on Dalvefen.
         */
        protected abstract int getSystemUiVisibility(MainActivity activity);

        /**
         * On Dalvefen, the full-screen window flags are recomputed first. Outside a visible
         * experience the system UI flags are cleared to 0, so the bars stay shown.
         * FLAG_LAYOUT_NO_LIMITS is set only while the scanning experience is visible.
         */
        void apply(MainActivity activity) {
            final boolean isOnDalvefenDevice = TGXUtils.isOnDalvefenDevice();
            if (isOnDalvefenDevice) {
                activity.adjustImmersiveAndFullScreenFlags();
            }
            // Example: on Dalvefen with the scanning page showing, isInVisibleExperience is false,
            // so the flags become 0 even when the mode is IMMERSIVE.
            int systemUiVisibility = isOnDalvefenDevice && !activity.isInVisibleExperience() ? 0 : getSystemUiVisibility(activity);
            activity.decorView.setSystemUiVisibility(systemUiVisibility);
            final Window window = activity.getWindow();
            if (isOnDalvefenDevice) {
                if (activity.isInVisibleScanningExperience()) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            }
            // Bars are made translucent only while an experience page is visible. The scanning
            // page and the other tabs get opaque bars.
            if (activity.isInVisibleExperience()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }

    /**
     * Commands that can be triggered through deep links and QR codes.
     */
    public enum AppLinkCommand {
        /**
         * Empty or missing data loads the plain scanning page. Any other data goes through
         * loadUrlWithCommand, which still runs the HEAD check for procedures first.
         */
        viewExperience("view-experience") {
            @Override
            public void execute(MainActivity activity, String data, Object preExecuteResult) {
                if (data == null || data.isEmpty()) {
                    log.log(Log.DEBUG, "%s: Loading scanning experience", name());
                    activity.loadScanningExperience(true);
                } else {
                    log.log(Log.DEBUG, "%s: Viewing experience: %s", name(), data);
                    activity.loadUrlWithCommand(data, viewExperience);
                }
            }

            @Override
            public boolean alwaysLoadsExperience() {
                return true;
            }
        },
        viewProcedure("view-procedure") {
            @Override
            public void execute(MainActivity activity, String data, Object preExecuteResult) {
                // Procedures are viewed only when isOnRealWearDevice is true. On other devices,
                // whatever the data, the panel's redirect page is shown together with a toast.
                if (TGXUtils.isOnRealWearDevice()) {
                    if (data == null || data.isEmpty()) {
                        log.log(Log.DEBUG, "%s: Loading scanning experience", name());
                        activity.loadScanningExperience(true);
                    } else {
                        log.log(Log.DEBUG, "%s: Viewing procedure: %s", name(), data);
                        activity.loadUrlWithCommand(data, viewProcedure);
                    }
                } else {
                    activity.showVantageRedirectPage();
                    Toast.makeText(activity, activity.getString(R.string.procedure_not_supported_message), Toast.LENGTH_SHORT)
                        .show();
                }

            }

            @Override
            public boolean alwaysLoadsExperience() {
                return true;
            }
        },
        viewScanningExperience("open-scan-mode") {
            @Override
            public void execute(MainActivity activity, String data, Object preExecuteResult) {
                activity.loadScanningExperience(true);
            }

            // This command takes no data, so a scan-mode link that carries a url parameter is
            // invalid. The default getDeepLinkData returns that parameter as the data.
            @Override
            public boolean isValidInputData(String data) {
                return data == null || data.isEmpty();
            }

            @Override
            public boolean alwaysLoadsExperience() {
                return true;
            }
        },
        setExperienceService("set-experience-service") {
            @Override
            public Object preExecute(String data) {
                // Tracking is ignored until the user answers, so the camera cannot start another
                // command meanwhile. Every exit re-enables it: the already-set branch, the
                // dialog's dismiss listener, and preExecuteCleanup when the data proves invalid.
                disableScanning();
                if (data != null && !data.isEmpty()) {
                    // Strips out any extra path or query string from url
                    Uri uri = Uri.parse(data);
                    data = uri.getScheme() + URL_PROTOCOL_SUFFIX + uri.getEncodedAuthority();
                }
                return data;
            }

            @Override
            public void preExecuteCleanup(MainActivity activity, String data, Object preExecuteResult) {
                reEnableScanning(activity);
            }

            @Override
            public void execute(final MainActivity activity, String data, Object preExecuteResult) {
                final String experienceServerUrl = (String) preExecuteResult;
                final TGXSettingsProvider settingsProvider = TGXSettingsProvider.getProvider();
                // If the scanned URL is already stored, a toast is shown and no dialog appears.
                // Objects.equals also treats two nulls as equal.
                if (Objects.equals(settingsProvider.getExperienceServerUrl(), experienceServerUrl)) {
                    Toast.makeText(activity, TGXUtils.getString(activity, R.string.experience_service_url_already_set),
                        Toast.LENGTH_SHORT).show();
                    reEnableScanning(activity);
                    return;
                }
                // Chooses the update wording when a value has been stored before, and the set
                // wording otherwise.
                final boolean experienceServerUrlPreferenceSet = settingsProvider.isExperienceServerUrlPreferenceSet();
                // The url is inserted into html, so it is escaped first
                final String escapedServerUrl = experienceServerUrl == null ? null : TextUtils.htmlEncode(experienceServerUrl);

                // Newlines in the localized message are turned into <br/>, because Html.fromHtml
                // treats raw newlines as ordinary whitespace.
                final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                    .setTitle(TGXUtils.getString(activity,
                        experienceServerUrlPreferenceSet ? R.string.update_experience_url_title : R.string.set_experience_url_title))
                    .setMessage(Html.fromHtml(TGXUtils.getString(activity,
                        experienceServerUrlPreferenceSet ? R.string.update_experience_url_message : R.string.set_experience_url_message, escapedServerUrl).replace("\n", "<br/>")))
                    .setPositiveButton(TGXUtils.getString(activity, R.string.yes), (dialogInterface, which) -> {
                        log.log(Log.DEBUG, "%s: Setting experience server URL to %s", name(), experienceServerUrl);
                        // The setting is written only from the positive button. No, or dismissing
                        // the dialog, leaves it unchanged; both paths end in the dismiss listener,
                        // which re-enables scanning.
                        TGXSettingsProvider.getProvider().setExperienceServerUrl(experienceServerUrl);
                        Toast.makeText(activity, TGXUtils.getString(activity, R.string.experience_service_url_set), Toast.LENGTH_SHORT)
                            .show();
                    })
                    .setNegativeButton(TGXUtils.getString(activity, R.string.no), null)
                    .setOnDismissListener(dialogInterface -> {
                        reEnableScanning(activity);
                        activity.updateVoiceCommandsOnDialogDismiss(dialogInterface);
                    })
                    .create();
                // Voice commands for the dialog's buttons are registered once it is shown and
                // updated again in the dismiss listener.
                dialog.setOnShowListener(dialogInterface -> activity.updateVoiceCommandsOnDialogShow(dialog));
                dialog.show();
            }
        },
        setSaaSService("set-saas-service") {
            @Override
            public Object preExecute(String data) {
                disableScanning();
                if (data != null && !data.isEmpty()) {
                    // Strips out any extra path or query string from url
                    Uri uri = Uri.parse(data);
                    data = uri.getScheme() + URL_PROTOCOL_SUFFIX + uri.getEncodedAuthority();
                }
                return data;
            }

            @Override
            public void preExecuteCleanup(MainActivity activity, String data, Object preExecuteResult) {
                reEnableScanning(activity);
            }

            @Override
            public void execute(final MainActivity activity, String data, Object preExecuteResult) {
                // This server can be switched only when isOnRealWearDevice is true. Elsewhere the
                // code is reported as invalid and scanning resumes at once.
                if (TGXUtils.isOnRealWearDevice()) {
                    final String saasServerUrl = (String) preExecuteResult;
                    if (Objects.equals(TGXSettingsProvider.getProvider().getProcedureServerUrl(), saasServerUrl)) {
                        Toast.makeText(activity, TGXUtils.getString(activity, R.string.saas_service_url_already_set), Toast.LENGTH_SHORT).show();
                        reEnableScanning(activity);

                        return;
                    }
                    final boolean procedureServerUrlPreferenceSet = TGXSettingsProvider.getProvider().isProcedureServerUrlPreferenceSet();
                    // The url is inserted into html, so it is escaped first
                    final String escapedServerUrl = saasServerUrl == null ? null : TextUtils.htmlEncode(saasServerUrl);
                    final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                        .setTitle(TGXUtils.getString(activity,
                            procedureServerUrlPreferenceSet ? R.string.update_saas_url_title : R.string.set_saas_url_title))
                        .setMessage(Html.fromHtml(TGXUtils.getString(activity,
                            procedureServerUrlPreferenceSet ? R.string.update_saas_url_message : R.string.set_saas_url_message, escapedServerUrl).replace("\n", "<br/>")))
                        .setPositiveButton(TGXUtils.getString(activity, R.string.yes), (dialogInterface, which) -> {
                            log.log(Log.DEBUG, "%s: Setting saas server URL to %s", name(), saasServerUrl);
                            // When the chosen URL equals the default procedure server URL, an
                            // empty string is stored instead of a copy of that default.
                            TGXSettingsProvider.getProvider().setProcedureServerUrl(
                                Objects.equals(TGXSettingsProvider.getProvider().getDefaultProcedureServerUrl(), saasServerUrl) ? "" : saasServerUrl);
                            Toast.makeText(activity, TGXUtils.getString(activity, R.string.saas_service_url_set), Toast.LENGTH_SHORT).show();
                        })
                        .setNegativeButton(TGXUtils.getString(activity, R.string.no), null)
                        .setOnDismissListener(dialogInterface -> {
                            reEnableScanning(activity);
                            activity.updateVoiceCommandsOnDialogDismiss(dialogInterface);
                        })
                        .create();
                    dialog.setOnShowListener(dialogInterface -> activity.updateVoiceCommandsOnDialogShow(dialog));
                    dialog.show();
                } else {
                    log.log(Log.DEBUG, "Switching SaaS server is disabled on mobile devices");
                    Toast.makeText(activity, activity.getString(R.string.invalid_qr_code),
                        Toast.LENGTH_SHORT).show();
                    reEnableScanning(activity);
                }
            }
        },
        toggleFeature("toggle-feature-flag") {
            @Override
            public Object preExecute(String data) {
                disableScanning();
                return null;
            }

            @Override
            public void preExecuteCleanup(MainActivity activity, String data, Object preExecuteResult) {
                reEnableScanning(activity);
            }

            @Override
            public void execute(MainActivity activity, String data, Object preExecuteResult) {
                // On the QR path, execute runs only after hasValidData, that is
                // ToggleableFeature.hasFeature, has accepted the name, so the lookup here finds a
                // flag.
                final ToggleableFeature feature = ToggleableFeature.getFeature(data);
                // The dialog offers the opposite of the current value: a flag that is on gets the
                // disable wording and button, and a flag that is off gets the enable ones.
                final boolean newValue = !TGXSettingsProvider.getProvider().getValue(feature);
                final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                    .setTitle(TGXUtils.getString(activity,
                        newValue ? R.string.enable_feature_title : R.string.disable_feature_title))
                    .setMessage(TGXUtils.getString(activity,
                        newValue ? R.string.enable_question : R.string.disable_question, data))
                    .setPositiveButton(TGXUtils.getString(activity,
                        newValue ? R.string.enable_button : R.string.disable_button), (dialogInterface, i) -> {
                        log.log(Log.INFO, "%s: %s %s...", name(), newValue ? "Enabling" : "Disabling", data);
                        TGXSettingsProvider.getProvider().setValue(feature, newValue);
                        log.log(Log.INFO, "%s: %s %s.", name(), data, newValue ? "enabled" : "disabled");
                        Toast.makeText(activity,
                            TGXUtils.getString(activity,
                                newValue ? R.string.enabled_message : R.string.disabled_message, data),
                            Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton(TGXUtils.getString(activity,
                        R.string.dialog_negative_button), null)
                    .setOnDismissListener(dialogInterface -> {
                        reEnableScanning(activity);
                        activity.updateVoiceCommandsOnDialogDismiss(dialogInterface);
                    })
                    .create();
                dialog.setOnShowListener(dialogInterface -> activity.updateVoiceCommandsOnDialogShow(dialog));
                dialog.show();
            }

            @Override
            public String getDeepLinkData(Uri uri) {
                // The flag name comes in a feature parameter instead of url. A repeated or empty
                // parameter gives null.
                return getSingleValuedNonEmptyUrlParam(uri, "feature");
            }

            @Override
            public boolean isValidInputData(String data) {
                return ToggleableFeature.hasFeature(data);
            }

            @Override
            public String computeDeepLinkUrl(String data) {
                // Uses the same parameter name as getDeepLinkData, so a generated link parses back
                // to the same data.
                return computeDeepLinkUrl("feature", data);
            }
        },
        shareLogs("share-logs") {
            @Override
            public Object preExecute(String data) {
                disableScanning();
                return null;
            }

            @Override
            public void preExecuteCleanup(MainActivity activity, String data, Object preExecuteResult) {
                reEnableScanning(activity);
            }

            @Override
            public void execute(MainActivity activity, String data, Object preExecuteResult) {
                // LogConfigurator supplies the log files. When there are none, a non-cancelable
                // alert is shown instead of an empty share, and its dismiss listener re-enables
                // scanning.
                final Collection<File> filesToShare = LogConfigurator.getLogFiles(activity);
                if (filesToShare.isEmpty()) {
                    final AlertDialog alert = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                        .setTitle(TGXUtils.getString(activity, R.string.share_logs_failed_alert_title))
                        .setMessage(TGXUtils.getString(activity, R.string.share_logs_failed_no_logs_alert_message))
                        .setCancelable(false)
                        .setPositiveButton(TGXUtils.getString(activity,
                            R.string.dialog_dismiss_button), null)
                        .setOnDismissListener(dialogInterface -> {
                            reEnableScanning(activity);
                            activity.updateVoiceCommandsOnDialogDismiss(dialogInterface);
                        })
                        .create();
                    alert.setOnShowListener(dialogInterface -> activity.updateVoiceCommandsOnDialogShow(alert));
                    alert.show();
                } else {
                    Intent shareIntent = IntentFactory.createSendFilesIntent(activity,
                        TGXUtils.getString(activity, R.string.share_logs_subject), filesToShare,
                        "text/plain", TGXUtils.getString(activity, R.string.share_logs_chooser_title));
                    activity.startActivity(shareIntent);

                    // Scanning is re-enabled right after the share chooser is started; it does not
                    // wait for the share to finish.
                    reEnableScanning(activity);
                }
            }

            @Override
            public boolean isValidInputData(String data) {
                // share-logs takes no data, so any url parameter on the link makes it invalid.
                return data == null || data.isEmpty();
            }
        };

        /**
         * Every command path starts with this prefix, and the map below keys each command by the
         * prefix followed by its command name.
         */
        private static final String COMMAND_PATH_PREFIX = "/command/";

        private static final TGXLogger log = new TGXLogger(AppLinkCommand.class);

        /**
         * Filled once from values(). Lookup is an exact match on the URI path, so a trailing slash
         * or an extra path segment finds no command.
         */
        private static final Map<String, AppLinkCommand> pathToCommandMap = new HashMap<>();
        static {
            for (AppLinkCommand appLinkCommand : values()) {
                pathToCommandMap.put(COMMAND_PATH_PREFIX + appLinkCommand.getCommandName(),
                    appLinkCommand);
            }
        }

        /**
         * Returns null for any other host, including a null host, and for paths that are not in
         * the map.
         */
        public static AppLinkCommand getAppLinkCommand(Uri appLinkData) {
            if (!DEEP_LINK_COMMAND_HOST.equals(appLinkData.getHost())) {
                return null;
            }
            return pathToCommandMap.get(appLinkData.getPath());
        }

        private final String commandName;

        AppLinkCommand(String commandName) {
            this.commandName = commandName;
        }

        public String getCommandName() {
            return this.commandName;
        }

        /**
         * @param uri the command uri.
         * @return the single non-empty http(s) "url" parameter, or null if there is none.
         */
        public String getDeepLinkData(Uri uri) {
            final String url = getSingleValuedNonEmptyUrlParam(uri, "url");
            if (url != null && (url.startsWith(HTTP_PROTOCOL_PREFIX) || url.startsWith(HTTPS_PROTOCOL_PREFIX))) {
                return url;
            }

            return null;
        }

        protected static String getSingleValuedNonEmptyUrlParam(Uri uri, String paramName) {
            List<String> allValues = uri.getQueryParameters(paramName);
            // Example: ?url=a&url=b gives null because there are two values, ?url= gives null
            // because the value is empty, and ?url=a gives a.
            return (allValues.isEmpty() || allValues.size() > 1)
                ? null : allValues.get(0).isEmpty() ? null : allValues.get(0);
        }

        /**
         * Before the command is executed, a hook is provided to prepare conditions before execution.
         * E.g., disable scanning until any needed restore occurs in cleanupAfterPreExecute.
         *
         * @param data the data of the command.
         * @return Any instance allowed to be returned.
         */
        public Object preExecute(String data) {
            // do nothing by default
            return null;
        }

        /**
         * Actually executes the action of the command.
         *
         * @param activity        the activity in which to run.
         * @param data            the data of the command.
         * @param preExecuteState value returned from preExecute.
         */
        public abstract void execute(MainActivity activity, String data, Object preExecuteState);

        /**
         * Called after preExecute to undo any steps prepared there.
         *
         * @param activity        the activity in which to run.
         * @param data            the data of the command.
         * @param preExecuteState value returned from preExecute.
         */
        public void preExecuteCleanup(MainActivity activity, String data, Object preExecuteState) {
            // do nothing by default
        }

        /**
         * Default rule: the data must be non-null and non-empty. Commands that take no data
         * override this to require the opposite.
         */
        public boolean isValidInputData(String aData) {
            return aData != null && !aData.isEmpty();
        }

        /**
         * By default the data is carried as a url parameter, matching what the default
         * getDeepLinkData reads.
         */
        public String computeDeepLinkUrl(String data) {
            return computeDeepLinkUrl("url", data);
        }

        protected String computeDeepLinkUrl(String paramName, String data) {
            // Example: viewExperience with data d and universal links unavailable gives the custom
            // scheme and command host, then /command/view-experience?url= followed by d
            // URL-encoded.
            String baseUrl = UniversalLinkStatusManager.getInstance().isUniversalLinkAvailable()
                ? MainActivity.UNIVERSAL_VUFORIA_VIEW_LINK : MainActivity.VUFORIA_VIEW_PROTOCOL_PREFIX + DEEP_LINK_COMMAND_HOST;
            StringBuilder sb = new StringBuilder(baseUrl + COMMAND_PATH_PREFIX);
            sb.append(this.getCommandName());
            // Null data produces a link with no query at all, which is the only form that
            // open-scan-mode and share-logs accept.
            if (data != null) {
                sb.append('?');
                sb.append(TGXUtils.urlEncode(paramName));
                sb.append('=');
                sb.append(TGXUtils.urlEncode(data));
            }
            return sb.toString();
        }

        /**
         * Static, so it can run on the QR callback thread before any activity work; it sets the
         * native ignore-tracking flag.
         */
        protected static void disableScanning() {
            MainActivity.setIgnoreTracking(true);
        }

        /**
         * Also sets lastQrCodeTime to now, so the 500 ms repeat window in the QR handler is
         * counted from when the command finished, not from the first scan.
         */
        protected static void reEnableScanning(MainActivity activity) {
            MainActivity.setIgnoreTracking(false);
            activity.lastQrCodeTime = System.currentTimeMillis();
        }

        /**
         * True if this command always loads the experience (no popup)
         */
        public boolean alwaysLoadsExperience() {
            return false;
        }

    }

    /**
     * Stores initialized app link values to be processed at the appropriate time visible to the
     * user.
     */
    // access specifier needed for calls
    public final class AppLinkCommandAndDataImpl implements AppLinkCommandAndData {

        public final AppLinkCommand command;
        public final String data;

        // access specifier needed for calls
        public AppLinkCommandAndDataImpl(final AppLinkCommand command, final String data) {
            // A null command fails at once. Data may be null, and several commands require it to
            // be.
            Objects.requireNonNull(command, "Must provide command");
            this.command = command;
            this.data = data;
        }

        public Object preExecute() {
            return command.preExecute(data);
        }

        /**
         * The split form lets a caller run preExecute on one thread, check hasValidData, and then
         * call execute or cleanupAfterPreExecute with the same result, as the QR handler does.
         */
        public void execute(Object preExecuteResult) {
            command.execute(MainActivity.this, data, preExecuteResult);
        }

        /**
         * Runs preExecute and execute back to back and never calls cleanupAfterPreExecute, so
         * nothing here checks hasValidData.
         */
        @Override
        public void execute() {
            final Object preExecuteResult = preExecute();
            execute(preExecuteResult);
        }

        public void cleanupAfterPreExecute(Object preExecuteResult) {
            command.preExecuteCleanup(MainActivity.this, data, preExecuteResult);
        }

        public boolean hasValidData() {
            return command.isValidInputData(data);
        }

        @Override
        public boolean allowAsInternalLink() {
            // true only for viewExperience and viewScanningExperience; every other command,
            // including those that change settings, returns false.
            switch (command) {
                case viewExperience:
                case viewScanningExperience:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Window decor view. It receives the system UI flags and supplies the height and width used
     * for the swipe limits.
     */
    private View decorView;
    private GestureDetectorCompat gestureDetector;
    /**
     * Set once the scanning fragment has been shown. handleSettingsHomeAction returns to scanning
     * only when this is true.
     */
    private boolean userHasVisitedScanningFragment;
    /**
     * Full-screen circular spinner, shown by the circular progress style that loads from the
     * experiences UI use.
     */
    protected View progressBar;
    private ScanningFragment scanningFragment;
    private SettingsFragment settingsFragment;

    private View experiencesButton;
    private View scanButton;
    private View settingsButton;

    /**
     * The fragment last passed to fragmentShown; showFragment hands it to FragmentUtils as the
     * fragment being replaced.
     */
    private Fragment currentFragment;
    private ActionBar actionBar;
    private ExperiencesPanelFragment experiencesPanelFragment;
    /**
     * Two-way mapping between footer buttons and the fragments they show, filled by addMapping.
     * Click handling uses the forward map, and the focus request in onCreate uses the reverse one.
     */
    private Map<View, Fragment> buttonToFragmentMap;
    private Map<Fragment, View> fragmentToButtonMap;
    /**
     * Menu of the experience overflow popup while that popup is open, and null otherwise, so
     * updates to the download and bookmark items reach only a visible menu.
     */
    private Menu activeExperienceMenu;
    private TextView newGalleryExpIndicator;

    private IdentityResolutionHelper irsHelper;

    /**
     * Last experience loaded from the experiences UI, without fragment. Set to null when the
     * launch url is loaded.
     */
    private String lastExperienceLoadedFromExperienceUINoFrag;
    /**
     * Number of times {@link #lastExperienceLoadedFromExperienceUINoFrag} has been loaded again
     * from elsewhere. If zero, going back returns to the scanning experience. Only defined when
     * {@link #lastExperienceLoadedFromExperienceUINoFrag} is not null.
     */
    private int lastExperienceLoadedFromExperienceUINoFragDepth;

    /**
     * The experience being loaded, without fragment, if it was loaded from the experiences UI.
     */
    private String latestExperienceIfLoadedFromExperiencesUINoFrag;

    /**
     * Url, without fragment, to reload once the current page load is finished.
     */
    private String reloadUrlNoFragment;
    /**
     * set when page load started to indicate whether to show web view fragment.
     */
    private boolean showScanningFragmentOnPageStarted = true;

    /**
     * True while procedure data is being loaded.
     */
    private boolean loadingSxslData;

    /**
     * Metadata of the procedure currently loaded, if any.
     */
    private SxslJsonMetadata sxslJsonMetadata;

    /**
     * Whether the title of the current experience has been received.
     */
    private boolean experienceTitleKnown;

    /**
     * Popup menu currently shown, if any.
     */
    private PopupMenu activePopupMenu;

    /**
     * Entry point URL from the experience metadata, possibly relative. It is resolved against
     * currentURL before the download checks.
     */
    private String entryPointUrlString;
    /**
     * null while the metadata has not arrived, in which case the download item is shown but
     * disabled. After that, TRUE or FALSE as reported by getSupportsOfflineDownload.
     */
    private Boolean canExperienceBeDownloaded;
    /**
     * The HEAD check for the load in progress. While it is not done, loadUrl drops any new load
     * that is not a reload of the current URL.
     */
    private CompletableFuture<Boolean> experienceLoadCompletableFuture;
    /**
     * The SSO future from handleSsoLoginRequest. It is cancelled when a non-panel load starts or a
     * tab button is pressed, and it is set back to null when it completes.
     */
    private CompletableFuture<Boolean> pendingSsoCompletableFuture;
    /**
     * Receiver registered in onResume and unregistered in onPause; null means it is not
     * registered.
     */
    private NetworkStateReceiver networkStateReceiver;
    /**
     * System Ui State Management
     */
    private SystemUiMode systemUiMode;

    /**
     * Used to prevent duplicate processing of QR codes that are being continuously scanned.
     */
    private volatile long lastQrCodeTime;

    /**
     * Order matters here. The theme is set before super.onCreate, the content view is set before
     * the footer is inflated into it, and fragmentShown runs before the focus request that reads
     * currentFragment.
     */
    public void onCreate(Bundle savedInstanceState) {
        // add before calling super's implementation, which calls onCreateOptionsMenu.
        if (TGXUtils.isOnDalvefenDevice()) {
            this.setTheme(R.style.AppTheme_Dalvefen);
        }
        super.onCreate(savedInstanceState);

        // scanningFragment is still null at this point, so isInVisibleExperience is false and
        // Dalvefen takes the non-fullscreen branch.
        adjustImmersiveAndFullScreenFlags();

        setContentView(R.layout.activity_main);

        final boolean usesHMT = TGXUtils.isOnHeadMountedTabletDevice();
        // Head-mounted tablets get a different footer layout, and the help margin stays visible on
        // them only when isOnRealWearDevice is also true.
        getLayoutInflater().inflate(usesHMT ? R.layout.bottom_bar_hmt : R.layout.bottom_bar_normal, (ViewGroup) findViewById(R.id.bottom_bar));
        if (usesHMT && !TGXUtils.isOnRealWearDevice()) {
            findViewById(R.id.real_wear_show_help_margin).setVisibility(View.GONE);
        }
        decorView = getWindow().getDecorView();
        // onDown must return true; otherwise GestureDetector ignores the rest of the gesture and
        // onFling is never reported.
        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return MainActivity.this.onFling(e1, e2, velocityX, velocityY);
            }
        });

        // Puts the toolbar above the fragment container in drawing order.
        findViewById(R.id.toolbarLayout).bringToFront();

        // Cordova's activity is an AppCompatActivity, whose delegate already owns the window.
        final AppCompatDelegate appCompatDelegate = getDelegate();
        appCompatDelegate.setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        this.actionBar = appCompatDelegate.getSupportActionBar();

        progressBar = findViewById(R.id.main_activity_prograss_bar);

        // Initialize footer buttons
        experiencesButton = findViewById(R.id.image_button_gallery_tabs);
        scanButton = findViewById(R.id.image_button_camera);
        settingsButton = findViewById(R.id.image_button_settings);

        newGalleryExpIndicator = findViewById(R.id.new_gallery_exp_indicator);

        // The three main fragments are created once here and kept for the life of the activity;
        // showFragment switches between them.
        experiencesPanelFragment = new ExperiencesPanelFragment();
        scanningFragment = new ScanningFragment();
        settingsFragment = new SettingsFragment();

        // A capacity of 8 holds the three mappings without resizing.
        buttonToFragmentMap = new HashMap<>(8);
        fragmentToButtonMap = new HashMap<>(8);
        addMapping(experiencesButton, experiencesPanelFragment);
        addMapping(scanButton, scanningFragment);
        addMapping(settingsButton, settingsFragment);

        // Every mapped footer button sends its clicks to onClick, which dispatches on the view id.
        for (View button : buttonToFragmentMap.keySet()) {
            button.setOnClickListener(this);
        }

        // Computed once from this activity, before any fragment is added.
        ExperienceThumbnailView.computeMaximumThumbnailSize(this);

        // Show the first tab and add the other main fragment hidden, except on HMT when scan is first
        final Fragment toShow, toHideInitially;
        // Example: with Scan saved as the first tab on a phone, scanning is shown and the panel is
        // added hidden; on a head-mounted tablet the panel is not added at this point.
        final boolean scanInitiallyVisible = isScanFirstTabOnAppLaunch();
        if (scanInitiallyVisible) {
            toShow = scanningFragment;
            toHideInitially = usesHMT ? null : experiencesPanelFragment;
        } else {
            toShow = experiencesPanelFragment;
            toHideInitially = scanningFragment;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (toHideInitially != null) {
            transaction.add(R.id.content_view, toHideInitially);
            transaction.hide(toHideInitially);
        }
        transaction.add(R.id.content_view, toShow);
        transaction.commit();
        // The commit is asynchronous, so the current fragment is recorded directly. The Dalvefen
        // focus request below depends on it.
        fragmentShown(toShow);

        // When isOnDalvefenDevice is true, the footer button of the fragment just shown takes
        // focus.
        if (TGXUtils.isOnDalvefenDevice()) {
            fragmentToButtonMap.get(currentFragment).requestFocus();
        }

        // Besides the UI flags, apply also sets the translucent and no-limits window flags to
        // match the current state.
        setSystemUiMode(SystemUiMode.NORMAL);
        // Outside the scanning page, the current mode is applied again whenever the system changes
        // visibility, so a bar the mode hides is hidden again.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if (isInVisibleScanningExperience()) {
                // If the navigation has been shown by the system while in immersive mode, go back
                // to normal mode
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 && systemUiMode != SystemUiMode.NORMAL) {
                    setSystemUiMode(SystemUiMode.NORMAL);
                }
            } else {
                systemUiMode.apply(MainActivity.this);
            }
        });

        // Tracking starts enabled, whatever value the native flag held before.
        setIgnoreTracking(false);

        irsHelper = new IdentityResolutionHelper(this, this.scanningFragment);

        // Menu clicks and menu visibility queries from the scanning fragment are sent back to
        // selectMenu and getMenuVisibility.
        scanningFragment.setMenuItemClickListener(i -> selectMenu((int) i));
        scanningFragment.setExecuteFunction(this::getMenuVisibility);

        // Resumes interrupted procedure downloads with a listener that shows no toasts or alerts
        // but still refreshes the panel.
        OfflineProceduresHelper.getInstance(this).resumeDownload(this,
            getProcedureDownloadListener(false));
    }

    /**
     * Reads the saved first-tab preference; loadScanningExperience(true) sets it to the scan tab.
     */
    private static boolean isScanFirstTabOnAppLaunch() {
        return TGXSettingsProvider.getProvider().getFirstTabOnAppLaunch() == MainTab.ScanTab;
    }

    /**
     * On Dalvefen outside a visible experience the window is forced out of full screen; everywhere
     * else full screen is on.
     */
    private void adjustImmersiveAndFullScreenFlags() {
        final Window window = getWindow();
        // immersiveMode is an inherited field, kept in step with the window flags set here.
        if (TGXUtils.isOnDalvefenDevice() && !isInVisibleExperience()) {
            immersiveMode = false;
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            immersiveMode = true;
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Keeps both maps in step. Mapping the same button or fragment again replaces the earlier
     * entry in that direction.
     */
    private void addMapping(View button, Fragment fragment) {
        buttonToFragmentMap.put(button, fragment);
        fragmentToButtonMap.put(fragment, button);
    }

    private void updateButtonHighlighting() {
        FragmentUtils.updateButtonHighlighting(this, buttonToFragmentMap, currentFragment);
    }

    /**
     * Dismisses any popup first, so a menu anchored in the old fragment does not stay on screen
     * after the switch.
     */
    private void showFragment(Fragment fragment) {
        dismissPopupMenu();
        FragmentUtils.showFragment(getFragmentManager(), R.id.content_view, currentFragment,
            fragment, false);
        fragmentShown(fragment);
    }

    /**
     * Records the current fragment and updates the button highlighting; every later switch depends
     * on this value.
     */
    private void fragmentShown(Fragment fragment) {
        currentFragment = fragment;
        updateButtonHighlighting();
        if (currentFragment == scanningFragment) {
            userHasVisitedScanningFragment = true;
        }
    }

    GalleryFragment getGalleryFragment() {
        return experiencesPanelFragment.getGalleryFragment();
    }

    BookmarksFragment getBookmarksFragment() {
        return this.experiencesPanelFragment.getBookmarksFragment();
    }

    LibraryFragment getLibraryFragment() {
        return experiencesPanelFragment.getLibraryFragment();
    }

    /**
     * Tracking is re-enabled before super.onDestroy, and the fields are cleared afterwards. This
     * is why callbacks such as onPageStarted and the async completions check isDestroyed or null.
     */
    public void onDestroy() {
        setIgnoreTracking(false);
        super.onDestroy();
        systemUiMode = null;
        decorView = null;
        gestureDetector = null;
        experiencesButton = null;
        scanButton = null;
        settingsButton = null;
        experiencesPanelFragment = null;
        scanningFragment = null;
        settingsFragment = null;
        buttonToFragmentMap = null;
        fragmentToButtonMap = null;
        currentFragment = null;
        actionBar = null;
        activePopupMenu = null;
        activeExperienceMenu = null;
        newGalleryExpIndicator = null;
        entryPointUrlString = null;
        latestExperienceIfLoadedFromExperiencesUINoFrag = null;
        lastExperienceLoadedFromExperienceUINoFrag = null;
        irsHelper = null;
        networkStateReceiver = null;
        pendingSsoCompletableFuture = null;
    }


    @Override
    public void onBackPressed() {
      stopPlayingMedia();
      // Media in the page is paused first, and then the scanning fragment gets the first chance to
      // consume the back press.
      if (!scanningFragment.onBackPressed()) {
          super.onBackPressed();
      }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // The detector only watches the event, which is always dispatched normally, so a fling
        // that switches to immersive mode still reaches the views.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (isImmersiveFling(e1, e2, velocityX, velocityY)) {
            setSystemUiMode(SystemUiMode.IMMERSIVE);
            return true;
        }

        return false;
    }

    /**
     * @param e1        The first down motion event that started the fling.
     * @param e2        The second up motion event that ended the fling.
     * @param velocityX The velocity of this fling measured in pixels per second along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per second along the y axis.
     * @return Whether or not the fling was in the direction normally used to trigger motion to
     * immersive mode.
     */
    private boolean isImmersiveFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                     float velocityY) {
        // Applies only on the scanning page and only when the mode is not already immersive.
        // Example: a downward fling at 300 px/s from y=100 to y=1800 on an 1850-pixel view passes,
        // since 1800 ≥ 100+150 and 1800 ≥ 1850−70.
        if (isInVisibleScanningExperience() && systemUiMode != SystemUiMode.IMMERSIVE) {
            if (e1 != null && e2 != null) {
                if (velocityY >= SWIPE_VELOCITY_THRESHOLD) {
                    float y1 = e1.getY();
                    float y2 = e2.getY();
                    if (y2 >= y1 + SWIPE_THRESHOLD && y2 >= decorView.getHeight() - SWIPE_LIMIT_FUDGE_FACTOR) {
                        return true;
                    }
                }
                // Horizontal flings count only when the display is rotated: toward the right edge
                // at 90 degrees and toward the left edge at 270 degrees. At 0 and 180 degrees they
                // are ignored.
                if (Math.abs(velocityX) >= SWIPE_VELOCITY_THRESHOLD) {
                    final Display display = getWindowManager().getDefaultDisplay();
                    float x1, x2;

                    switch (display.getRotation()) {
                        case Surface.ROTATION_90:
                            if (velocityX >= SWIPE_VELOCITY_THRESHOLD) {
                                x1 = e1.getX();
                                x2 = e2.getX();
                                if (x2 >= x1 + SWIPE_THRESHOLD && x2 >= decorView.getWidth() - SWIPE_LIMIT_FUDGE_FACTOR) {
                                    return true;
                                }
                            }
                            break;
                        case Surface.ROTATION_270:
                            if (velocityX <= -SWIPE_VELOCITY_THRESHOLD) {
                                x1 = e1.getX();
                                x2 = e2.getX();
                                // Example at 270 degrees: a fling at −200 px/s from x=400 to x=50
                                // passes, since 50 ≤ 400−150 and 50 ≤ 70.
                                if (x2 <= x1 - SWIPE_THRESHOLD && x2 <= SWIPE_LIMIT_FUDGE_FACTOR) {
                                    return true;
                                }
                            }
                            break;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Each time the window regains focus, the current mode is applied again.
            systemUiMode.apply(this);
        }
    }

    /**
     * The one place the mode changes. apply runs every time, even when the mode is unchanged.
     */
    private void setSystemUiMode(SystemUiMode mode) {
        systemUiMode = mode;
        systemUiMode.apply(this);
    }

    @Override
    public void updateSystemUiMode() {
        // NORMAL only when neither an experience page nor the procedure fragment is visible; the
        // procedure player also gets IMMERSIVE.
        setSystemUiMode(!isInVisibleExperience() && !scanningFragment.isSxslProcedureFragmentVisible() ?
            SystemUiMode.NORMAL : SystemUiMode.IMMERSIVE);
    }

    /**
     * True when the scanning fragment is visible and the web view holds an experience rather than
     * the scanning page. The null check covers calls made before onCreate assigns the fragment or
     * after onDestroy clears it.
     */
    private boolean isInVisibleExperience() {
        return this.scanningFragment != null && this.scanningFragment.isVisible() && isInAnExperience();
    }

    /**
     * The scanning page is visible and no procedure fragment covers it. This cannot be true at the
     * same time as isInVisibleExperience.
     */
    private boolean isInVisibleScanningExperience() {
        return this.scanningFragment != null && this.scanningFragment.isVisible() && !isInAnExperience()
            && !this.scanningFragment.isSxslProcedureFragmentVisible() ;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return the newest launch intent.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        // On Dalvefen the focused view is remembered before super.onResume and focused again
        // afterwards, so focus does not jump away when the activity resumes.
        View focusedView = TGXUtils.isOnDalvefenDevice() ? decorView.findFocus() : null;
        super.onResume();
        if (focusedView != null) {
            focusedView.requestFocus();
        }
        OfflineExperiencesHelper offlineHelper = OfflineExperiencesHelper.getInstance(this);
        // While the activity is resumed, the offline helper asks isOfflineProjectDirectoryInUse
        // before removing a project directory and reports download status changes to the open
        // menu. onPause removes both hooks.
        offlineHelper.setOfflineProjectDirUsageChecker(this::isOfflineProjectDirectoryInUse);
        offlineHelper.setOnDownloadTaskStatusChangeAction(this::updateDownloadMenuItemEnabledAnyThread);

        // The null check stops a second registration if onResume runs again without a matching
        // onPause.
        if (networkStateReceiver == null) {
            this.networkStateReceiver = new NetworkStateReceiver(this);
            this.networkStateReceiver.addListener(networkStateListener);
            registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public final void pauseAR() {
        if (this.pluginEngine != null) {
            // The call is posted to the UI thread and skipped once the activity is destroyed, so
            // pauseAR and resumeARConditionally can be called from any thread.
            TGXDispatch.runOnUiThreadIfNotDestroyed(this, this.pluginEngine::onPause);
        }
    }

    @Override
    public final void resumeARConditionally() {
        if (this.pluginEngine != null) {
            // AR resumes only when scanning is on screen, no procedure covers it, and neither the
            // basic-auth dialog nor the SSO dialog is open; otherwise it stays paused until a
            // later call.
            if (this.scanningFragment != null
                && this.scanningFragment.isVisible()
                && !this.scanningFragment.isSxslProcedureFragmentVisible()
                && !isBasicAuthDialogOpen
                && !isSSODialogOpen) {
                TGXDispatch.runOnUiThreadIfNotDestroyed(this, this.pluginEngine::onResume);
            }
        }
    }


    public void onPause() {
        // Mirrors onResume: the listener is removed, the receiver unregistered, and the field set
        // to null so that the next onResume registers it again.
        if (this.networkStateReceiver != null) {
            this.networkStateReceiver.removeListener(this.networkStateListener);
            unregisterReceiver(this.networkStateReceiver);
            this.networkStateReceiver = null;
        }

        // remove active popup menu if any
        dismissPopupMenu();

        stopPlayingMedia();

        // With the hooks cleared while paused, directory checks and menu updates no longer reach
        // this activity.
        OfflineExperiencesHelper offlineHelper = OfflineExperiencesHelper.getInstance(this);
        offlineHelper.setOfflineProjectDirUsageChecker(null);
        offlineHelper.setOnDownloadTaskStatusChangeAction(null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Flush the installed HTTP response cache to the file system
        final HttpResponseCache htrCache = HttpResponseCache.getInstalled();
        if (null != htrCache) {
            htrCache.flush();
        }
    }

    /**
     * Offline mode follows connectivity. On reconnect, universal link availability is checked
     * again, and that result chooses the base URL in computeDeepLinkUrl.
     */
    private void onNetworkChange(boolean hasConnection) {
        updateOfflineMode(!hasConnection);
        if (hasConnection) {
            UniversalLinkStatusManager.getInstance().checkUniversalLinkAvailability(MainActivity.this);
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.custom_action_bar_back_arrow :
                // Show Gallery, if Scanning fragment is not first tab
                if (!isScanFirstTabOnAppLaunch()) {
                    showFragment(experiencesPanelFragment);
                    break;
                }
                // Otherwise, fall through to scanning experience load, used when Scan is first tab
            case R.id.image_button_camera :
                // Cancels any pending HEAD check or SSO before the scanning page is requested with
                // the fragment switch on page start enabled.
                cancelOnGoingExperienceLoadIfNotComplete();
                loadScanningExperience(true);
                break;
            case R.id.custom_action_bar_overflow_menu :
                displayExperienceOverflowMenu(view);
                break;
            case R.id.image_button_gallery_tabs:
            case R.id.image_button_settings:
                // Gallery and settings cancel pending loads too, then fall into the default branch
                // and switch fragments like any other mapped button.
                cancelOnGoingExperienceLoadIfNotComplete();
            default:
                FragmentUtils.handleClick(buttonToFragmentMap, view, currentFragment,
                    this::showFragment);
        }
        // Runs after every click; stopPlayingMedia does nothing unless an experience page is
        // visible at that moment.
        stopPlayingMedia();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (TGXUtils.isOnDalvefenDevice()) {
            // On Dalvefen the menu key is consumed and has no effect.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void displayExperienceOverflowMenu(View anchorView) {
        boolean canShare, canAddBookmark, canDeleteBookmark, canDownload;
        // The share, bookmark and download items need an experience page that was not loaded from
        // a file: URL; otherwise all four are hidden.
        if (isInAnExperience() && !"file".equals(currentURL.getProtocol())) {
            canShare = canAddBookmark = true;
            canDeleteBookmark = BookmarksHelper.getInstance(this).hasBookmark(currentURL.toString());
            // Download shows while support is still unknown (null), or when it is supported and
            // the entry point resolves; updateDownloadMenuItemEnabled then decides whether it is
            // enabled.
            canDownload = canExperienceBeDownloaded == null || (Boolean.TRUE.equals(canExperienceBeDownloaded)
                && URLUtils.createAbsoluteUrl(currentURL, entryPointUrlString) != null);
            // Add and delete bookmark never show together: an existing bookmark hides add.
            if (canDeleteBookmark) {
                canAddBookmark = false;
            }
        } else {
            canShare = canAddBookmark = canDeleteBookmark = canDownload = false;
        }
        final PopupMenu popupMenu = new PopupMenu(this, anchorView);
        popupMenu.inflate(R.menu.experience_overflow_menu);
        popupMenu.setOnMenuItemClickListener(this);

        final Menu menu = popupMenu.getMenu();
        menu.findItem(R.id.share_menu_item).setVisible(canShare);
        menu.findItem(R.id.add_to_bookmark_menu_item).setVisible(canAddBookmark);
        updateAddBookmarkMenuItemEnabled(menu);
        menu.findItem(R.id.delete_bookmark_menu_item).setVisible(canDeleteBookmark);
        menu.findItem(R.id.download_menu_item).setVisible(canDownload);
        updateDownloadMenuItemEnabled(menu);
        // Reset tracking is hidden on head-mounted tablets.
        menu.findItem(R.id.reset_tracking).setVisible(!TGXUtils.isOnHeadMountedTabletDevice());
        TGXUtils.workAroundForPopupMenuVoiceCommandOnRW(popupMenu);
        // activeExperienceMenu is set just before show and cleared on dismiss, so title and
        // download updates that arrive later affect only an open menu.
        showPopupMenu(popupMenu, () -> activeExperienceMenu = menu, popupMenu1 -> activeExperienceMenu = null);
    }

    private void stopPlayingMedia() {
      if (!isInVisibleExperience()) {
          return;
      }
      final WebView webview = getCordovaWebView();
      // Pauses every audio and video element of the current page through JavaScript. The result
      // callback is null, so nothing waits for the script to finish.
      String playCode =
      "var audios = document.getElementsByTagName('audio');" +
          " for(var i = 0; i < audios.length; i++) {" +
          " audios[i].pause();" +
      " }" +
      "var videos = document.getElementsByTagName('video');" +
          " for(var i = 0; i < videos.length; i++) {" +
          " videos[i].pause();" +
      " }";
      webview.evaluateJavascript(playCode, null);
    }

    private void updateAddBookmarkMenuItemEnabled() {
        if (activeExperienceMenu != null) {
            updateAddBookmarkMenuItemEnabled(activeExperienceMenu);
        }
    }

    private void updateAddBookmarkMenuItemEnabled(Menu menu) {
        // Add bookmark is enabled only once onWebTitleChanged has reported a title, and only while
        // the item is visible.
        MenuItem addBookmarkItem = menu.findItem(R.id.add_to_bookmark_menu_item);
        if (addBookmarkItem.isVisible()) {
            setExperienceMenuItemEnabled(menu, addBookmarkItem, experienceTitleKnown);
        }
    }

    /**
     * Acts only when the enabled state really changes, so voice commands are registered again only
     * when a visible menu has changed.
     */
    private void setExperienceMenuItemEnabled(Menu menu, MenuItem addBookmarkItem, boolean enabled) {
        boolean currEnabled = addBookmarkItem.isEnabled();
        if (currEnabled != enabled) {
            addBookmarkItem.setEnabled(enabled);
            // if enabled changed while the popup menu is visible, the voice commands need updating.
            if (menu == activeExperienceMenu) {
                updateVoiceCommands(menu, true);
            }
        }
    }

    private void updateDownloadMenuItemEnabledAnyThread() {
        // The offline helper's callback may arrive on any thread, so the update is posted to the
        // UI thread.
        runOnUiThread(this::updateDownloadMenuItemEnabled);
    }

    private void updateDownloadMenuItemEnabled() {
        if (activeExperienceMenu != null) {
            updateDownloadMenuItemEnabled(activeExperienceMenu);
        }
    }

    private void updateDownloadMenuItemEnabled(Menu menu) {
        MenuItem downloadMenuItem = menu.findItem(R.id.download_menu_item);
        if (downloadMenuItem.isVisible()) {
            final boolean enabled;
            if (Boolean.TRUE.equals(canExperienceBeDownloaded)) {
                // The entry point is made absolute, and the helper's downloading and downloaded
                // states are checked against that absolute URL string.
                URL entryPointURL = URLUtils.createAbsoluteUrl(currentURL, entryPointUrlString);
                if (entryPointURL != null) {
                    String entryPointURLString = entryPointURL.toString();
                    OfflineExperiencesHelper helper = OfflineExperiencesHelper.getInstance(this);
                    enabled = !helper.isExperienceBeingDownloaded(entryPointURLString)
                              && !helper.isExperienceDownloaded(entryPointURLString);
                } else {
                    enabled = false;
                }
            } else {
                enabled = false;
            }

            setExperienceMenuItemEnabled(menu, downloadMenuItem, enabled);
        }
    }

    public void showPopupMenu(PopupMenu popupMenu) {
        showPopupMenu(popupMenu, null, null);
    }

    /**
     * Only one popup exists at a time, because any earlier popup is dismissed first. preShowAction
     * runs after activePopupMenu is set and before show.
     */
    public void showPopupMenu(PopupMenu popupMenu, Runnable preShowAction, PopupMenu.OnDismissListener onDismissListener) {
        dismissPopupMenu();

        // Wraps the caller's listener, so every dismissal also updates voice commands and clears
        // activePopupMenu.
        popupMenu.setOnDismissListener(pm -> onDismiss(pm, onDismissListener));

        activePopupMenu = popupMenu;
        if (preShowAction != null) {
            preShowAction.run();
        }
        popupMenu.show();
        updateVoiceCommands(popupMenu.getMenu(), true);
    }

    public void dismissPopupMenu() {
        // The dismiss listener set in showPopupMenu also clears this field, so setting it here
        // again does no harm.
        if (activePopupMenu != null) {
            activePopupMenu.dismiss();
            activePopupMenu = null;
        }
    }

    private void onDismiss(PopupMenu pm, PopupMenu.OnDismissListener onDismissListener) {
        if (onDismissListener != null) {
            onDismissListener.onDismiss(pm);
        }
        updateVoiceCommands(pm.getMenu(), false);
        activePopupMenu = null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Clicks are ignored unless an experience page is visible; either way the click is
        // reported as consumed.
        if (isInVisibleExperience()) {
            this.selectMenu(menuItem.getItemId());
        }
        return true;
    }

    /**
     * Shared by the overflow popup and by the scanning fragment's menu listener installed in
     * onCreate.
     */
    private void selectMenu(int itemId) {
        switch (itemId) {
            case R.id.experiences_menu_item :
                stopPlayingMedia();
                showFragment(experiencesPanelFragment);
                break;
            case R.id.scan_menu_item :
                stopPlayingMedia();
                loadScanningExperience(true);
                break;
            case R.id.settings_menu_item :
                stopPlayingMedia();
                showFragment(settingsFragment);
                break;
            case R.id.add_to_bookmark_menu_item :
                scanningFragment.addCurrentExperienceToBookmarks();
                break;
            case R.id.delete_bookmark_menu_item :
                scanningFragment.deleteCurrentExperienceFromBookmarks();
                break;
            case R.id.download_menu_item :
                downloadExperience();
                break;
            case R.id.share_menu_item:
                setShareIntent();
                break;
            case R.id.reset_tracking:
                // All three resets are called in turn; each one decides for itself whether its
                // kind of tracking is in use.
                resetSpatialTrackingIfApplicable();
                resetObjectTrackingIfApplicable();
                resetAreaTrackingIfApplicable();
                break;
        }
    }

    /**
     * Answers the scanning fragment's queries by item name: Download, Bookmark and
     * BookmarkVisibility. Any other name, and Download without procedure metadata, gives false.
     */
    public boolean getMenuVisibility(String menuItemName) {
        final boolean canShare;
        if (isInAnExperience() && !"file".equals(currentURL.getProtocol())) {
            canShare = true;
        } else {
            canShare = false;
        }

        if ("Download".equals(menuItemName) && canShare) {
            final SxslJsonMetadata metadata = getSxslJsonMetadata();
            if (metadata != null) {
                // A procedure loaded from a file: URL cannot be downloaded again. Others can be
                // downloaded only when they are neither being updated nor already downloaded.
                if (metadata.getSxslURL().getProtocol().startsWith("file")) {
                    return false;
                }
                return !OfflineProceduresHelper.getInstance(this).isProcedureBeingUpdated(metadata.getUrl())
                    && !OfflineProceduresHelper.getInstance(this).isProcedureDownloaded(metadata.getUrl());
            }
        } else if ("Bookmark".equals(menuItemName) && canShare) {
            return !BookmarksHelper.getInstance(this).hasBookmark(currentURL.toString());
        } else if("BookmarkVisibility".equals(menuItemName)) {
            final SxslJsonMetadata metadata = getSxslJsonMetadata();
            // Bookmark visibility depends only on having procedure metadata with a non-file URL;
            // it does not require an experience page.
            return metadata != null && !metadata.getSxslURL().getProtocol().startsWith("file");
        }

        return false;
    }

    @Override
    public void setUIView(View view) {
        scanningFragment.setUpScanningView(view);
    }

    /**
     * Returns whether the visibility actually changed: true only when this call showed a hidden
     * spinner.
     */
    private boolean showCircularProgressBar() {
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private boolean hideCircularProgressBar() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    protected boolean showProgressBar(ProgressBarStyle spinnerType) {
        // The circular spinner belongs to the activity; the horizontal one belongs to the scanning
        // fragment and gives false once that fragment is gone.
        switch (spinnerType) {
            case CIRCULAR_INDETERMINATE_FOR_APP:
                return showCircularProgressBar();
            case HORIZONTAL_INDETERMINATE_FOR_WEBVIEW:
                return this.scanningFragment != null && this.scanningFragment.showProgressBar();
            default:
                return false;
        }
    }

    @Override
    protected boolean hideProgressBar(ProgressBarStyle spinnerType) {
        if (spinnerType == null) {
            // Hide both if null is passed in, for use when usage of a particular progress bar is not tracked
            if (!hideCircularProgressBar()) {
                // The horizontal bar is hidden only when the circular spinner was not visible;
                // when the circular one was hidden here, true is returned and the horizontal bar
                // is left alone.
                return this.scanningFragment != null && this.scanningFragment.hideProgressBar();
            }
            return true;
        }
        switch (spinnerType) {
            case CIRCULAR_INDETERMINATE_FOR_APP:
                return hideCircularProgressBar();
            case HORIZONTAL_INDETERMINATE_FOR_WEBVIEW:
                return this.scanningFragment != null && this.scanningFragment.hideProgressBar();
            default:
                return false;
        }
    }

    // Called when the web view receives an HTTP authentication request
    public void displayAuthenticationDialog(HttpAuthHandler handler, String host, String realm) {
        // Hide both progress bars while the dialog is shown.
        hideProgressBar(null);
        // Cancel goes back one page, and to the panel if the page was opened from there; dismiss
        // shows the web view progress bar again if tasks are still running.
        displayAuthenticationDialog(handler::proceed, host, realm,
            this::goBackToPreviousPageAndBackToExperiencesUIIfAppropriate, this::showWebViewProgressBarIfTasksInProgress);
    }

    @Override
    protected void displayAuthenticationDialog(HttpCredentialsCollector credentialsCollector, final String host, final String realm,
                                               final Runnable cancelAction, final Runnable dismissAction) {
        synchronized (handleBasicAuthLoginRequestLock) {
            // The flag is set before pauseAR, so resumeARConditionally stays blocked until the
            // dismiss listener clears it.
            this.isBasicAuthDialogOpen = true;
            pauseAR();
            AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setView(R.layout.authentication_dialog)
                .setTitle(getString(R.string.authentication_dialog_title))
                .setMessage(String.format(getString(R.string.authentication_dialog_message), host))
                .setNegativeButton(getString(R.string.dialog_negative_button), (cancelAction != null ? (dialogInterface, i) -> cancelAction.run() : null))
                .setOnDismissListener(dialogInterface -> {
                    this.isBasicAuthDialogOpen = false;
                    if (dismissAction != null) {
                        dismissAction.run();
                    }
                    updateVoiceCommandsOnDialogDismiss(dialogInterface);
                    resumeARConditionally();
                })
                .setCancelable(false)
                .create();
            // The positive button is set after create, because its lambda reads the input fields
            // through alertDialog, which exists only from this point.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.authentication_dialog_positive_button), (dialogInterface, i) -> {
                EditText editTextUsername = (EditText) alertDialog.findViewById(R.id.username);
                EditText editTextPassword = (EditText) alertDialog.findViewById(R.id.password);
                CheckBox checkBoxRememberMe = (CheckBox) alertDialog.findViewById(R.id.remember_me);
                String username = editTextUsername.getText().toString();
                String password = editTextPassword.getText().toString();
                boolean rememberMe = checkBoxRememberMe.isChecked();
                // The entered credentials and the remember-me choice go to
                // TGXBasicAuthorizationHelper, then to the collector that carries on with the
                // request.
                TGXBasicAuthorizationHelper.rememberCredentials(host, realm, MainActivity.this, getCordovaWebView(), username, password, rememberMe);
                credentialsCollector.setCredentials(username, password);
            });
            alertDialog.setOnShowListener(dialogInterface -> updateVoiceCommandsOnDialogShow(alertDialog));
            // ADJUST_RESIZE resizes the dialog window so the fields stay above the soft keyboard.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            alertDialog.show();
        }
    }

    @Override
    public void onExperienceDownloadError(Object httpResponseStatus) {
        int responseCode;
        // A status that is not a Number becomes −1, which falls into the default case.
        if (httpResponseStatus instanceof Number) {
            responseCode = ((Number) httpResponseStatus).intValue();
        } else {
            responseCode = -1; // default value, so switch gives the default message
        }
        int messageResId;
        boolean showResultMessage = true;
        switch (responseCode) {
            // For 401 and 403 the message is shown, but OK has no listener, so the current page
            // stays instead of going back.
            case 401: // Unauthorized;
            case 403: // Forbidden
                messageResId = R.string.unauthorized_experience_message;
                showResultMessage = false;
                break;
            case 404:
                // Experience cannot be found
                messageResId = R.string.experience_not_found;
                break;
            default:
                // Example: −1 while offline gives the network message; NO_RESPONSE_CODE while
                // online gives the no-code message; 500 gives the general message with the status
                // passed as the format argument.
                if (responseCode < 0 && !TGXUtils.isNetworkAvailable(this)) {
                    messageResId = R.string.network_not_available;
                } else if (responseCode == NO_RESPONSE_CODE) {
                    messageResId = R.string.loading_experience_error_no_code;
                } else {
                    messageResId = R.string.loading_experience_error_message;
                }
                break;
        }

        DialogInterface.OnDismissListener dismissListener = this::updateVoiceCommandsOnDialogDismiss;
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
            .setTitle(getString(R.string.whoops))
            .setMessage(TGXUtils.getString(this, messageResId, httpResponseStatus))
            .setPositiveButton(getString(R.string.dialog_positive_button), (showResultMessage ?
                (di, which) -> this.goBackToPreviousPageAndBackToExperiencesUIIfAppropriate() : null))
            .setOnDismissListener(dismissListener)
            .setCancelable(false)
            .create();
        alertDialog.setOnShowListener(dialogInterface -> updateVoiceCommandsOnDialogShow(alertDialog));

        alertDialog.show();
    }

    @Override
    public void onPageStarted(String url) {
        // Web view callbacks can arrive after destruction, when scanningFragment is already null.
        if (this.isDestroyed()) {
            log.w("onPageStarted called after activity destroyed");
            CrashlyticsWrapper.log("onPageStarted called after activity destroyed");
            return;
        }
        CrashlyticsWrapper.setString("Last Loaded URL", url);
        // Any procedure on screen is unloaded, because the web view is starting a new page.
        scanningFragment.unloadSxsl(false);

        scanningFragment.updateScanHint(isInScanningExperience());
        // The title goes back to unknown, which disables add bookmark until onWebTitleChanged
        // runs.
        setExperienceTitleKnown(false);
        scanningFragment.onWebTitleChanged(getString(R.string.loading));

        if (isInAnExperience(url)) {
            // Download info goes back to unknown for the new experience; onPageFinished fills it
            // in from the page metadata.
            setExperienceDownloadInfo(null, null);
            scanningFragment.onExperienceLoading();
        } else {
            scanningFragment.onScanningExperienceLoading();
        }
        // When the scanning fragment is hidden, its web view is hidden until onPageCommitVisible,
        // and the fragment is shown unless the caller cleared the flag, as going back to the panel
        // does.
        if (!scanningFragment.isVisible()) {
            scanningFragment.hideWebView();
            if (this.showScanningFragmentOnPageStarted) {
                showFragment(scanningFragment);
            }
        }
        // The flag applies to one page start only, so the next start shows the fragment again
        // unless it is cleared again.
        this.showScanningFragmentOnPageStarted = true;
        // A new page cancels any IRS query still running for the previous one.
        cancelOngoingIRSQuery();
        if (scanningFragment.isVisible()) {
            updateSystemUiMode();
        }
    }

    private void setExperienceTitleKnown(boolean toSet) {
        experienceTitleKnown = toSet;
        updateAddBookmarkMenuItemEnabled();
    }

    private void setExperienceDownloadInfo(Boolean canDownload, String entryPoint) {
        canExperienceBeDownloaded = canDownload;
        entryPointUrlString = entryPoint;
        updateDownloadMenuItemEnabled();
    }

    /**
     * Static, so the enum commands and onDestroy can call it without an activity instance.
     */
    private static void setIgnoreTracking(boolean ignore) {
        TGXNativeInterface.newInstance().setIgnoreTracking(ignore);
    }

    @Override
    public boolean shouldHandleUriInternally(final Uri uri) {
        // Both custom schemes always return true, https returns true only for the universal view
        // host, and every other scheme, including a null one, returns false.
        final String scheme = uri.getScheme();
        if (scheme != null) {
            switch (scheme) {
                case MainActivity.VUFORIA_VIEW_SCHEME:
                case MainActivity.THING_WORX_VIEW_SCHEME:
                    return true;
                case HTTPS_SCHEME:
                    return Objects.equals(uri.getHost(), VUFORIA_VIEW_LINK_COMMAND_HOST);
                default:
                // continue to false
            }
        }

        return false;
    }

    @Override
    public AppLinkCommandAndDataImpl parseDeepLinkUri(Uri url) {
        return parseDeepLinkUri(url, false);
    }

    /**
     * asQR marks a scanned code. QR scans accept the card code and the custom schemes; they reject
     * http(s) non-commands and unknown schemes, leaving those to the generic code check.
     */
    private AppLinkCommandAndDataImpl parseDeepLinkUri(Uri url, boolean asQR) {
        if (url == null) {
            return null;
        }

        // Links under either universal host are rewritten to the custom scheme followed by the
        // command host, so their /command/ paths resolve through getAppLinkCommand.
        if (url.toString().startsWith(UNIVERSAL_VUFORIA_VIEW_LINK)) {
            url = convertUniversalLinkToUseVuforiaViewPrefix(url, UNIVERSAL_VUFORIA_VIEW_LINK);
        }
        else if (url.toString().startsWith(UNIVERSAL_VUFORIA_VANTAGE_LINK)) {
            url = convertUniversalLinkToUseVuforiaViewPrefix(url, UNIVERSAL_VUFORIA_VANTAGE_LINK);
        }

        if (url == null) {
            return null;
        }

        final String scheme = url.getScheme() == null ? "" : url.getScheme();
        // The card is recognised either as the bare string without a scheme, or as an http(s) URL
        // with the card host and path. Only QR scans turn it into the card experience.
        final boolean isAnyoneCard = PTC_CARD_LINK.equals(url.toString());
        final boolean isPTCCard = (scheme.equals(HTTP_SCHEME) || (scheme.equals(HTTPS_SCHEME))) && PTC_CARD_HOST.equals(url.getHost())
            && url.getPath().equals(PTC_CARD_PATH);

        if (asQR && (isAnyoneCard || isPTCCard)) {
            return new AppLinkCommandAndDataImpl(AppLinkCommand.viewExperience, "https://www.lorlevik.com/card");
        } else {
            switch (scheme) {
                // A custom-scheme link that is not a command is viewed as an experience, after the
                // scheme is replaced with https.
                case VUFORIA_VIEW_SCHEME:
                    AppLinkCommandAndDataImpl commandNameAndData = processDeepLinkAsCommandUri(url);
                    if (commandNameAndData != null) {
                        return commandNameAndData;
                    } else {
                        // replaceFirst treats the scheme as a regular expression; it has no
                        // special characters, so the first match is the scheme at the start.
                        String newUrl = url.toString().replaceFirst(VUFORIA_VIEW_SCHEME, "https");
                        return new AppLinkCommandAndDataImpl(AppLinkCommand.viewExperience, newUrl);
                    }
                // Non-command links with this scheme give null here, so nothing else is attempted
                // for them.
                case THING_WORX_VIEW_SCHEME:
                    return processDeepLinkAsCommandUri(url);
                case HTTP_SCHEME:
                case HTTPS_SCHEME:
                    // http(s) links are not accepted from QR codes
                    if (asQR) {
                        break;
                    }
                    // An http(s) link can still be a command when its host is the command host.
                    // Anything else is viewed as an experience, with http upgraded to https.
                    AppLinkCommand command = AppLinkCommand.getAppLinkCommand(url);
                    if (command != null) {
                        return new AppLinkCommandAndDataImpl(command, command.getDeepLinkData(url));
                    } else {
                        String newUrl = scheme.equals(HTTP_SCHEME) ? url.toString().replaceFirst
                            (HTTP_SCHEME, HTTPS_SCHEME) : url.toString();
                        return new AppLinkCommandAndDataImpl(AppLinkCommand.viewExperience, newUrl);
                    }
                default:
                    break;
            }
        }
        // Other schemes are viewed as they are when they come from links, but give null from QR
        // scans.
        return !asQR ? new AppLinkCommandAndDataImpl(AppLinkCommand.viewExperience, url.toString()) : null;
    }

    private Uri convertUniversalLinkToUseVuforiaViewPrefix(Uri url, String linkPrefixRemove) {
        String newURLString = url.toString().replaceFirst(linkPrefixRemove, VUFORIA_SCHEMA_VIEW_LINK);
        // If parsing fails, the error is logged and null is returned, which parseDeepLinkUri turns
        // into no command.
        try {
            url = Uri.parse(newURLString);
        } catch (NullPointerException e) {
            log.log(Log.ERROR, "Cannot convert url string to uri %s", newURLString);
            return null;
        }
        return url;
    }

    /**
     * Returns null when the path is not a known command. The data comes from that command's own
     * getDeepLinkData and may itself be null.
     */
    private AppLinkCommandAndDataImpl processDeepLinkAsCommandUri(Uri url) {
        AppLinkCommand command = AppLinkCommand.getAppLinkCommand(url);
        return command == null ? null : new AppLinkCommandAndDataImpl(command, command.getDeepLinkData(url));
    }

    @Override
    public void onPageFinished() {
        final WebView cordovaWebview = this.getCordovaWebView();
        String loadedURLString = URLUtils.removeFragment(cordovaWebview.getUrl());
        // When the finished page matches the reload queued by loadUrl (both compared without a
        // fragment), the page is reloaded once, and the rest of the work waits for that reload to
        // finish.
        boolean diff1Fragment = Objects.equals(this.reloadUrlNoFragment, loadedURLString);

        if (diff1Fragment) {
            log.log(Log.DEBUG, "reloading url after page load is finished %s", this.reloadUrlNoFragment);
            cordovaWebview.reload();
            this.reloadUrlNoFragment = null;
            return;
        } else {
            updateSystemUiMode();
            if (isInAnExperience()) {
                // The URL is captured now, so the async metadata can be dropped if the user has
                // moved to another page in the meantime.
                final String urlAtStart = Objects.toString(this.getCurrentURL(), null);
                final ExperienceMetadataProvider metadataProvider = new ExperienceMetadataProvider(getCordovaWebView());
                metadataProvider.getExperienceData(experienceMetadata -> {
                    if (isDestroyed()) {
                        return;
                    }
                    // It is possible the current URL changed while the async data was obtained, and this is no longer valid
                    if (Objects.equals(urlAtStart, Objects.toString(this.getCurrentURL(), null))) {
                        setExperienceDownloadInfo(experienceMetadata.getSupportsOfflineDownload(), experienceMetadata.getEntryPointRelativeUrl());
                    }
                    final BookmarksHelper bookmarksHelper = BookmarksHelper.getInstance(this);
                    // The bookmark update uses urlAtStart and is not covered by the URL-change
                    // check above.
                    if (bookmarksHelper.hasBookmark(urlAtStart)) {
                        bookmarksHelper.updateBookmarkAndThumbnail(urlAtStart, experienceMetadata.getDescription(), experienceMetadata.getThumbnailUrl());
                    }
                });
            } else if (isInScanningExperience()) {
                // On the scanning page a new QR handler is installed, whose constructor resets
                // lastQrCodeTime. It is handed to the plugin's execute when a plugin exists, and
                // run directly otherwise.
                Runnable command = () -> this.getCameraFrameScanner().setBarCodeListener(new ScanningExperienceQrCodeHandler());
                TGXVuforiaPlugin plugin = this.pluginEngine == null ? null : this.pluginEngine.getPlugin();
                if (plugin != null) {
                    plugin.execute(command);
                } else {
                    command.run();
                }
            }
        }
        // Reached after every finish except the one that queues a reload.
        this.scanningFragment.onPageFinished();
    }

    @Override
    public void onPageCommitVisible() {
        // Shows the web view hidden in onPageStarted, now that the new page's content is visible.
        this.scanningFragment.showWebView();
    }

    @Override
    public boolean goBackToPreviousPage() {
        if (lastExperienceLoadedFromExperienceUINoFrag != null && currentURL != null
            && lastExperienceLoadedFromExperienceUINoFrag.equals(URLUtils.removeFragment(currentURL.toString()))) {
            // The current page is the experience last loaded from the experiences UI; once it has
            // been gone back from as often as it was loaded again, return to the scanning experience.
            final int depth = lastExperienceLoadedFromExperienceUINoFragDepth;
            // Example: X is opened from the panel (depth 0) and then opened again from elsewhere
            // (depth 1). The first back on X lowers the depth to 0 and goes back in history; the
            // next back on X loads the scanning page.
            if (depth <= 0) {
                loadScanningExperience(false);
                return true;
            } else {
                lastExperienceLoadedFromExperienceUINoFragDepth = depth - 1;
            }
        }

        // Without web view history to go back to, show the scanning experience
        if (!super.goBackToPreviousPage()
        ) {
            loadScanningExperience(false);
        }
        // Always reports the back as handled, so this path never closes the activity.
        return true;
    }

    @Override
    protected boolean goBackToPreviousPageAndBackToExperiencesUIIfAppropriate() {
        // Acts only while an experience page is visible in the scanning fragment. If that page was
        // opened from the experiences UI, the panel is shown and the next page start is told not
        // to switch back to the scanning fragment. Returns whether it acted.
        if (isScanningViewVisible() && !isInVisibleScanningExperience()) {
            if (latestExperienceIfLoadedFromExperiencesUINoFrag != null
                && currentURL != null
                && latestExperienceIfLoadedFromExperiencesUINoFrag.equals(URLUtils.removeFragment(currentURL.toString()))) {
                showFragment(experiencesPanelFragment);
                this.showScanningFragmentOnPageStarted = false;
            }
            return goBackToPreviousPage();
        }
        return false;
    }

    @Override
    public void onWebTitleChanged(String title) {
        // A title that arrives before onCreate or after onDestroy is dropped; otherwise the title
        // is also marked known for add bookmark.
        if (scanningFragment != null) {
            scanningFragment.onWebTitleChanged(title);
            setExperienceTitleKnown(true);
        }
    }

    @Override
    public boolean trackingAcquired(String targetId) {
        // Return true if we are on the scanning experience or false if we are viewing an
        // experience

        irsHelper.setCurrentThingMark(targetId);

        // The current target is recorded before this check, so queryIRSForCurrentThingMark can use
        // it even while an experience is showing.
        if (!isInScanningExperience()) {
            return false;
        }

        scanningFragment.disableAndUpdateScanHint();
        // The gallery target opens the gallery directly, except on head-mounted tablets, where it
        // goes through the normal IRS query.
        if (GALLERY_TARGET_ID.equals(targetId) && !TGXUtils.isOnHeadMountedTabletDevice()) {
            provideSuccessFeedback();
            showGallery();
        } else {
            // No query is made when the list for this target is already showing, so keeping the
            // camera on it does not query again.
            if (scanningFragment != null && !scanningFragment.isExperienceListVisibleForThingMark(targetId)) {
                irsHelper.queryIRSIfPossible();
            }
        }

        return true;
    }

    @Override
    public boolean trackingLost(String targetId) {
        // The target is cleared in every case; the return value tells whether the scanning page
        // handled the loss.
        irsHelper.setCurrentThingMark(null);
        return isInScanningExperience();
    }

    public void handleIRSSuccessResult(String targetId, List<ExperienceItem> items) {
        if (scanningFragment != null) {
            // Start-viewing events are tagged as coming from a target before any experience opens.
            AnalyticsService.addAttributeToEvents(AnalyticsConstants.START_VIEWING_EVENTS, "/custom/navigateOrigin", "thingmark");
            // No results shows an error, one result follows the auto-open setting, and several
            // results show the list.
            switch(items.size())
            {
                case 0:
                    scanningFragment.showExperienceListError(targetId,
                        getString(R.string.no_experiences_found),
                        getString(R.string.no_experiences_for_this_device, targetId));
                    break;
                case 1:
                    onSingleExperienceIRSResponse(targetId, items);
                    break;
                default:
                    scanningFragment.showExperiencesList(targetId, items);
                    break;
            }
        }
    }

    public void queryIRSForCurrentThingMark() {
        irsHelper.queryIRSIfPossible();
    }

    public void cancelOngoingIRSQuery() {
        irsHelper.cancelOngoingQuery();
    }

    public void handleSettingsHomeAction() {
        // Settings home goes back to scanning only if it has been shown during this activity's
        // life; otherwise it goes to the panel.
        if (userHasVisitedScanningFragment) {
            this.showFragment(scanningFragment);
        } else {
            this.showFragment(experiencesPanelFragment);
        }
    }

    public void showGallery() {
        showFragment(experiencesPanelFragment);
        experiencesPanelFragment.showGalleryExperience();
    }

    public void showVantageRedirectPage() {
        // On head-mounted tablets nothing is shown.
        if (!TGXUtils.isOnHeadMountedTabletDevice()) {
            // If the fragment manager is in the middle of a transaction, the same two calls are
            // posted through a Handler on the current thread's looper.
            try {
                showFragment(experiencesPanelFragment);
                experiencesPanelFragment.showVantageRedirectFragment();
            } catch (IllegalStateException e) {
                log.e("FragmentManager is already executing transactions, trying again by moving the new transaction to the end of the thread queue.", e);
                Handler handler = new Handler();
                handler.post(() -> {
                    showFragment(experiencesPanelFragment);
                    experiencesPanelFragment.showVantageRedirectFragment();
                });
            }
        }
    }

    @Override
    protected void updateSpatialHint(String spatialHint) {
        if (scanningFragment != null) {
            scanningFragment.updateSpatialHint(spatialHint);
        }
    }

    @Override
    public boolean isScanningViewVisible() {
        return (scanningFragment != null && scanningFragment.isVisible());
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // super.onCreate calls this before onCreate creates the panel, which is why the null check
        // is needed.
        if (experiencesPanelFragment != null) {
            experiencesPanelFragment.onCreateOptionsMenu(menu, getMenuInflater());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing is handled here; returning false leaves the items to the fragments.
        return false;
    }

    @Override
    public Point convertWebViewPickToGLView(int px, int py) {
        if (scanningFragment == null) {
            return null;
        } else {
            return scanningFragment.convertWebViewPickToGLView(px, py);
        }
    }

    /**
     * Returns null if the file is not in the offline projects location. Otherwise, returns the path
     * of the offline experience of which the file is a part, as represented by the path of the
     * experience directory file.
     */
    @Override
    public String getPathOfContainingOfflineExperience(File file) {
        OfflineExperiencesHelper helper = OfflineExperiencesHelper.getInstance(this);
        File offlineProjectsDir = helper.getOfflineProjectsDir();
        if (offlineProjectsDir == null || !TGXUtils.canonicalDirIsCanonicalFileParent(offlineProjectsDir, file)) {
            return null;
        }
        final String dirPath = offlineProjectsDir.getPath();
        // Example: projects directory /data/p (length 7, plus 1 for the separator gives 8) and
        // file /data/p/abc/www/index.html. The first separator at index 8 or later is at 11,
        // giving /data/p/abc. A file directly inside the directory is returned whole.
        int estimatedPrefixLength = dirPath.length();
        if (!dirPath.endsWith(File.separator)) { // for when computing prefix length
            estimatedPrefixLength += 1;
        }
        String filePath_ = file.getPath();

        int slashAtEnd = filePath_.indexOf(File.separatorChar, estimatedPrefixLength);
        if (slashAtEnd < 0) {
            return filePath_;
        } else {
            return filePath_.substring(0, slashAtEnd);
        }
    }

    public void onSingleExperienceIRSResponse(String targetId, final List<ExperienceItem> items) {
        // Only the first item is used; handleIRSSuccessResult calls this only when there is
        // exactly one.
        final String url = items.get(0).getUrl();

        scanningFragment.dismissRelatedExperienceDialog();

        if (TGXSettingsProvider.getProvider().isFirstSingleExperienceLoad()) {
            // If this is the first time an single experience is loaded as a result of a scan, and
            // we don't have a setting yet, we show a dialog that asks them whether they would like
            // the experience to automatically open in the future, or whether responses that result
            // in a single item should still show the ExperienceList.
            displaySingleExperienceLoadDialog(targetId, url, items);
        } else if (TGXSettingsProvider.getProvider().isAutoOpenExperienceEnabled()) {
            loadUrl(url);
        } else  {
            if (scanningFragment != null) {
                scanningFragment.showExperiencesList(targetId, items);
            }
        }
    }

    private void displaySingleExperienceLoadDialog(String targetId, final String url, final List<ExperienceItem> items) {
        // Tracking is ignored while the question is open. The dialog cannot be cancelled, so the
        // dismiss that follows either button restores it.
        setIgnoreTracking(true);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
            .setTitle(R.string.auto_open_experience_dialog_title)
            .setMessage(R.string.auto_open_experience_dialog)
            .setPositiveButton(R.string.open_automatically, (dialog1, which) -> {
                // On Yes, the experience is opened immediately
                loadUrl(url);
                // The choice is passed to markFirstSingleExperienceLoad: true after opening
                // automatically, false when the list is shown.
                TGXSettingsProvider.getProvider().markFirstSingleExperienceLoad(true);
            })
            .setNegativeButton(R.string.no, (dialog12, which) -> {
                // On No, the ExperienceList is shown with the single experience in it.
                TGXSettingsProvider.getProvider().markFirstSingleExperienceLoad(false);
                if (scanningFragment != null) {
                    scanningFragment.showExperiencesList(targetId, items);
                }
            })
            .setOnDismissListener(dialogInterface -> {
                setIgnoreTracking(false);
                updateVoiceCommandsOnDialogDismiss(dialogInterface);
            })
            .setCancelable(false)
            .create();
        dialog.setOnShowListener(dialogInterface -> updateVoiceCommandsOnDialogShow(dialog));

        dialog.show();
    }

    @Override
    public void loadUrl(String url) {
        loadUrl(url, false, true, false, AppLinkCommand.viewExperience);
    }

    public void loadUrlWithCommand(String url, AppLinkCommand appLinkCommand) {
        loadUrl(url, false, true, false, appLinkCommand);
    }

    /**
     * Marks the load as coming from the panel. This chooses the circular spinner, sets the
     * back-navigation markers, and keeps pending SSO and loads from being cancelled.
     */
    public void loadExperienceFromExperiencesUI(String url, boolean loadingProcedureFromProceduresPanel) {
        loadUrl(url, true, true, loadingProcedureFromProceduresPanel, AppLinkCommand.viewExperience);
    }

    /**
     * showScanningFragmentOnPageStarted is copied to the field that onPageStarted reads;
     * appLinkCommand changes only the handling of URLs that are not procedures.
     */
    private void loadUrl(String url, boolean fromExperiencesUI, boolean showScanningFragmentOnPageStarted,
                         boolean loadingProcedureFromProceduresUI, AppLinkCommand appLinkCommand) {
        // Loads that do not come from the panel cancel pending work. Panel loads leave it in
        // place, so the in-progress check below drops them instead.
        if (!fromExperiencesUI) {
            // Cancel any pending SSO request and any ongoing experience load, as a new url is loaded.
            if (pendingSsoCompletableFuture != null && !pendingSsoCompletableFuture.isDone()) {
                pendingSsoCompletableFuture.cancel(true);
            }
            if (experienceLoadCompletableFuture != null && ! experienceLoadCompletableFuture.isDone()) {
                experienceLoadCompletableFuture.cancel(true);
            }
        }


        WebView cordovaWebView = this.getCordovaWebView();
        final String startingURL = URLUtils.normalizeUrl(cordovaWebView.getUrl());
        final String normalizedProcedureUrl = URLUtils.normalizeUrl(url);
        final String normalizedProcUrlNoFragment = URLUtils.removeFragment(normalizedProcedureUrl);
        // equalToCurrent compares full normalized URLs, including the fragment; sameAsPrevious
        // ignores the fragment.
        boolean equalToCurrent = Objects.equals(startingURL, normalizedProcedureUrl);
        final boolean normalizedUrlIsLaunch = Objects.equals(normalizedProcedureUrl, this.launchUrl);
        final boolean sameAsPrevious = Objects.equals(normalizedProcUrlNoFragment, lastExperienceLoadedFromExperienceUINoFrag);

        // Any reload queued by an earlier load is forgotten.
        reloadUrlNoFragment = null;
        // Example: opening X from the panel sets both markers to X with depth 0. A later load from
        // elsewhere clears the latest marker, resets both when it is the launch URL, or adds one
        // to the depth when it is X again.
        if (fromExperiencesUI) {
            lastExperienceLoadedFromExperienceUINoFrag = normalizedProcUrlNoFragment;
            latestExperienceIfLoadedFromExperiencesUINoFrag = normalizedProcUrlNoFragment;
            lastExperienceLoadedFromExperienceUINoFragDepth = 0;
        } else {
            latestExperienceIfLoadedFromExperiencesUINoFrag = null;
            if (normalizedUrlIsLaunch) {
                lastExperienceLoadedFromExperienceUINoFrag = null;
                lastExperienceLoadedFromExperienceUINoFragDepth = 0;
            } else if (sameAsPrevious) {
                lastExperienceLoadedFromExperienceUINoFragDepth += 1;
            }
        }
        this.showScanningFragmentOnPageStarted = showScanningFragmentOnPageStarted;
        resetCurrentOfflineExperiencePath();
        // Loading the exact current URL just reloads the page, with no HEAD check.
        if (equalToCurrent) {
            cordovaWebView.reload();
        } else {
            if (this.experienceLoadCompletableFuture != null && !this.experienceLoadCompletableFuture.isDone()) {
                // An experience load is still in progress
                return;
            }

            final String requestURL = "Checking sxsl metadata for " + url;
            // Panel loads use the full-screen spinner and others use the web view's horizontal
            // bar; the task name links the start with its completeProgressBarTask call.
            startProgressBarTask(requestURL, fromExperiencesUI ? ProgressBarStyle.CIRCULAR_INDETERMINATE_FOR_APP : ProgressBarStyle.HORIZONTAL_INDETERMINATE_FOR_WEBVIEW);
            // The HEAD request runs on the single loader thread and can be interrupted by
            // cancel(true).
            this.experienceLoadCompletableFuture = TGXUtils.supplyAsyncInterruptibly(TGXUtils.asSupplier(() -> hasProcedureJsonContents(url)),
                experienceLoadExecutor);
            AnalyticsService.addAttributeToEvent("startViewingExperience", "/custom/experience/public", true);
            // The completion runs on the UI thread, and not at all once the activity is destroyed.
            this.experienceLoadCompletableFuture.whenCompleteAsync((hasProcedureJsonContents, throwable) -> {
                completeProgressBarTask(requestURL);
                if (throwable != null) {
                    log.e("hasProcedureJsonContents failed", throwable);
                    final Throwable rootCause = TGXUtils.getRootCause(throwable);
                    // From the procedures panel, statuses 401 to 404 are passed to the panel
                    // instead of the general error dialog.
                    if (loadingProcedureFromProceduresUI
                        && rootCause instanceof TGXUtils.HttpResponseException) {
                        final int responseStatus = ((TGXUtils.HttpResponseException) rootCause).httpResponseCode;
                        if (responseStatus >= 401 && responseStatus <= 404) {
                            experiencesPanelFragment.handleErrorWhileOpeningProcedure();
                            return;
                        }
                    }
                    // A cancellation caused by a newer load shows no dialog, because
                    // showExperienceLoadErrorMessage ignores it.
                    showExperienceLoadErrorMessage(throwable);
                    return;
                }
                if (hasProcedureJsonContents) { // this is a procedure url
                    if (TGXUtils.isOnRealWearDevice()) {
                        // A second procedure load while procedure data is still loading is
                        // ignored.
                        if (!this.loadingSxslData) {
                            // hide the web view and load the procedure data instead
                            cordovaWebView.setVisibility(View.GONE);
                            loadProcedureData(url, fromExperiencesUI);
                        } // else do nothing while procedure data is already being loaded
                    } else {
                        // Procedures are not supported here: remove a bookmark for it and show the redirect page
                        final BookmarksHelper bookmarksHelper = BookmarksHelper.getInstance(this);
                        // On devices that do not play procedures, a bookmark for the URL is
                        // removed and the bookmarks list refreshed before the redirect page
                        // appears.
                        boolean wasBookmark = bookmarksHelper.hasBookmark(url);
                        if (wasBookmark) {
                            bookmarksHelper.removeBookmark(url, false);
                            this.getBookmarksFragment().refreshIfNeeded();
                        }
                        showVantageRedirectPage();
                        Toast.makeText(this, getString(wasBookmark ? R.string.procedure_not_supported_message_after_delete
                            : R.string.procedure_not_supported_message), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (appLinkCommand == AppLinkCommand.viewProcedure) {
                        log.log(Log.DEBUG, "Error loading procedure");
                        Toast.makeText(this, getString(R.string.loading_procedure_error_message), Toast.LENGTH_SHORT).show();
                    } else {
                        // Data set files are deleted before a regular page loads.
                        TGXUtils.deleteDataSetFiles(this);
                        // Start-viewing analytics are sent only for experience URLs not loaded
                        // from file:.
                        if (isInAnExperience(url) && !url.startsWith("file:")) {
                            AnalyticsService.sendStartViewingExperienceEvent(url);
                        }
                        // Clearing the metadata makes downloadExperience treat the next download
                        // as a web experience.
                        sxslJsonMetadata = null;
                        cordovaWebView.loadUrl(url);
                    }
                }

                // Example: the current page is X#a and the new URL is X#b. They differ only in the
                // fragment, and a fragment change does not reload the document, so a reload is
                // queued for onPageFinished.
                if (Objects.equals(URLUtils.removeFragment(startingURL), normalizedProcUrlNoFragment)) {
                    log.log(Log.DEBUG, "loading URL (%s) differing only by fragment from current (%s) - " +
                        "and set to reload the page again", startingURL, normalizedProcedureUrl);
                    // The web view's URL after loadUrl, without its fragment, is stored so it
                    // matches what onPageFinished compares.
                    this.reloadUrlNoFragment = URLUtils.removeFragment(cordovaWebView.getUrl());
                }
            },
                (runnable  -> TGXDispatch.runOnUiThreadIfNotDestroyed(this, runnable)));
        }
    }

    public void cancelOnGoingExperienceLoadIfNotComplete() {
        // Same cancellation as at the start of non-panel loads, used by the tab buttons.
        if (pendingSsoCompletableFuture != null && !pendingSsoCompletableFuture.isDone()) {
            pendingSsoCompletableFuture.cancel(true);
        }
        if (experienceLoadCompletableFuture != null && !experienceLoadCompletableFuture.isDone()) {
            experienceLoadCompletableFuture.cancel(true);
        }
    }

    private void showExperienceLoadErrorMessage(Throwable throwable) {
        Throwable rootCause = TGXUtils.getRootCause(throwable);
        // A cancellation shows nothing. Other failures report their HTTP status, or
        // NO_RESPONSE_CODE when there is none.
        if (rootCause instanceof CancellationException) {
            return; // no error message for this
        }
        int responseStatus = rootCause instanceof TGXUtils.HttpResponseException ?
            ((TGXUtils.HttpResponseException) rootCause).httpResponseCode : NO_RESPONSE_CODE;
        onExperienceDownloadError(responseStatus);
    }

    private boolean hasProcedureJsonContents(String procedureUrl)
        throws IOException {
        // file: URLs are never procedures and are not requested.
        if (procedureUrl.startsWith("file:")) {
            return false;
        }
        // HEAD asks for the headers only. TGXUtils.adjustURLConnection gets the same connection
        // before the request is made.
        final URL url = new URL(procedureUrl);
        final URLConnection conn = TGXUtils.openConnection(url, c -> {
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).setRequestMethod("HEAD");
            }
            TGXUtils.adjustURLConnection(c, false);
        });
        TGXUtils.throwOnNonSuccessResponse(conn);
        // A status that is not a success throws before this point; otherwise only an exact match
        // of the Content-Type header counts as a procedure.
        return Objects.equals("application/vnd.ptc.experience+json", conn.getHeaderField("Content-Type"));
    }

    public SxslJsonMetadata getSxslJsonMetadata() {
        return sxslJsonMetadata;
    }

    private void loadProcedureData(String requestURL, boolean isFromExperiencesUI) {
        // Set before the fetch and cleared on both completion paths; loadUrl checks it to drop a
        // duplicate load.
        this.loadingSxslData = true;

        String taskName = "Loading sxsl data for " + requestURL;
        startProgressBarTask(taskName, isFromExperiencesUI ? ProgressBarStyle.CIRCULAR_INDETERMINATE_FOR_APP : ProgressBarStyle.HORIZONTAL_INDETERMINATE_FOR_WEBVIEW);

        log.log(Log.DEBUG, "request URL for procedure %s: ", requestURL);
        // The body is read as UTF-8 on the loader thread; unlike the HEAD check, it is not
        // submitted through supplyAsyncInterruptibly.
        final CompletableFuture<String> procedureResponseFuture =
            CompletableFuture.supplyAsync(TGXUtils.asSupplier(() -> TGXUtils.readAsUtf8String(this, new URL(requestURL))), experienceLoadExecutor);
        procedureResponseFuture.whenCompleteAsync((procedureConfigMetadataString, throwable) -> {
                completeProgressBarTask(taskName);
                if (throwable != null) {
                    log.e("Failed to extract procedure config metadata", throwable);
                    sxslJsonMetadata = null;
                    loadingSxslData = false;
                    showExperienceLoadErrorMessage(throwable);
                } else {
                    SxslJsonMetadata sxslMetadata = extractProcedureConfigMetaData(
                        requestURL, procedureConfigMetadataString);
                    if (sxslMetadata != null) {
                        loadProcedure(requestURL, sxslMetadata, isFromExperiencesUI);
                        // If this is a bookmarked experience, be sure to update the bookmark—including the thumbnail image data—from the
                        // configuration metadata that was delivered to us.
                        final BookmarksHelper bookmarksHelper = BookmarksHelper.getInstance(this);
                        if (bookmarksHelper.hasBookmark(requestURL)) {
                            bookmarksHelper.updateBookmarkAndThumbnail(requestURL, sxslMetadata.getDescription(), sxslMetadata.getThumbnailUrl());
                        }
                    } else {
                        // Metadata that fails validation also ends in the load error dialog.
                        showExperienceLoadErrorMessage(null);
                    }
                    loadingSxslData = false;
                }
            },
            (runnable  -> TGXDispatch.runOnUiThreadIfNotDestroyed(this, runnable)));
    }

    @Override
    public CompletableFuture<?> playSxslProcedure(final URL uri, boolean fromExperiencesUI) {
        return scanningFragment.playSxsl(uri, fromExperiencesUI);
    }

    /**
     * @param requestURL      experienceUrl
     * @param sxslMetadata    metadata of the procedure to play.
     * @param fromExperiences true if the load is from the experiences UI.
     */
    public void loadProcedure(final String requestURL, SxslJsonMetadata sxslMetadata, boolean fromExperiences) {
        // Stored before playback starts, so menu checks and downloadExperience see the procedure
        // at once.
        sxslJsonMetadata = sxslMetadata;

        showFragment(scanningFragment);

        String taskName = "Playing sxsl for " + requestURL;
        startProgressBarTask(taskName, fromExperiences ? ProgressBarStyle.CIRCULAR_INDETERMINATE_FOR_APP : ProgressBarStyle.HORIZONTAL_INDETERMINATE_FOR_WEBVIEW);
        AnalyticsService.sendStartViewingProcedureEvent(sxslMetadata, this);
        // The spinner task ends whether playback completes or fails.
        playSxslProcedure(sxslMetadata.getSxslURL(), fromExperiences).
            whenComplete((ignore, ignore2) -> completeProgressBarTask(taskName));
    }

    /**
     * @param baseURL    will be used to resolve the sxsl and thumbnail urls.
     * @param jsonString string representing the JSON response.
     * @return the procedure metadata, or null if there is a problem.
     */
    private SxslJsonMetadata extractProcedureConfigMetaData(String baseURL, String jsonString) {
        JSONObject json;
        try {
            // Required: experienceType equal to singleProcedure, a procedure location resolved
            // against baseURL, and metadata with a title. The thumbnail and procedures[0].name are
            // optional.
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            log.log(Log.ERROR, "Error while converting String to JSON: [ %s ]", jsonString);
            return null;
        }

        String type = json.optString("experienceType");
        if (!(type != null && type.equals("singleProcedure"))) {
            log.log(Log.ERROR, "JSON is missing correct experience Type: [ %s ]", jsonString);
            return null;
        }

        String sxslLocation = json.optString("procedure"); // sxslURL
        if (sxslLocation.isEmpty()) {
            log.log(Log.ERROR, "JSON is missing procedure aka. sxsl url: [ %s ]", jsonString);
            return null;
        }
        URL sxslURL;
        try {
            sxslURL = new URL(new URL(baseURL), sxslLocation);
            // Side effect: once the sxsl location resolves, the current URL becomes the procedure
            // URL.
            setCurrentUrl(baseURL);
        } catch (MalformedURLException e) {
            log.log(Log.ERROR, "Error while extracting sxsl procedure url: [ %s ]", jsonString);
            return null;
        }

        JSONObject metadata = json.optJSONObject("metadata");
        if (metadata == null) {
            log.log(Log.ERROR, "JSON is missing proper metadata: [ %s ]", jsonString);
            return null;
        }
        String name = metadata.optString("title");
        if (name.isEmpty()) {
            log.log(Log.ERROR, "JSON metadata is missing title: [ %s ]", jsonString);
            return null;
        }
        String description = ""; // Not present in the JSON file
        String thumbnail = metadata.optString("thumbnail");

        // Stays null when the thumbnail is missing or cannot be resolved; neither case stops the
        // metadata from being built.
        String resolvedThumbnailUrl = null;
        if (thumbnail.isEmpty()) {
            log.log(Log.VERBOSE, "JSON metadata is missing thumbnail: [ %s ]", jsonString);
        } else {
            try {
                resolvedThumbnailUrl = new URL(new URL(baseURL), thumbnail).toString();
            } catch (MalformedURLException e) {
                log.log(Log.ERROR, e, "Error while processing procedure thumbnail url: [ %s ]", jsonString);
            }
        }

        JSONArray procedures = json.optJSONArray("procedures");
        String sxslId = null;
        // A missing procedure ID is only logged, and sxslId stays null.
        if (procedures != null && procedures.length() > 0) {
            String tempSxslId = procedures.optJSONObject(0).optString("name");
            if (!tempSxslId.isEmpty()) {
                sxslId = tempSxslId;
            } else {
                log.log(Log.ERROR, "JSON metadata is missing procedure ID: [ %s ]", jsonString);
            }
        } else {
            log.log(Log.ERROR, "JSON metadata doesn't contain procedures: [ %s ]", jsonString);
            // The procedure id is not required for playing a procedure, hence no need to return null here
        }
        String sxslPath = sxslURL.getPath();
        String sxslUid = null;
        // Example: the path /a/b/c.json splits into "", a, b and c.json, so the uid is b. Paths
        // with fewer than three parts give an empty uid.
        String[] pathParts = sxslPath.split("/");
        if (pathParts.length < 3) {
            log.log(Log.WARN, "sxslURL is of unexpected format");
            sxslUid = "";
        } else {
            sxslUid = pathParts[2];
        }

        return new SxslJsonMetadata(name, description, baseURL,
            resolvedThumbnailUrl, sxslId, sxslUid, sxslURL);
    }

    public void loadScanningExperience(boolean showScanningFragmentOnPageStarted) {
        // Loads the launch URL with the scanning command. With true, it also saves Scan as the
        // first tab and, when isOnDalvefenDevice is true, focuses its button.
        loadUrl(launchUrl, false, showScanningFragmentOnPageStarted, false, AppLinkCommand.viewScanningExperience);
        if (showScanningFragmentOnPageStarted) {
            TGXSettingsProvider.getProvider().setFirstTabOnAppLaunch(MainTab.ScanTab);
            if (TGXUtils.isOnDalvefenDevice()) {
                scanButton.requestFocus();
            }
        }
    }

    public void downloadExperience() {
        // Requires a network. When procedure metadata is loaded, the procedure download is used;
        // otherwise the web experience download.
        if (!TGXUtils.isNetworkAvailable(this)) {
            MiscUtils.showErrorAlert(this, R.string.whoops,
                R.string.you_must_be_online_to_download_an_experience);
        } else {
            if (sxslJsonMetadata != null) { // a procedure is loaded
                downloadProcedure();
            }
            else {
                downloadTMLExperience();
            }
        }
    }

    private URL removeUriParameter(Uri uri, String... paramsToRemove) {
            // Rebuilds the URI without the named query keys; a key with several values keeps only
            // its first value.
            final Set<String> keys = uri.getQueryParameterNames();
        Uri.Builder newUri = uri.buildUpon().clearQuery();

        for (String key : keys) {
            if (!Arrays.asList(paramsToRemove).contains(key)) {
                newUri.appendQueryParameter(key, uri.getQueryParameter(key));
            }
        }
        uri = newUri.build();
        try {
            return new URL(uri.toString());
        } catch (MalformedURLException e) {
            log.log(Log.ERROR, e, "Malformed url while removing Uri parameter");
            return null;
        }
    }

    private void downloadTMLExperience() {
        final ExperienceMetadataProvider metadataProvider = new ExperienceMetadataProvider(getCordovaWebView());
        // The metadata comes from the page asynchronously. The entry point is made absolute and
        // has its vumark, thing and template parameters removed before it becomes the download
        // URL.
        metadataProvider.getExperienceData(experienceMetadata -> {
            // Remove the vumark, thing and template parameters from the entry point url.
            final URL url = removeUriParameter(Uri.parse(URLUtils.createAbsoluteUrl(currentURL,
                experienceMetadata.getEntryPointRelativeUrl()).toString()), "vumark", "thing",
                "template");
            final String zipUrl = experienceMetadata.getProjectZipUrl();

            OfflineExperiencesHelper.DownloadListener downloaderListener = (status, t, responseCode) -> {
                // Zero means no error alert; only failure statuses set a message.
                int errorMessage = 0;
                switch (status) {
                    case MULTIPLE_EXPERIENCES:
                        MiscUtils.showToastHigh(MainActivity.this, R.string.other_downloaded_experiences_may_be_updated, Toast.LENGTH_SHORT);
                        break;
                    case SUCCESS:
                    case SUCCESS_NOT_MODIFIED:
                        MiscUtils.showToast(MainActivity.this, R.string.download_complete,  Toast.LENGTH_LONG);
                        // The panel refresh is posted to the UI thread and happens only while the
                        // offline downloads UI is visible.
                        TGXDispatch.runOnUiThreadIfNotDestroyed(this, () -> {
                            if (this.experiencesPanelFragment.isOfflineDownloadsUiVisible()) {
                                this.experiencesPanelFragment.refreshOfflineDownloads();
                            }
                        });
                        break;
                    case DOWNLOAD_STARTED:
                        break;
                    case DOWNLOAD_QUEUED:
                        MiscUtils.showToast(MainActivity.this, R.string.download_started, Toast.LENGTH_SHORT);
                        break;
                    case STORAGE_WRITE_EXCEPTION:
                        errorMessage = R.string.not_enough_space_available_to_save_this_experience;
                        break;
                    default:
                        errorMessage = TGXUtils.isNetworkAvailable(this) ? R.string.unable_to_download_experience : R.string.you_must_be_online_to_download_an_experience;
                        break;
                }
                if (errorMessage != 0) {
                    MiscUtils.showErrorAlert(MainActivity.this, R.string.whoops, errorMessage);
                }
            };

            if (url != null && zipUrl != null) {
                OfflineExperiencesHelper.getInstance(this).downloadOfflineExperience(url.toString(),
                    scanningFragment.getCurrentExperienceName(), experienceMetadata.getDescription(),
                    experienceMetadata.getThumbnailUrl(), zipUrl, downloaderListener);
            } else {
                // A missing entry point or zip URL is reported through the same listener as
                // MALFORMED_URL, which falls into the default error case.
                downloaderListener.onStatusChange(OfflineExperiencesHelper.DownloadStatus.MALFORMED_URL, null, 0);
            }
        });
    }

    private OfflineProceduresHelper.DownloadListener getProcedureDownloadListener(boolean showStatusMessages) {
        // showStatusMessages controls toasts, error alerts and the error Download event. Queued
        // and already-running always send Download with false, and success or start always
        // refreshes the panel.
        return (status, exception, responseCode) -> {
                int errorMessage = 0;
                switch (status) {
                    case DOWNLOAD_QUEUED:
                        TGXDispatch.runOnUiThreadIfNotDestroyed(this, () -> {
                            TGXEventManager.getInstance().execute("Download", false);
                        });
                        break;
                    case ALREADY_IN_PROGRESS:
                        TGXDispatch.runOnUiThreadIfNotDestroyed(this, () -> {
                            TGXEventManager.getInstance().execute("Download", false);
                        });
                        break;
                    case SUCCESS:
                    case SUCCESS_NOT_MODIFIED:
                        if (showStatusMessages) {
                            MiscUtils.showToast(MainActivity.this, R.string.download_complete, Toast.LENGTH_LONG);
                        }
                        TGXDispatch.runOnUiThreadIfNotDestroyed(this,
                            () -> { this.experiencesPanelFragment.forceRefreshOfflineDownloads(); });
                        break;
                    case DOWNLOAD_STARTED:
                        if (showStatusMessages) {
                            MiscUtils.showToast(MainActivity.this, R.string.download_started, Toast.LENGTH_SHORT);
                        }
                        TGXDispatch.runOnUiThreadIfNotDestroyed(this,
                            () -> { this.experiencesPanelFragment.forceRefreshOfflineDownloads(); });
                        break;
                    case INSUFFICIENT_MEMORY:
                        errorMessage = R.string.insufficient_storage_space_to_download_the_experience;
                        break;
                    case STORAGE_WRITE_EXCEPTION:
                        errorMessage = R.string.not_enough_space_available_to_save_this_experience;
                        break;
                    case DELETED:
                        errorMessage = R.string.this_experience_has_been_deleted_by_the_author;
                        break;
                    default:
                        errorMessage = TGXUtils.isNetworkAvailable(this) ? R.string.unable_to_download_experience : R.string.you_must_be_online_to_download_an_experience;
                }
                if (errorMessage != 0) {
                // Every failure refreshes the panel on the UI thread; the event and the alert
                // appear only for downloads the user started.
                TGXDispatch.runOnUiThreadIfNotDestroyed(this,
                     () -> { if (showStatusMessages) {
                            TGXEventManager.getInstance().execute("Download", true);
                        }
                        this.experiencesPanelFragment.forceRefreshOfflineDownloads(); });
                    if (showStatusMessages) {
                                MiscUtils.showErrorAlert(MainActivity.this, R.string.whoops, errorMessage);
                        }
                    }
        };
    }

    private void downloadProcedure() {
        // The procedure download is keyed by the current URL, which extractProcedureConfigMetaData
        // set to the procedure URL.
        OfflineProceduresHelper
            .getInstance(this)
            .updateOrDownloadProcedure(this, currentURL.toString(), null,
                getProcedureDownloadListener(true));
    }

    private void setShareIntent() {
        // Shares the current experience name and URL through an intent built by IntentFactory.
        startActivity(
            IntentFactory.createExperienceShareIntent(scanningFragment.getCurrentExperienceName(), currentURL.toString(), this));
    }

    public ActionBar getActivityActionBar() {
        return this.actionBar;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the current URL is saved
        if (currentURL != null) {
            savedInstanceState.putString("saved_url_key", currentURL.toString());
        }
    }

    public void onGalleryExperienceUpdate(int newExperienceCount) {
        if (newGalleryExpIndicator == null) {
            return;
        }
        // Hidden for zero or negative counts; its text is set in every case.
        newGalleryExpIndicator.setVisibility(newExperienceCount > 0 ? View.VISIBLE : View.GONE);
        newGalleryExpIndicator.setText(Integer.toString(newExperienceCount));
    }

    /**
     * @param shouldLock whether the orientation should be locked.
     */
    @Override
    public void setOrientationLocked(final boolean shouldLock) {
        super.setOrientationLocked(shouldLock);
        // Also passed to the scanning fragment while that fragment still exists.
        if (this.scanningFragment != null) {
            this.scanningFragment.setOrientationLocked(shouldLock);
        }
    }

    private Boolean isOfflineProjectDirectoryInUse(File remove) {
        // Returns true when the directory is in use, false when it is not, and null when the
        // UI-thread check was interrupted or failed. The current URL is checked before and after
        // the history walk.
        if (isUrlWithinDirectory(remove, Objects.toString(currentURL, null))) {
            log.log(Log.DEBUG, "Current URL references %s", remove);
            return true;
        }

        Object webViewHistoryCopy;
        try {
            // One UI-thread call returns either the marker or a copy of the history, so both
            // checks see the same UI state.
            webViewHistoryCopy = TGXDispatch.callOnUiThread(this, () -> {
                boolean offlineDownloadFragmentReferencesDir =
                    this.experiencesPanelFragment.isOfflineDownloadsUiVisible()
                        && this.experiencesPanelFragment.offlineDownloadsUiReferencesProjectDir(remove);
                if (offlineDownloadFragmentReferencesDir) {
                    return OFFLINE_DOWNLOAD_FRAGMENT_USING_DIR;
                } else {
                    return this.getCordovaWebView().copyBackForwardList();
                }
            });
        } catch (InterruptedException e) {
            log.d("isOfflineProjectDirectoryInUse( " + remove + ") interrupted", e);
            // Restores the interrupt flag so the calling thread can still see it.
            Thread.currentThread().interrupt();
            return null; // unknown
        } catch (ExecutionException e) {
            log.d("isOfflineProjectDirectoryInUse( " + remove + ") failed", e);
            return null; // unknown
        }

        // Identity comparison with the private marker object tells it apart from a history copy.
        if (webViewHistoryCopy == OFFLINE_DOWNLOAD_FRAGMENT_USING_DIR) {
            log.log(Log.DEBUG, "Visible offline download fragment still references %s", remove);
            return true;
        }

        if (webViewHistoryCopy instanceof WebBackForwardList) {
            final WebBackForwardList webViewHistory = (WebBackForwardList) webViewHistoryCopy;
            // Walks backward from the current entry. Example: history launch, A, B with B current
            // checks B, then A, and stops at the launch URL.
            for (int idx = webViewHistory.getCurrentIndex(); idx >= 0; idx -= 1) {
                String urlString = webViewHistory.getItemAtIndex(idx).getUrl();
                if (Objects.equals(launchUrl, urlString)) {
                    // History before the launch URL is not checked.
                    break;
                }
                if (isUrlWithinDirectory(remove, urlString)) {
                    log.log(Log.DEBUG, "Web view history references %s", remove);
                    return true;
                }
            }
        }

        // The current URL may have changed while the history was obtained, so check it again
        if (isUrlWithinDirectory(remove, Objects.toString(currentURL, null))) {
            log.log(Log.DEBUG, "Current URL references %s", remove);
            return true;
        }
        return false; // doesn't reference
    }

    private static boolean isUrlWithinDirectory(File directory, String maybeFileURI) {
        // Only file: URIs can point into a directory; the URI's path is then compared with the
        // directory by TGXUtils.
        if (maybeFileURI == null
            || !maybeFileURI.startsWith("file:")) {
            return false;
        }
        final String uriPath = Uri.parse(maybeFileURI).getPath();
        if (uriPath == null) {
            return false;
        }
        return TGXUtils.canonicalDirIsCanonicalFileParent(directory.getPath(), uriPath);
    }

    @Override
    public void stopSxslProcedure(boolean isKioskMode) {
        // The metadata is cleared first, so the menu checks and downloads no longer treat the page
        // as a procedure.
        sxslJsonMetadata = null;
        scanningFragment.unloadSxsl(isKioskMode);
        AnalyticsService.sendStopViewingProcedureEvent();
        // In kiosk mode the screen stays as unloadSxsl left it; otherwise the saved first tab
        // decides between the panel and the scanning page.
        if (!isKioskMode) {
          // If the gallery is the first tab, then show it, otherwise, reload scanning experience
          if (!isScanFirstTabOnAppLaunch()) {
              showFragment(experiencesPanelFragment);
          } else {
            loadScanningExperience(true);
          }
        }
    }

    @Override
    protected CompletableFuture<Boolean> handleSsoLoginRequest(
        final String ssoLoginURL,
        final String desiredURLAfterLogin) {
        // AR is paused for the login. On the UI thread, the completion resumes it conditionally
        // and clears the pending future.
        pauseAR();
        final CompletableFuture<Boolean> ssoCompletableFuture = super.handleSsoLoginRequest(ssoLoginURL, desiredURLAfterLogin);
        pendingSsoCompletableFuture = ssoCompletableFuture;
        ssoCompletableFuture.whenCompleteAsync((isSSOSuccessful, throwable) -> {
            resumeARConditionally();
            pendingSsoCompletableFuture = null;
        }, (runnable -> TGXDispatch.runOnUiThreadIfNotDestroyed(this, runnable)));
        // Returns the future just stored, unless its completion callback has already cleared the
        // field.
        return pendingSsoCompletableFuture;
    }

    @Override
    public void onSupportActionModeFinished(final ActionMode mode) {
    }

    @Override
    public void onSupportActionModeStarted(final ActionMode mode) {
    }

    @Override
    public ActionMode onWindowStartingSupportActionMode(final ActionMode.Callback callback) {
        // Returning null leaves action modes to the default handling, since none are customised
        // here.
        return null;
    }

    /**
     * Installed on the scanning page by onPageFinished. onBarCode may run off the UI thread, so
     * command execution is posted with runOnUiThread.
     */
    private final class ScanningExperienceQrCodeHandler implements CameraFrameScanner.QrCodeListener {

        /**
         * The same code within 500 ms of lastQrCodeTime is ignored; a different code is accepted
         * at once.
         */
        private static final long REACQUISITION_DELAY_MS = 500L;

        /**
         * The last value seen by this handler instance; the time is kept on the activity, so
         * reEnableScanning can reset it.
         */
        private String lastQrCodeValue;

        /**
         * Setting lastQrCodeTime to 0 makes the first repeat of a code pass the 500 ms check.
         */
        ScanningExperienceQrCodeHandler() {
            // force next QR to be accepted.
            MainActivity.this.lastQrCodeTime = 0L;
        }

        @Override
        public void onBarCode(final String qrCodeValue) {
            if (qrCodeValue == null) {
                return;
            }
            scanningFragment.disableAndUpdateScanHint();

            final long now = System.currentTimeMillis();
            // The time is updated on every callback, even a rejected one. Example: the same code
            // at 0, 300 and 600 ms is rejected at 300 (300 < 500) and again at 600, because the
            // gap since 300 is only 300.
            final long lastQrCodeTime = MainActivity.this.lastQrCodeTime;
            MainActivity.this.lastQrCodeTime = now;

            if (qrCodeValue.equals(lastQrCodeValue)) {
                if ((now - lastQrCodeTime) < REACQUISITION_DELAY_MS) {
                    return;
                }
            } else {
                // A new value is remembered and accepted at once, whatever the timing.
                lastQrCodeValue = qrCodeValue;
            }
            AnalyticsService.addAttributeToEvents(AnalyticsConstants.START_VIEWING_EVENTS, "/custom/navigateOrigin", "qrCode");
            final AppLinkCommandAndDataImpl deepLinkCommand = parseDeepLinkUri(Uri.parse(qrCodeValue), true);
            // preExecute runs on this thread, so tracking is already ignored before the UI thread
            // picks up the command.
            final Object deepLinkCommandPreExecuteResult = deepLinkCommand != null ? deepLinkCommand.preExecute() : null;
            // Only codes that do not parse are tried as generic codes; a parsed command with
            // invalid data still shows the invalid-code toast.
            if (deepLinkCommand == null && checkForGenericQRCode(qrCodeValue)) {
                return;
            }
            MainActivity.this.runOnUiThread(() -> {
                if (!MainActivity.this.isDestroyed()) {
                    // A valid command runs and manages its own cleanup; invalid data shows a toast
                    // and then falls through to the cleanup below.
                    if (deepLinkCommand != null && deepLinkCommand.hasValidData()) {
                        deepLinkCommand.execute(deepLinkCommandPreExecuteResult);
                        return;
                    } else {
                        log.log(Log.DEBUG, "Invalid QR code: %s", qrCodeValue);
                        Toast.makeText(MainActivity.this, getString(R.string.invalid_qr_code),
                            Toast.LENGTH_SHORT).show();
                    }
                }
                // Also reached after destruction, so tracking is still re-enabled for commands
                // that disabled it.
                if (deepLinkCommand != null) {
                    deepLinkCommand.cleanupAfterPreExecute(deepLinkCommandPreExecuteResult);
                }
            });
        }

        // Resolves a generic code to a ThingMark id and queries IRS for it.
        private boolean checkForGenericQRCode(String qrCode) {
            // CodeGenerator turns the scanned text into a target ID. A non-null ID is queried like
            // a tracked target, and the code counts as handled.
            CodeGenerator cGen = new CodeGenerator();
            final String legTargetID = cGen.execute(qrCode, MainActivity.this.getApplicationContext());
            if (legTargetID != null) {
                irsHelper.setCurrentThingMark(legTargetID);
                irsHelper.queryIRSIfPossible();
                return true;
            }
            return false;
        }
    }
}
