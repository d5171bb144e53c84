/*
 * Shows one SXSL step's images and videos full screen, one item at a time, with back/next buttons,
 * swipe navigation and carousel dots. load resets the navigation flags and either opens item 1
 * through loadMedia or, in video-only mode, attaches the shared SXSLVideoPlayer singleton straight
 * to the view. loadMedia clears the screen, shows the item at orderNumber - 1 and rewires
 * back/next to reload the neighbouring index. The changeTopNavigationOnTap flag gates every change
 * to the top bar, so taps toggle it only while a video is the shown item. On head-mounted tablets
 * it adds numbered zoom buttons and pans the zoomed image from gyroscope readings; the listener is
 * registered on creation and when shown again, and removed when hidden or destroyed.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.vuforiaview.R;

import java.util.Objects;

import java9.util.function.Consumer;

/**
 * Slideshow screen to show images and videos added to a SXSL step
 */
public class MediaSlideshowFragment extends MediaFragment implements SensorEventListener {
    private TouchImageView imageView;
    private TextView errorMessageTextView;
    private TextView titleView;
    private Button backButton;
    private Button nextButton;
    private View topRightButton;

    private boolean showPreviousButton;
    private boolean showNextButton;
    // Land marks for changing top navigation on tap. This will be used to only change top navigation on video on full screen.
    private boolean changeTopNavigationOnTap;
    /**
     * Last visibility applied by changeTopNavigationVisibility; a tap on the video requests the
     * opposite of this value.
     */
    private boolean componentsAreVisible;

    /**
     * Called with true when video-only mode is closed and false when the slideshow is closed; it
     * is not null-checked, so it must be set before the close button can be pressed.
     */
    private Consumer<Boolean> loadStepVideoScreenCallback;
    private RelativeLayout parentView;

    // Only for HMT devices
    private RelativeLayout zoomLayoutOnHMT;
    private SensorManager sensorManager;
    private Sensor gyroscope;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The head-mounted layout must also contain the zoomLayout, zoomInImageButton and
        // zoomOutImageButton views used below.
        int layoutId = TGXUtils.isOnHeadMountedTabletDevice() ? R.layout.sxsl_hmt_slideshow_fullscreen_layout : R.layout.sxsl_slideshow_fullscreen_layout;
        parentView = (RelativeLayout) inflater.inflate(layoutId, container, false);
        playerView = parentView.findViewById(R.id.sxsl_video_view);
        imageView = parentView.findViewById(R.id.sxsl_image_view);
        topRightButton = parentView.findViewById(R.id.right_top_button);
        titleView = parentView.findViewById(R.id.sxsl_top_title_view);
        nextButton = parentView.findViewById(R.id.next_button);
        backButton = parentView.findViewById(R.id.back_button);
        errorMessageTextView = parentView.findViewById(R.id.sxsl_media_error_message);
        progressBar = parentView.findViewById(R.id.prograssBar);

