/*
 * Runs the scanning screen: it places the activity's Cordova web view over a GL camera view and
 * adds a custom title bar, a progress bar, a frame-rate indicator, spatial hints,
 * related-experience dialogs and an SxSL procedure player child fragment. onCreateView wires the
 * views and then puts the screen into scanning mode. After that the activity switches modes
 * through onExperienceLoading, onScanningExperienceLoading, onWebTitleChanged, playSxsl and
 * unloadSxsl. The GL view and the player's listeners can be supplied before or after the view
 * exists; they are kept in fields and attached whichever comes last. Most other public methods use
 * views assigned in onCreateView, so they assume it has already run.
 */
package com.lorlevik.thingbrowser.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.lorlevik.thingbrowser.ExperienceMetadataProvider;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.database.BookmarksHelper;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItemBuilder;
import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingbrowser.utils.AnalyticsConstants;
import com.lorlevik.thingbrowser.utils.MiscUtils;
import com.lorlevik.thingbrowser.utils.TooltipHelper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.sxsl.SxslJsonMetadata;
import com.lorlevik.thingx.cordova.plugin.sxsl.SxslProcedureFragment;
import com.lorlevik.thingx.cordova.plugin.utils.FramesPerSecondMonitor;

import java.net.URL;
import java.util.List;
import java.util.Objects;

import java9.util.concurrent.CompletableFuture;
import java9.util.function.Consumer;
import java9.util.function.Function;

/**
 * Most fields below are view references assigned in onCreateView; the others track the mode the
 * screen is in so that hide/show and resume can restore it.
 */
public class ScanningFragment extends Fragment {
    private static final TGXLogger log = new TGXLogger(ScanningFragment.class);
    private MainActivity activity;
    /**
     * One listener instance is kept so that the same object is registered in onExperienceLoading
     * and replaced by null in adjustComponentsForScanningExperience.
     */
    private final FramesPerSecondMonitor.DoubleListener rollingAverageListener = this::onRollingAverageFramesPerSecond;
    /**
     * Starts as UNDEFINED, so the first frame-rate reading that maps to any other state counts as
     * a change and calls apply.
     */
    private PerformanceState performanceState = PerformanceState.UNDEFINED;
    private ProgressBar progressBar;
    private ActionBar actionBar;
    private View bottomBar;
    private View customActionBar;
    private TextView customActionBarTitle;
    /**
     * Kept apart from the TextView's text because updateTitleLayout centres the title using this
     * field.
     */
    private String currentTitle;
    private View progBarRelView;
    private WebView webView;
    private LinearLayout webViewLayout;
    private ImageSwitcher performanceIndicator;
    private TextView performanceDetailText;
    private ImageView spatialHintImage;
    private TextView spatialHintText;
    /**
     * Rounded rolling average, written on the UI thread and read by
     * PerformanceState.updateDetailText to fill in the detail message.
     */
    private int rollingAvgFramesPerSecondInt;
    /**
     * Non-null only while a dialog shown by showRelatedExperienceDialog is open; the dialog's
     * dismiss listener and dismissRelatedExperienceDialog set it back to null.
     */
    private RelatedExperiencesDialogWrapper relatedExperiencesDialog;
    private PopupWindow spatialRelocalizingPopupWindow;
    /**
     * -1 equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so onResume passes "no preference"
     * until setOrientationLocked(true) stores a fixed orientation.
     */
    private int orientationToRequest = -1;
    private boolean orientationLocked;
    /**
     * Supplied through setUpScanningView, which may run before or after onCreateView; each path
     * adds it to the GL layout only if that layout is still empty.
     */
    private View glView;
    /**
     * Set only when the help voice commands were actually added (RealWear), so
     * onConfigurationChanged knows whether to add them again.
     */
    private boolean helpCommandsAdded;
    private SxslProcedureFragment sxslProcedureFragment;
    /**
     * Kept so onCreateView can pass it to the player fragment when setMenuItemClickListener ran
     * before the fragment was found.
     */
    private Consumer<Integer> menuItemClickListener;
    /**
     * Kept for the same reason as menuItemClickListener: it is forwarded to the player fragment
     * once that fragment exists.
     */
    private Function<String,Boolean> executeFunction;