        // Hides the loading spinner once the player is READY. Any playback error replaces the
        // video with an error message and locks the top bar.
        playerEventListener = new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    setProgressBarVisibility(false, VIDEO_URL_CONSTANT);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                showVideoPlaybackError();
            }
        };

        // Only ACTION_UP toggles the bar, so one tap flips it once rather than on both down and
        // up. Returning true consumes every touch on the player view.
        playerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                changeTopNavigationVisibility(!componentsAreVisible);
            }
            return true;
        });


        if (TGXUtils.isOnHeadMountedTabletDevice()) {
            zoomLayoutOnHMT = parentView.findViewById(R.id.zoomLayout);
            initializeZoomLevelButtonsOnHMTDevice();
            sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

            // Without a gyroscope no listener is registered, but sensorManager stays non-null, so
            // the later register and unregister calls still run.
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        return parentView;
    }

    /**
     * Children at indices 1 through 5 of the zoom layout become buttons for zoom levels 1 to 5. On
     * RealWear devices their content description carries voice-command hints and the localized
     * zoom-level label.
     */
    private void initializeZoomLevelButtonsOnHMTDevice() {
        for (int i = 1; i <= 5; i++) {
            Button zoomButton = (Button) zoomLayoutOnHMT.getChildAt(i);
            if (TGXUtils.isOnRealWearDevice()) {
                zoomButton.setContentDescription("hf_no_number|hf_use_description|" + TGXUtils.getString(activity, R.string.zoom_level, i));
            }
            final int zoomLevel = i;
            zoomButton.setOnClickListener(e -> setZoomLevelOnHMTDevice(zoomLevel));
        }
        Button zoomInButton = parentView.findViewById(R.id.zoomInImageButton);
        // Steps up one level from the current zoom and truncates, e.g. a zoom of 2.6 becomes 3; at
        // or above MAX_ZOOM_LEVEL it stays at the maximum. Zoom-out mirrors this, clamped at
        // MIN_ZOOM_LEVEL.
        zoomInButton.setOnClickListener(e -> setZoomLevelOnHMTDevice(imageView.getCurrentZoom() < imageView.MAX_ZOOM_LEVEL ? (int) (imageView.getCurrentZoom() + 1) :  (int) imageView.MAX_ZOOM_LEVEL));

        Button zoomOutButton = parentView.findViewById(R.id.zoomOutImageButton);
        zoomOutButton.setOnClickListener(e -> setZoomLevelOnHMTDevice(imageView.getCurrentZoom() > imageView.MIN_ZOOM_LEVEL ? (int) (imageView.getCurrentZoom() - 1) : (int) imageView.MIN_ZOOM_LEVEL));
    }

    /**
     * Highlights only the button whose number equals zoomLevel and then applies that zoom. A level
     * outside 1 to 5 leaves every button unhighlighted.
     */
    private void setZoomLevelOnHMTDevice(int zoomLevel) {
        for (int i = 1; i <= 5; i++) {
            Button zoomButton = (Button) zoomLayoutOnHMT.getChildAt(i);
            boolean isSelectedValue = (zoomLevel == i);
            if (isSelectedValue) {
                zoomButton.setBackgroundResource(R.drawable.white_round_corner_very_small_button);
            } else {
                zoomButton.setBackgroundColor(Color.TRANSPARENT);
            }
            zoomButton.setTextColor(isSelectedValue ? getResources().getColor(R.color.colorAccent) : Color.WHITE);
        }
        imageView.setZoom(zoomLevel);
    }

    /**
     * The top bar is forced visible before the gate is closed, so the close button stays reachable
     * and later taps cannot hide it.
     */
    private void showVideoPlaybackError() {
        setProgressBarVisibility(false, VIDEO_URL_CONSTANT);
        changeTopNavigationVisibility(true);
        changeTopNavigationOnTap = false;
        updateImageView(true /* isVisible */);
        hidePlayer();
        showErrorMessage(R.string.failed_to_load_video, errorMessageTextView, imageView);
    }

    /**
     * Does nothing while changeTopNavigationOnTap is false, so callers that need a forced change
     * open the gate first. Back and next are touched only when they apply to the current item.
     */
    private void changeTopNavigationVisibility(boolean isVisible) {
        if (!changeTopNavigationOnTap) {
            return;
        }

        topRightButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        titleView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isVisible) {
            playerView.showController();
        } else {
            playerView.hideController();
        }
        if (showPreviousButton) {
            backButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (showNextButton) {
            nextButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        componentsAreVisible = isVisible;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Aligns the top bar with the player's controller, which may have auto-hidden while the
        // fragment was paused.
        changeTopNavigationVisibility(playerView.isControllerVisible());
    }

    @Override
    public void onDestroyView() {
        // Stops gyroscope callbacks before the views they scroll are released.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Gyroscope updates are received only while the fragment is shown; hiding it stops them.
        if (!hidden) {
            changeTopNavigationVisibility(playerView.isControllerVisible());
            if (sensorManager != null) {
                sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        }
    }

    /**
     * Turns the playback controls back on and shows them at once for the newly attached video.
     */
    private void reEnableVideoController() {
        playerView.setUseController(true);
        playerView.showController();
    }

    // Loads the first media of the step into the slideshow
    public void load(SXSLProcedure.Step currentStep, boolean showVideoOnly) {
        // Clears state from any earlier step before the new media is shown.
        changeTopNavigationOnTap = false;
        showPreviousButton = false;
        showNextButton = false;
        componentsAreVisible = true;

        // Set title
        doSXSLOperation(currentStep.getDescription(), null, description -> titleView.setText(description), throwable -> titleView.setText(""), "getDescription");

        // In slideshow mode, closing also stops playback. In video-only mode the player is only
        // hidden, so the caller can keep using it.
        if(!showVideoOnly) {
            loadMedia(currentStep, 1 /* orderNumber */);

            // Set up close button
            topRightButton.setOnClickListener(v -> {
                hidePlayer();
                stopPlayer();
                loadStepVideoScreenCallback.accept(false);
            });
        } else {
            // Video-only mode never shows back/next, so taps toggle only the top bar and
            // controller.
            changeTopNavigationOnTap = true;
            backButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);

            // Set up close button
            topRightButton.setOnClickListener(v -> {
                hidePlayer();
                loadStepVideoScreenCallback.accept(true);
            });

            updateImageView(false /* isVisible */);
            reEnableVideoController();
            attachPlayerToView();
            SXSLVideoPlayer.getInstance().updatePlayer(null, false);
            showPlayer();
            // Dots still mark item 1 of the step's full media count, even though only the video is
            // shown.
            drawCarouselDots(1 /* index */, currentStep.mediaList.size() /* count */);
        }
    }

    private void loadMedia(SXSLProcedure.Step currentStep, int orderNumber) {
        // resetMediaScreen hides and stops any earlier video and clears the image. The gate is
        // then opened just long enough to show the top bar, and closed so images keep it fixed.
        resetMediaScreen();
        changeTopNavigationOnTap = true;
        changeTopNavigationVisibility(true);
        changeTopNavigationOnTap = false;
        // orderNumber is 1-based; item 1 is mediaList index 0.
        SXSLProcedure.Media currentMedia = currentStep.mediaList.get(orderNumber - 1);
        if (currentMedia.type == SXSLProcedure.MediaType.VIDEO) {
            changeTopNavigationOnTap = true;
            // Only video items reopen the gate, so taps toggle the bar for videos only.
            SXSLVideoPlayer.getInstance().updatePlayer(false, false);
            setProgressBarVisibility(true, VIDEO_URL_CONSTANT);
            setVideoUri(currentMedia.uri);
            showPlayer();
            reEnableVideoController();
        } else if (currentMedia.type == SXSLProcedure.MediaType.IMAGE) {
            updateImageView(true /* isVisible */);
            setImageUri(currentMedia.uri, /* fallbackImageUri */ null);
        }

        // Update navigation buttons visibility and callback
        showPreviousButton = orderNumber != 1;
        // For 3 items: orderNumber 1 shows only next, 2 shows both, and 3 shows only back. With a
        // single item, both are hidden.
        showNextButton = orderNumber != currentStep.mediaList.size();
        backButton.setVisibility(showPreviousButton ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(showNextButton ? View.VISIBLE : View.GONE);
        // Each listener captures this orderNumber, so a click loads the neighbour of the item
        // shown when the listener was set.
        nextButton.setOnClickListener(v -> loadMedia(currentStep, orderNumber + 1));
        backButton.setOnClickListener(v -> loadMedia(currentStep, orderNumber - 1));

        drawCarouselDots(orderNumber /* index */, currentStep.mediaList.size() /* count */);
    }

    /**
     * Resets zoom, hides any error and spinner, and stops the player, so each item starts from a
     * blank screen.
     */
    private void resetMediaScreen() {
        imageView.setZoom(imageView.getMinZoom());
        errorMessageTextView.setVisibility(View.GONE);
        hidePlayer();
        stopPlayer();
        updateImageView(false /* isVisible */);
        setProgressBarVisibility(false, VIDEO_URL_CONSTANT);
    }

    private void setVideoUri(Uri uri) {
        SXSLVideoPlayer.getInstance().setDefaultMediaSource(uri, this::showVideoPlaybackError);
        attachPlayerToView();
    }

    /**
     * Hiding the image also clears its source through setImageUri(null), which resets zoom.
     */
    private void updateImageView(boolean isVisible) {
        imageView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (!isVisible) {
            setImageUri(null /* uri */, null /* fallbackImageUri */);
        }
    }

    @Override
    protected void setImageUri(Uri uri, Uri fallbackImageUri) {
        super.setImageUri(uri, fallbackImageUri);

        if (uri == null) {
            imageView.resetZoom();
        }

        if (zoomLayoutOnHMT != null) {
            setZoomLevelOnHMTDevice((int) imageView.MIN_ZOOM_LEVEL);
            zoomLayoutOnHMT.setVisibility(uri != null ? View.VISIBLE : View.GONE);
        }
    }

    // Draw carousel dots for current selected media. For eg, if there are 4 media, "index" should be 1,2,3 or 4.
    private void drawCarouselDots(int index, int count) {
        // The dots layout is looked up in the host activity rather than this fragment's view.
        LinearLayout carouselDotsLayout = getActivity().findViewById(R.id.carouselDotsLayout);
        carouselDotsLayout.removeAllViews();

        // A single item gets no dots; the old ones are already removed.
        if (count == 1) {
            return;
        }

        for (int i = 1; i <= count; i++) {
            ImageButton carouselDotImage = new ImageButton(getActivity());
            carouselDotImage.setContentDescription("hf_no_overlay");
            carouselDotImage.setBackgroundResource(index == i ? R.drawable.ic_dot_selected : R.drawable.ic_dot_unselected);
            carouselDotsLayout.addView(carouselDotImage);
            // Size is applied after addView, because the button has layout params only once it is
            // added; each dot is 14 dp square.
            carouselDotImage.getLayoutParams().width = TGXUtils.convertDipToPixels(activity.getResources(), 14);
            carouselDotImage.getLayoutParams().height = TGXUtils.convertDipToPixels(activity.getResources(), 14);
            carouselDotImage.setPadding(1, 0, 1, 0);
        }
    }

    @Override
    protected void imageLoadSuccess(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        if (TGXUtils.isOnHeadMountedTabletDevice()) {
            setZoomLevelOnHMTDevice((int) imageView.MIN_ZOOM_LEVEL);
        } else {
            imageView.setZoom(imageView.MIN_ZOOM_LEVEL);
        }
    }

    @Override
    protected void imageLoadFailure(boolean isInvalidFormat) {
        // Unsupported formats get their own message; every other failure uses the generic load
        // error.
        showErrorMessage(isInvalidFormat ? R.string.image_format_not_supported : R.string.failed_to_load_image, errorMessageTextView, imageView);
    }

    public void setLoadStepVideoScreenCallback(Consumer<Boolean> loadStepVideoScreenCallback) {
        this.loadStepVideoScreenCallback = loadStepVideoScreenCallback;
    }

    /**
     * Behaves like the close button, running whichever listener load set for the current mode.
     */
    public void onBackPressed() {
        topRightButton.performClick();
    }

    public void onSwipeGesture(SwipeTouchListener.SwipeDirection swipeDirection) {
        // Don't support swipe gesture while the image is zoomed in.
        if (imageView.getCurrentZoom() > 1) {
            return;
        }

        // Load next / previous media based on screen swipe.
        if (Objects.equals(swipeDirection, SwipeTouchListener.SwipeDirection.LEFT) && nextButton.getVisibility() == View.VISIBLE) {
            // A left swipe goes forward and a right swipe goes back, only when that button is
            // visible. callOnClick runs the listener loadMedia set for the current item.
            nextButton.callOnClick();
        } else if (Objects.equals(swipeDirection, SwipeTouchListener.SwipeDirection.RIGHT) && backButton.getVisibility() == View.VISIBLE) {
            backButton.callOnClick();
        }
    }

    // Only registered on HMT devices
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Gyroscope rates are scaled by 1000, so a reading of 0.02 becomes a scroll of 20.
        float scrollMultiplier = 1000;
        float scrollDy = event.values[1] * scrollMultiplier;
        float scrollDx = event.values[0] * scrollMultiplier;

        // Ignore very small changes
        float reduceScrollSensitivityBy = 5;
        // Values under 5 after scaling (readings under 0.005) are treated as noise and zeroed on
        // that axis.
        if(Math.abs(scrollDy) < reduceScrollSensitivityBy) {
            scrollDy = 0;
        }
        if(Math.abs(scrollDx) < reduceScrollSensitivityBy) {
            scrollDx = 0;
        }

        // no need to scroll if no change required.
        if(scrollDy == 0 && scrollDx == 0) {
            return;
        }

        // When the display is rotated 180 degrees, both scroll directions are inverted.
        int scrollReverter = 1;
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (wm.getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
            scrollReverter = -1; // inverse
        }

        // Scroll is multiplied by the current zoom, so 20 at zoom 2 moves 40. values[1] feeds the
        // first onScroll argument and values[0] the second.
        imageView.onScroll((int) (scrollReverter * scrollDy * imageView.getCurrentZoom()), (int) (scrollReverter * scrollDx * imageView.getCurrentZoom()));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {}
}