    /**
     * Maps a point given relative to the web view into GL view coordinates by going through screen
     * coordinates. Example: web view on screen at (0,100), GL view at (0,50), pick (10,20) becomes
     * (10,120) on screen and then (10,70) in the GL view.
     */
    public Point convertWebViewPickToGLView(final int pickX, final int pickY) {
        final Point pick = new Point(pickX, pickY);

        // Get the coordinates of the WebView on the screen, then offset the pick point accordingly.
        final int location[] = new int[2];
        webView.getLocationOnScreen(location);
        pick.offset(location[0], location[1]);

        // Get the coordinates of the GLView and subtract those from the pick point.
        final int glLocation[] = new int[2];
        glView.getLocationOnScreen(glLocation);
        // Negated so that offset subtracts the GL view's screen position.
        final int glOffsetX = glLocation[0] * -1;
        final int glOffsetY = glLocation[1] * -1;
        pick.offset(glOffsetX, glOffsetY);

        return pick;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        activity = (MainActivity) getActivity();

        scanningView = inflater.inflate(R.layout.scanning_layout, container, false);

        // On RealWear the root view gets this fixed content description; later methods switch it
        // between this value and an empty string as experiences load and unload.
        if(TGXUtils.isOnRealWearDevice())
        {
            scanningView.setContentDescription("hf_scroll_none");
        }

        actionBar = activity.getActivityActionBar();
        //hide the top status bar and navigation menu
        actionBar.hide();

        customActionBar = scanningView.findViewById(R.id.custom_action_bar);
        // The title is re-centred only when the bar's width changes; changes in height alone leave
        // it as it is.
        customActionBar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft)) {
                updateTitleLayout();
            }
        });

        progBarRelView = scanningView.findViewById(R.id.progress_bar_rel_layout);
        progressBar = scanningView.findViewById(R.id.progressBar);

        bottomBar = activity.findViewById(R.id.bottom_bar);

        customActionBarTitle = scanningView.findViewById(R.id.custom_action_bar_title);
        // Don't add long click listeners on RealWear devices.
        if (! TGXUtils.isOnRealWearDevice()) {
            customActionBarTitle.setOnLongClickListener(TooltipHelper::showFullTextAsTooltip);
            customActionBarTitle.setOnTouchListener(TooltipHelper::dismissTooltipOnTouchUp);
        }
        // Get the title text ahead of time.
        currentTitle = customActionBarTitle.getText().toString();

        performanceIndicator = scanningView.findViewById(R.id.performance_indicator);
        // The factory builds the views the ImageSwitcher alternates between, and the two 500 ms
        // fades below cross-fade them each time apply sets a new image.
        performanceIndicator.setFactory(() -> {
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        });
        Animation in = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        in.setDuration(500);
        Animation out = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
        out.setDuration(500);
        performanceIndicator.setInAnimation(in);
        performanceIndicator.setOutAnimation(out);
        // Toggles the detail text and refreshes it before showing it, so it shows the latest frame
        // rate. The lambda reads performanceDetailText only at click time, after the assignment
        // below has run.
        performanceIndicator.setOnClickListener((view) -> {
            if (performanceDetailText.getVisibility() != View.VISIBLE) {
                performanceState.updateDetailText(this);
                performanceDetailText.setVisibility(View.VISIBLE);
            } else {
                performanceDetailText.setVisibility(View.GONE);
            }
        });

        performanceDetailText = scanningView.findViewById(R.id.performance_detail_text);
        // Set up the performance detail text to disappear when clicked.
        performanceDetailText.setOnClickListener(view -> performanceDetailText.setVisibility(View.GONE));

        // On Dalvefen devices the microphone icon follows the activity's voice recognition state,
        // both through the change listener and through the state read once here.
        if (TGXUtils.isOnDalvefenDevice()) {
            ImageView microphoneStatusIcon = scanningView.findViewById(R.id.microphone_status_icon);
            activity.setVoiceRecognitionStateChangeListener(
                    isNowListening -> microphoneStatusIcon.setImageResource(getMicrophoneImageResource(isNowListening)));
            microphoneStatusIcon.setImageResource(getMicrophoneImageResource(activity.isVoiceRecognitionListening()));
            microphoneStatusIcon.setVisibility(View.VISIBLE);
        }

        spatialHintImage = scanningView.findViewById(R.id.spatial_hint_image);
        spatialHintText = scanningView.findViewById(R.id.spatial_hint_text);

        // Both buttons send their clicks to the activity, which acts as their OnClickListener.
        View[] clickables = {
                scanningView.findViewById(R.id.custom_action_bar_overflow_menu),
                scanningView.findViewById(R.id.custom_action_bar_back_arrow)
        };

        for (View clickable : clickables)
        {
            clickable.setOnClickListener(activity);
        }

        customActionBarPreTitleView = scanningView.findViewById(R.id.custom_action_bar_pre_title);
        customActionBarPostTitleView = scanningView.findViewById(R.id.custom_action_bar_post_title);

        setHasOptionsMenu(true);

        // The web view belongs to the activity and is moved into this layout; addView needs the
        // web view to have no other parent at this point.
        webView = activity.getCordovaWebView();

        progressBar.setScaleY(10f);

        // Add the web view to the view hierarchy.
        webViewLayout = scanningView.findViewById(R.id.main_activity_web_view_layout);
        webViewLayout.addView(webView);

        // Setup the gl view
        LinearLayout glLayout = scanningView.findViewById(R.id.main_activity_gl_layout);
        // The GL view is added here only if setUpScanningView already supplied it and nothing is
        // in the layout yet; otherwise setUpScanningView adds it later.
        if(null != glView && null == glLayout.getChildAt(0))
        {
            glLayout.addView(glView);
        }

        // Make sure that the web view is drawn on top of the gl view.
        webViewLayout.bringToFront();

        // Scan hint should be on top of the web and gl views.
        final View scanHintFragmentView = scanningView.findViewById(R.id.scan_hint_fragment);
        // When the scan hint is disabled in settings its view is removed from layout instead of
        // being raised.
        if (TGXSettingsProvider.getProvider().isScanHintEnabled())
        {
            scanHintFragmentView.bringToFront();
        }
        else
        {
            scanHintFragmentView.setVisibility(View.GONE);
        }

        // Performance detail text should be on top of the web and gl views.
        performanceDetailText.bringToFront();

        // SxSL Player fragment stuff
        sxslProcedureFragment = (SxslProcedureFragment) FragmentUtils.findChildFragmentById(this, R.id.sxsl_procedure_playback_fragment);
        // The player hides the camera by calling showGlView with a boolean.
        sxslProcedureFragment.setHideCameraGLViewCallback(this::showGlView);
        sxslProcedureFragment.setHideBottomAndTopBarCallback(() -> {
            bottomBar.setVisibility(View.GONE);
            actionBar.hide();
        });

        // Starting hidden also makes the custom bar and web layout visible and shows the GL view;
        // adjustComponentsForScanningExperience runs later and hides the custom bar again, so
        // these two calls must stay in this order.
        setSxslPlayerFragmentVisible(false);
        final View sxslFragmentView = scanningView.findViewById(R.id.sxsl_procedure_playback_fragment);

        // Raises the player over the web and GL views; the title bar and progress bar are raised
        // after this so they stay above it.
        sxslFragmentView.bringToFront();

        // Applies listeners that were set before this view existed.
        if(null != menuItemClickListener)
        {
            sxslProcedureFragment.setMenuItemClickListener(menuItemClickListener);
        }
        if(null != executeFunction)
        {
            sxslProcedureFragment.setExecuteFunction(executeFunction);
        }

        // Push the title bar and progress bar to the top.
        customActionBar.bringToFront();
        progBarRelView.bringToFront();

        // Every new view starts in scanning mode: the title bar is hidden, frame-rate monitoring
        // is off and the bottom bar is shown.
        adjustComponentsForScanningExperience();

        hideShowRealWearHelpBubbles();

        return scanningView;
    }

    /**
     * Does anything only on RealWear devices: it mirrors the help-bubble setting both into the web
     * layout's content description and into the page as window.enableBubbles, where String.format
     * writes the boolean as true or false.
     */
    private void hideShowRealWearHelpBubbles() {
        if(TGXUtils.isOnRealWearDevice())
        {
            String contDescription = "hf_no_number";
            if(TGXSettingsProvider.getProvider().isExperienceHelpBubbleEnabled())
            {
                contDescription = "hf_yes_number";
            }

            webViewLayout.setContentDescription(contDescription);

            final String js = String.format("window.enableBubbles = %s;", TGXSettingsProvider.getProvider().isExperienceHelpBubbleEnabled());
            activity.getCordovaWebView().evaluateJavascript(js, null);
        }
    }


    /**
     * INVISIBLE keeps the web view's space in the layout, unlike GONE.
     */
    public void hideWebView() {
        webView.setVisibility(View.INVISIBLE);
    }
    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
        // bringToFront reorders the web view within its own parent, webViewLayout.
        webView.bringToFront();
    }

    /**
     * Called by FramesPerSecondMonitor and posted to the UI thread because it changes views.
     * Examples with the thresholds 28 and 20: 27.6 rounds to 28 and gives GOOD, 23 gives POOR,
     * 19.4 rounds to 19 and gives UNACCEPTABLE, and a negative average gives UNDEFINED.
     */
    private void onRollingAverageFramesPerSecond(final double rollingAverageFramesPerSecond) {
        activity.runOnUiThread(() -> {
            final PerformanceState lastState = performanceState;
            rollingAvgFramesPerSecondInt = (int) Math.round(rollingAverageFramesPerSecond);
            if (rollingAvgFramesPerSecondInt >= GOOD_PERFORMANCE_LOWER_THRESHOLD) {
                performanceState = PerformanceState.GOOD;
            } else if (rollingAvgFramesPerSecondInt >= POOR_PERFORMANCE_LOWER_THRESHOLD) {
                performanceState = PerformanceState.POOR;
            } else if (rollingAvgFramesPerSecondInt >= 0) {
                performanceState = PerformanceState.UNACCEPTABLE;
            } else {
                performanceState = PerformanceState.UNDEFINED;
            }
            // apply runs only when the state changes, so the indicator image and title layout are
            // updated only on a change.
            if (performanceState != lastState) {
                performanceState.apply(this);
            }

            // Keep the FPS above the performance indicator live updated if the performance detail
            // pop up is being displayed.
            final PerformanceState state = performanceState;
            // Even with no change of state, an open detail pop-up gets its text updated with the
            // new number.
            if (performanceDetailText.getVisibility() == View.VISIBLE) {
                state.updateDetailText(this);
            }
        });
    }

    /**
     * Each state supplies a drawable, a plural message and a background colour. UNDEFINED returns
     * -1 for all three but overrides apply and updateDetailText, so those -1 ids are never passed
     * to the resource lookups below.
     */
    private enum PerformanceState {
        GOOD {
            @Override
            protected int getImageResourceId() {
                return R.drawable.good_performance;
            }

            @Override
            protected int getPerformanceDetailMessageId() {
                return R.plurals.good_performance_message;
            }

            @Override
            protected int getPerformanceDetailBackgroundColorRes() {
                return R.color.good_performance_background;
            }
        },
        POOR {
            @Override
            protected int getImageResourceId() {
                return R.drawable.poor_performance;
            }

            @Override
            protected int getPerformanceDetailMessageId() {
                return R.plurals.poor_performance_message;
            }

            @Override
            protected int getPerformanceDetailBackgroundColorRes() {
                return R.color.poor_performance_background;
            }
        },
        UNACCEPTABLE {
            @Override
            protected int getImageResourceId() {
                return R.drawable.unacceptable_performance;
            }

            @Override
            protected int getPerformanceDetailMessageId() {
                return R.plurals.unacceptable_performance_message;
            }

            @Override
            protected int getPerformanceDetailBackgroundColorRes() {
                return R.color.unacceptable_performance_background;
            }
        },
        UNDEFINED {
            @Override
            protected int getImageResourceId() {
                return -1;
            }

            @Override
            protected int getPerformanceDetailMessageId() {
                return -1;
            }

            @Override
            protected int getPerformanceDetailBackgroundColorRes() {
                return -1;
            }

            // Instead of loading resources, this hides both the indicator and its detail text,
            // then re-centres the title.
            @Override
            void apply(final ScanningFragment scanningFragment) {
                scanningFragment.performanceDetailText.setVisibility(View.GONE);
                scanningFragment.performanceIndicator.setVisibility(View.GONE);
                scanningFragment.updateTitleLayout();
            }

            @Override
            void updateDetailText(final ScanningFragment scanningFragment) {
                // Empties the text, because there is no message resource for this state.
                scanningFragment.performanceDetailText.setText("");
            }
        };

        /**
         * Shows the state's image, makes the indicator visible, re-centres the title and recolours
         * the detail background to match the state.
         */
        void apply(final ScanningFragment scanningFragment) {
            scanningFragment.performanceIndicator.setImageResource(getImageResourceId());
            scanningFragment.performanceIndicator.setVisibility(View.VISIBLE);
            scanningFragment.updateTitleLayout();
            scanningFragment.performanceDetailText.setBackgroundColor(ContextCompat.getColor(scanningFragment.activity, getPerformanceDetailBackgroundColorRes()));
        }

        /**
         * The rounded frame rate chooses the plural form and is also the format argument; for
         * example 1 picks the singular text with "1" inserted.
         */
        void updateDetailText(final ScanningFragment scanningFragment) {
            final int rollingAvgFramesPerSecondInt = scanningFragment.rollingAvgFramesPerSecondInt;
            scanningFragment.performanceDetailText.setText(TGXUtils.getQuantityString(
                    scanningFragment.getActivity(), getPerformanceDetailMessageId(),
                    rollingAvgFramesPerSecondInt, rollingAvgFramesPerSecondInt));
        }

        /**
         * Returns a drawable resource id.
         *
         * @return either a drawable resource id or -1.
         */
        protected abstract int getImageResourceId();

        /**
         * Returns the performance detail message id.
         *
         * @return either a message id or -1.
         */
        protected abstract int getPerformanceDetailMessageId();

        /**
         * Returns the performance detail background color resource id.
         *
         * @return either a color resource id or -1.
         */
        protected abstract int getPerformanceDetailBackgroundColorRes();
    }

    /**
     * Rounded averages of 28 and above are GOOD, 20 to 27 are POOR, and 0 to 19 are UNACCEPTABLE.
     */
    private static final int GOOD_PERFORMANCE_LOWER_THRESHOLD = 28;
    private static final int POOR_PERFORMANCE_LOWER_THRESHOLD = 20;
    private View scanningView;
    private View customActionBarPreTitleView;
    private View customActionBarPostTitleView;

    /**
     * Shows the player before loading and returns the player's load future unchanged, so callers
     * learn when loading finishes or fails.
     */
    public CompletableFuture<?> playSxsl(final URL sxslUrl, final boolean handleResult) {
        setSxslPlayerFragmentVisible(true);
        return sxslProcedureFragment.load(sxslUrl, handleResult);
    }

    /**
     * The player is hidden first. The activity goes back a page only when the caller asked for the
     * result to be handled and unload reported that it stopped.
     */
    public void unloadSxsl(final boolean handleResult) {
        setSxslPlayerFragmentVisible(false);
        final boolean successfulStop = sxslProcedureFragment.unload();
        if (handleResult && successfulStop) {
            activity.goBackToPreviousPage();
        }
    }

    /**
     * Switches between the player and the normal screen. Showing the player hides the title bar,
     * the web layout and the GL view; hiding it restores them. The child fragment show or hide is
     * committed, not executed at once.
     */
    public void setSxslPlayerFragmentVisible(final boolean visible) {
        customActionBar.setVisibility(visible ? View.GONE : View.VISIBLE);
        webViewLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (visible) {
            showGlView(false);

            getChildFragmentManager()
                    .beginTransaction()
                    .show(sxslProcedureFragment)
                    .commit();

            if(TGXUtils.isOnRealWearDevice())
            {
                // Clears the root content description while the player is showing on RealWear.
                scanningView.setContentDescription("");
            }
        } else {
            showGlView(true);

            getChildFragmentManager()
                    .beginTransaction()
                    .hide(sxslProcedureFragment)
                    .commit();
        }
    }

    /**
     * Centres currentTitle in the custom bar between the pre- and post-title views, so
     * currentTitle must be updated before this is called.
     */
    private void updateTitleLayout() {
        TGXUtils.centerTextInView(customActionBar, customActionBarTitle, customActionBarPreTitleView, customActionBarPostTitleView, currentTitle, R.id.custom_action_bar_pre_title, R.id.custom_action_bar_post_title);
    }

    // Locks the requested orientation to the current one, or releases the lock.
    public void setOrientationLocked(boolean locked)
    {
        // The orientation in effect at lock time is captured once; onResume and onHiddenChanged
        // apply it again later. Unlocking only resets the stored value to -1.
        orientationLocked = locked;

        if(orientationLocked)
        {
            orientationToRequest = getOrientationToRequest();
        }
        else
        {
            orientationToRequest = -1;
        }
    }

    /**
     * True only while a dialog opened by this fragment for the same identity id is still shown.
     */
    public boolean isExperienceListVisibleForThingMark(String identityId) {
        return (null != relatedExperiencesDialog) && relatedExperiencesDialog.identityId.equals(identityId);
    }

    /**
     * Any open dialog is dismissed first, so at most one is tracked. The dialog title includes the
     * experience count, and a tap on a row loads the URL of the experience at that index in the
     * list.
     */
    public void showExperiencesList(String identityId, final List<ExperienceItem> experiences) {
        dismissRelatedExperienceDialog();
        AlertDialog.Builder builder =
                createExperienceListDialog(
                        identityId,
                        TGXUtils.isOnHeadMountedTabletDevice() ?
                            R.style.AppTheme_RelatedExperiencesDialog_HMT :
                            R.style.AppTheme_RelatedExperiencesDialog,
                        R.string.dialog_negative_button, TGXUtils.getString(getActivity(), R.string.related_experiences_title, experiences.size()));

        ArrayAdapter<String> experienceTitles = new ArrayAdapter<>(activity, R.layout.related_experience_dialog_item);
        for (ExperienceItem experience : experiences) {
            experienceTitles.add(experience.getTitle());
        }
        builder.setAdapter(experienceTitles, (dialog, which) -> activity.loadUrl(experiences.get(which).getUrl()));
        showRelatedExperienceDialog(identityId, builder);

        // relatedExperiencesDialog stays null when showRelatedExperienceDialog returned early
        // because the fragment was not visible, so the padding is only changed on a dialog that is
        // showing.
        if (TGXUtils.isOnRealWearDevice() && relatedExperiencesDialog != null) {
            // Give the cancel button extra end padding on RealWear devices.
            Button cancelButton = relatedExperiencesDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // The "cancel" button is the positive button that createExperienceListDialog sets; its
            // end padding grows by a dimension resource.
            cancelButton.setPaddingRelative(
                    cancelButton.getPaddingStart(),
                    cancelButton.getPaddingTop(),
                    cancelButton.getPaddingEnd() + activity.getResources().getDimensionPixelSize(R.dimen.related_experience_cancel_end_padding),
                    cancelButton.getPaddingBottom()
            );
        }
    }

    public void showExperienceListError(String identityId, String errorTitle, String errorMessage) {
        dismissRelatedExperienceDialog();
        // Same dialog structure as the list, but with the default dialog theme and a message in
        // place of list rows.
        AlertDialog.Builder builder = createExperienceListDialog(identityId, R.style.AppTheme_Dialog, R.string.dialog_dismiss_button, errorTitle);

        builder.setMessage(errorMessage);
        showRelatedExperienceDialog(identityId, builder);
    }

    /**
     * The builder shared by the list and error dialogs. On dismiss it clears the tracked dialog
     * only if the tracked one has the same identity id, so a dismiss that arrives late does not
     * clear a dialog opened for a different id. A cancel, unlike the button, also starts a new IRS
     * query for the current ThingMark.
     */
    private AlertDialog.Builder createExperienceListDialog(String identityId, int theme, final int cancelText, String errorTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
        builder.setTitle(errorTitle);
        builder.setOnDismissListener(dlg -> {
            if (relatedExperiencesDialog != null && Objects.equals(identityId, relatedExperiencesDialog.identityId)) {
                relatedExperiencesDialog = null;
            }
            activity.updateVoiceCommandsOnDialogDismiss(dlg);
        });
        builder.setOnCancelListener(dialog -> activity.queryIRSForCurrentThingMark());

        builder.setPositiveButton(cancelText, (dialog, which) -> dialog.dismiss());
        return builder;
    }

    /**
     * When the fragment is not visible the builder is discarded, and nothing is tracked.
     */
    private void showRelatedExperienceDialog(String identityId, AlertDialog.Builder builder) {
        if (!isVisible()) {
            return;
        }

        AlertDialog dialog = builder.create();
        // Voice commands are switched on show, and updateVoiceCommandsOnDialogDismiss in the
        // dismiss listener switches them back.
        dialog.setOnShowListener(dlg -> activity.updateVoiceCommandsOnDialogShow(dialog));
        dialog.show();
        relatedExperiencesDialog = new RelatedExperiencesDialogWrapper(identityId, dialog, activity);
    }

    public void dismissRelatedExperienceDialog() {
        if (relatedExperiencesDialog != null) {
            // Dismisses through TGXUtils with the activity stored in the wrapper, then stops
            // tracking the dialog.
            TGXUtils.dismissAlertDialog(relatedExperiencesDialog.activity, relatedExperiencesDialog.dialog);
            relatedExperiencesDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Orientation, voice commands and the hidden action bar are applied only when this
        // fragment is the one on screen; orientationToRequest is -1 unless locked.
        if(isVisible())
        {
            activity.setRequestedOrientation(orientationToRequest);
            activity.setCustomVoiceCommandsEnabled(true);
            actionBar.hide();
        }
        // When requestPermissionsIfNecessary returns true, deep-link handling waits for
        // onRequestPermissionsResult, which runs it only if the permission check passes.
        if (!MiscUtils.requestPermissionsIfNecessary(this)) {
            handleDeepLinkAction();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (MiscUtils.hasPermissions(requestCode, grantResults, activity)) {
            handleDeepLinkAction();
        }
    }

    @Override
    public void onPause() {
        // Turned off before the superclass pause, matching the enable in onResume.
        activity.setCustomVoiceCommandsEnabled(false);
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // activity is set only in onCreateView, so a hide or show before the view was created is
        // only logged.
        if(null == activity)
        {
            log.d("onHiddenChanged called with null activity");
            return;
        }

        // The spatial popup and any related-experience dialog are closed on both hide and show.
        removeSpatialRelocalizingPopupWindow();
        dismissRelatedExperienceDialog();
        // Hiding stops downloads, the IRS query and AR, gives back the system action and bottom
        // bars, removes voice help, releases an orientation lock and hides the GL view.
        if(hidden)
        {
            // Stop any experience download still in progress.
            activity.interruptWebViewDownloadInProgress();
            activity.cancelOngoingIRSQuery();
            activity.pauseAR();
            actionBar.show();
            bottomBar.setVisibility(View.VISIBLE);
            clearVoiceCommandsFromHelp();
            activity.setCustomVoiceCommandsEnabled(false);
            if(orientationLocked)
            {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            showGlView(false);
        }
        else
        {
            // Showing again reapplies a locked orientation and resumes AR. A visible title bar
            // means an experience is loaded, so its voice commands come back; otherwise the screen
            // is in scanning mode, dataset files are deleted and the bottom bar returns.
            if(orientationLocked)
            {
                activity.setRequestedOrientation(orientationToRequest);
            }
            activity.resumeARConditionally();
            actionBar.hide();
            if(customActionBar.getVisibility() == View.VISIBLE)
            {
                refreshVoiceCommands();
                bottomBar.setVisibility(View.GONE);
            }
            else
            {
                TGXUtils.deleteDataSetFiles(activity);
                bottomBar.setVisibility(View.VISIBLE);
            }
            activity.setCustomVoiceCommandsEnabled(true);
            showGlView(true);
        }

        // Forwarded only while the player is showing, so a hidden player does not get the event.
        if(sxslProcedureFragment.isVisible())
        {
            sxslProcedureFragment.onHiddenChanged(hidden);
        }

        activity.updateSystemUiMode();
    }

    public boolean isSxslProcedureFragmentVisible()
    {
        return sxslProcedureFragment.isVisible();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-add the help voice commands if they were shown before the change.
        if(helpCommandsAdded)
        {
            // Help commands are re-added after a configuration change only when they were present
            // before it.
            refreshVoiceCommands();
        }
    }

    /**
     * Only on RealWear: existing entries for this class are cleared first, so repeated calls do
     * not add duplicate commands.
     */
    private void addVoiceCommandsToHelp() {
        if(TGXUtils.isOnRealWearDevice())
        {
            activity.clearVoiceCommandsFromHelp(getClass());
            activity.addVoiceCommandsToHelp(getClass(), TGXUtils.getString(activity, R.string.return_button), TGXUtils.getString(activity, R.string.more_options));
            helpCommandsAdded = true;
        }
    }

    private void clearVoiceCommandsFromHelp() {
        // Runs on every device, unlike addVoiceCommandsToHelp, and always resets the flag.
        activity.clearVoiceCommandsFromHelp(getClass());
        helpCommandsAdded = false;
    }

    private void refreshVoiceCommands() {
        addVoiceCommandsToHelp();
        hideShowRealWearHelpBubbles();
    }

    /**
     * Parses the launch intent's data URI; a link with invalid data shows a toast and is then
     * treated as no link. Unless the link's command always loads an experience, a saved URL extra
     * is loaded, or the scanning experience if nothing is loaded yet.
     */
    private void handleDeepLinkAction() {
        final Intent launchIntent = activity.getIntent();
        final Uri uri = launchIntent.getData();
        MainActivity.AppLinkCommandAndDataImpl parsedAppLink = activity.parseDeepLinkUri(uri);
        if (parsedAppLink != null && !parsedAppLink.hasValidData()) {
            Toast.makeText(activity, getString(com.lorlevik.thingbrowser.R.string.invalid_link), Toast.LENGTH_SHORT).show();
            parsedAppLink = null;
        }
        if ((parsedAppLink == null) || (! parsedAppLink.command.alwaysLoadsExperience())) {
            if (launchIntent.hasExtra("saved_url_key")) {
                final String savedUrlFromIntent = launchIntent.getStringExtra("saved_url_key");
                activity.loadUrl(savedUrlFromIntent);
            } else if (activity.getCurrentURL() == null) {
                activity.loadScanningExperience(false);
            }
        }
        // Replace the intent so it is not processed again.
        activity.setIntent(new Intent());
        if (parsedAppLink != null) {
            // Deep-link launches are tagged in analytics before the command runs.
            AnalyticsService.addAttributeToEvents(AnalyticsConstants.START_VIEWING_EVENTS, "/custom/navigateOrigin", "deepLink");
            parsedAppLink.execute();
        }
    }

    /**
     * Turns the configuration orientation and display rotation into a fixed orientation. Examples:
     * portrait at ROTATION_180 gives reverse portrait, portrait at ROTATION_0 gives portrait,
     * landscape at ROTATION_90 gives landscape, and landscape at ROTATION_270 gives reverse
     * landscape.
     */
    private int getOrientationToRequest() {
        int orientation;
        int currentOrientation = activity.getResources().getConfiguration().orientation;
        int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (currentOrientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                if(displayRotation >= Surface.ROTATION_180)
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                else
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                break;
            }

            case Configuration.ORIENTATION_LANDSCAPE: {
                if(displayRotation < Surface.ROTATION_180)
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                else
                {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            }

            default: {
                // -1 is unspecified, so locking in an unknown orientation does not fix any
                // orientation.
                orientation = -1;
                log.e("getOrientationToRequest: Unknown orientation: " + currentOrientation);
                break;
            }
        }

        return orientation;
    }

    /**
     * Stores the GL view for onCreateView and showGlView, and when the view already exists adds it
     * at once unless the GL layout already has a child.
     */
    public void setUpScanningView(View glView) {
        this.glView = glView;
        if(null != getView())
        {
            LinearLayout glLayout = (LinearLayout) getView().findViewById(R.id.main_activity_gl_layout);
            if(null == glLayout.getChildAt(0))
            {
                glLayout.addView(glView);
            }
        }
    }

    /**
     * Switches to experience mode: starts frame-rate updates, shows the title bar and progress
     * area, hides the bottom bar and refreshes voice help.
     */
    public void onExperienceLoading() {
        //Set the listener for performance changes
        FramesPerSecondMonitor.setRollingAverageListener(rollingAverageListener);

        customActionBar.setVisibility(View.VISIBLE);

        refreshVoiceCommands();

        if(TGXUtils.isOnRealWearDevice())
        {
            // Clears the root content description, which scanning mode sets.
            scanningView.setContentDescription("");
        }

        //Don't get title here because the website may not have updated it yet.
        //onWebTitleChanged() will update the title.
        updateTitleLayout();
        progBarRelView.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
    }

    public void onPageFinished() {
        hideShowRealWearHelpBubbles();
    }

    // Hides any components that are not important for scanning experiences.
    private void adjustComponentsForScanningExperience() {
        // Reverses onExperienceLoading; it is also called from onCreateView, so every new view
        // starts this way.
        customActionBar.setVisibility(View.GONE);

        clearVoiceCommandsFromHelp();

        if(TGXUtils.isOnRealWearDevice())
        {
            scanningView.setContentDescription("hf_scroll_none");
        }

        //disable performance monitoring
        FramesPerSecondMonitor.setRollingAverageListener(null);
        performanceDetailText.setVisibility(View.GONE);

        // Hides the progress area, reversing the show in onExperienceLoading.
        progBarRelView.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Public entry into scanning mode; the real work is in adjustComponentsForScanningExperience.
     */
    public void onScanningExperienceLoading() {
        adjustComponentsForScanningExperience();
    }

    /**
     * Returns true only if this call changed the visibility, so callers can tell whether the bar
     * was already visible.
     */
    public boolean showProgressBar() {
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    /**
     * Returns true only if the bar was visible and this call hid it.
     */
    public boolean hideProgressBar() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public void onWebTitleChanged(String newTitle) {
        // Stored before the layout update because updateTitleLayout centres this field, not the
        // TextView text.
        currentTitle = newTitle;
        updateTitleLayout();
        customActionBarTitle.setText(newTitle);
    }

    public void updateScanHint(boolean show) {
        // Hides the hint whenever the setting is off, even if show is true.
        if(TGXSettingsProvider.getProvider().isScanHintEnabled() && show)
        {
            getChildFragmentManager().
                    beginTransaction().
                    show(getScanHintFragment()).
                    commit();
        }
        else
        {
            getChildFragmentManager().
                    beginTransaction().
                    hide(getScanHintFragment()).
                    commit();
        }
    }

    /**
     * Disables the scan hint permanently in the settings and hides the hint fragment.
     */
    public void disableAndUpdateScanHint() {
        // Update the scan hint if necessary.
        if (TGXSettingsProvider.getProvider().isScanHintEnabled()) {
            // The setting is turned off and kept off; afterwards the hint is hidden through
            // updateScanHint.
            TGXSettingsProvider.getProvider().disableScanHint();
            updateScanHint(false);
        }
    }

    private ScanHintFragment getScanHintFragment() {
        ScanHintFragment fragment = (ScanHintFragment) FragmentUtils.findChildFragmentById(this, R.id.scan_hint_fragment);
        // Throws NullPointerException with this message when the child fragment is not found.
        return Objects.requireNonNull(fragment, "scan_hint_fragment is null");
    }

    /**
     * Returns the last title passed to onWebTitleChanged, or the layout's initial text if none
     * was.
     */
    public String getCurrentExperienceName() {
        return currentTitle;
    }

    public void deleteCurrentExperienceFromBookmarks() {
        // Uses the activity's current URL as the bookmark key; it must be non-null here.
        final String url = activity.getCurrentURL().toString();
        BookmarksHelper.getInstance(activity).removeBookmark(url, true);
    }

    /**
     * A duplicate URL only shows a toast. With SxSL metadata the bookmark uses that metadata,
     * including its own URL. Otherwise description and thumbnail are fetched from the page
     * asynchronously; the URL is captured now, but currentTitle is read when the callback runs.
     */
    public void addCurrentExperienceToBookmarks() {
        final String url = activity.getCurrentURL().toString();
        final BookmarksHelper bookmarksInstance = BookmarksHelper.getInstance(activity);
        if (bookmarksInstance.hasBookmark(url)) {
            Toast.makeText(getActivity(), TGXUtils.getString(getActivity(), R.string.bookmark_exists_toast_message), Toast.LENGTH_SHORT).show();
            return;
        }
        SxslJsonMetadata metadata = activity.getSxslJsonMetadata();
        if (null != metadata)
        {
            bookmarksInstance.addBookmark(
                    new ExperienceItemBuilder()
                            .setTitle(metadata.getName())
                            .setUrl(metadata.getUrl())
                            .setDescription(metadata.getDescription())
                            .setThumbnailUrl(metadata.getThumbnailUrl())
                            .build()
            );
        }
        else
        {
            new ExperienceMetadataProvider(webView).getExperienceData(metadata1 -> {
                bookmarksInstance.addBookmark(new ExperienceItemBuilder()
                        .setTitle(currentTitle)
                        .setUrl(url)
                        .setDescription(metadata1.getDescription())
                        .setThumbnailUrl(metadata1.getThumbnailUrl())
                        .build());
            });
        }
    }

    /**
     * Maps spatial events from the page onto hint views and the relocalizing popup; an unknown
     * event string changes nothing.
     */
    public void updateSpatialHint(final String event) {
        switch (event) {
            case "surface-detected":
                spatialHintText.setText(R.string.spatial_tap_to_place_hint);
                spatialHintText.setVisibility(View.VISIBLE);
                spatialHintImage.setVisibility(View.INVISIBLE);
                break;
            case "surface-detecting":
                spatialHintText.setText(R.string.spatial_horizontal_surface_and_move_hint);
                spatialHintText.setVisibility(View.VISIBLE);
                spatialHintImage.setVisibility(View.VISIBLE);
                break;
            case "leaving-spatial-mode":
            case "leaving-placement-mode":
                spatialHintText.setVisibility(View.GONE);
                spatialHintImage.setVisibility(View.GONE);
                break;
            case "entering-spatial-relocalizing":
                addSpatialRelocalizingPopupWindow();
                break;
            case "leaving-spatial-relocalizing":
                removeSpatialRelocalizingPopupWindow();
                break;
        }
    }

    /**
     * Does nothing while the fragment is hidden. The popup is created once and reused, and a
     * failure to show it is logged instead of thrown.
     */
    private void addSpatialRelocalizingPopupWindow() {
        if (isHidden()) {
            return;
        }
        if (spatialRelocalizingPopupWindow == null) {
            View spatialRelocalizingPopupView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.spatial_relocalizing_popup, null, false);
            spatialRelocalizingPopupWindow = new PopupWindow(spatialRelocalizingPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        try {
            RelativeLayout rootView = getView().findViewById(R.id.activity_main);
            // Not focusable and outside-touchable, so touches outside the popup still reach the AR
            // view.
            spatialRelocalizingPopupWindow.setOutsideTouchable(true);
            spatialRelocalizingPopupWindow.setFocusable(false);
            spatialRelocalizingPopupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        } catch (WindowManager.BadTokenException | WindowManager.InvalidDisplayException | IllegalStateException badTokenException) {
            log.e("spatialRelocalizingPopupWindow failed to show", badTokenException);
        }
    }

    /**
     * Safe to call when the popup was never created; a failing dismiss is logged.
     */
    private void removeSpatialRelocalizingPopupWindow() {
        try {
            if (spatialRelocalizingPopupWindow != null) {
                spatialRelocalizingPopupWindow.dismiss();
            }
        } catch (WindowManager.BadTokenException badTokenException) {
            log.e("spatialRelocalizingPopupWindow failed to dismiss", badTokenException);
        }
    }


    /**
     * Only a SurfaceView is changed; the media-overlay Z order follows visibility, so a hidden GL
     * view also loses the overlay flag.
     */
    private void showGlView(boolean show) {
        // Toggle the media overlay flag and visibility of the surface view.
        final View glViewLocal = glView;
        if (glViewLocal != null && glViewLocal instanceof SurfaceView) {
            ((SurfaceView) glViewLocal).setZOrderMediaOverlay(show);
            glViewLocal.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    // Returns whether the back press was handled.
    public boolean onBackPressed() {
        // The relocalizing popup is closed on every back press; the result depends only on what
        // the player fragment reports.
        removeSpatialRelocalizingPopupWindow();
        return sxslProcedureFragment.onBackPressed();
    }

    /**
     * Stored for an onCreateView still to come, and forwarded at once when the player fragment
     * already exists.
     */
    public void setMenuItemClickListener(final Consumer<Integer> menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
        if (sxslProcedureFragment != null) {
            sxslProcedureFragment.setMenuItemClickListener(menuItemClickListener);
        }
    }

    /**
     * Same pattern as setMenuItemClickListener: stored, and forwarded if the player is present.
     */
    public void setExecuteFunction(final Function<String, Boolean> executeFunction) {
        this.executeFunction = executeFunction;
        if (sxslProcedureFragment != null) {
            sxslProcedureFragment.setExecuteFunction(executeFunction);
        }
    }

    /**
     * Maps the listening state to the filled or empty microphone icon.
     */
    private static int getMicrophoneImageResource(final boolean isListening) {
        return isListening ? R.drawable.ic_mic : R.drawable.ic_mic_none;
    }

    /**
     * Links an open dialog to the identity id it was opened for and the activity used to dismiss
     * it.
     */
    private class RelatedExperiencesDialogWrapper {
        private final String identityId;
        private final AlertDialog dialog;
        private final Activity activity;

        RelatedExperiencesDialogWrapper(final String identityId, final AlertDialog dialog, final Activity activity) {
            this.identityId = identityId;
            this.dialog = dialog;
            this.activity = activity;
        }
    }
}
