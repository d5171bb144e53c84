/*
 * Fragment that shows one procedure step: its description text and, when the step has media, the
 * first media item either as a video in the shared SXSLVideoPlayer or as an image with an optional
 * thumbnail. load resets the views and the player, then chooses video or image handling from the
 * first item's type and from the media count, wiring the open-media button and the overlay to
 * fullscreen callbacks the host sets through the setters. A player listener built in onCreateView
 * updates the play/pause button and the overlay as playback changes and sends errors to
 * handleVideoPlaybackError. When a multi-media video is opened as a slideshow, its URI is kept so
 * onHiddenChanged can reload it once the fragment is shown again.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.vuforiaview.R;

import java9.util.function.Consumer;

public class SxslStepFragment extends MediaFragment {
    private SxslTextView descriptionTextView;
    private ScrollView descriptionTextScrollView;
    private Button viewMoreTextButton;
    private ImageButton mediaTopLeftButton;
    private Button openMediaButton;
    private CardView mediaContainerView;
    private ImageView imageView;
    private View mediaOverlayView;
    private TextView errorMessageTextView;
    private View fadeThumbnailView;
    /**
     * True when the step has more than one media item; on video ready or on an error it keeps the
     * overlay and the thumbnail fade visible.
     */
    private boolean isMultiMediaStep;

    // used to determine if we should update media controls for video
    private boolean updatePlayPauseButton = false;
    // used to reload media when the fragment is shown again
    private Uri reloadMediaUri;

    // callbacks to fullscreen
    private Consumer<String> descriptionFullscreenCallback;
    /**
     * These callbacks are only invoked from click listeners, so they must be set before the user
     * taps the media or the view-more button.
     */
    private Consumer<SXSLProcedure.Step> mediaFullscreenCallback;
    private Consumer<SXSLProcedure.Step> playInFullscreenCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The head-mounted tablet layout has a view-more button, while the other layout has a
        // scroll view for the description.
        int resourceId = TGXUtils.isOnHeadMountedTabletDevice() ? R.layout.sxsl_hmt_step_layout : R.layout.sxsl_step_layout;
        View contentView = inflater.inflate(resourceId, container, false);

        // Get references to components in the frame layout
        descriptionTextView = (SxslTextView)contentView.findViewById(R.id.sxsl_description_view);
        mediaTopLeftButton = (ImageButton) contentView.findViewById(R.id.media_top_left_button);
        playerView = (PlayerView) contentView.findViewById(R.id.sxsl_video_view);
        openMediaButton = (Button) contentView.findViewById(R.id.media_open_button);
        mediaContainerView = (CardView) contentView.findViewById(R.id.media_container);
        imageView = (ImageView) contentView.findViewById(R.id.sxsl_image_view);
        mediaOverlayView = contentView.findViewById(R.id.sxsl_media_overlay_layout);
        errorMessageTextView = contentView.findViewById(R.id.sxsl_media_error_message);
        fadeThumbnailView = contentView.findViewById(R.id.sxsl_step_thumbnail_fade_view);
        progressBar = contentView.findViewById(R.id.prograssBar);

        // Only one of viewMoreTextButton and descriptionTextScrollView is assigned and the other
        // stays null, so later code that touches either repeats this device check.
        if(TGXUtils.isOnHeadMountedTabletDevice()) {
            viewMoreTextButton = (Button) contentView.findViewById(R.id.description_view_more_button);
        }
        else {
            descriptionTextScrollView = (ScrollView) contentView.findViewById(R.id.sxsl_description_scrollView);
        }

        playerEventListener = new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Counts as playing only when play is requested and the player is ready, so
                // buffering shows the play icon.
                boolean isPlaying = playWhenReady && playbackState == Player.STATE_READY;

                // Set only while the top-left button is in video mode, so image and slideshow
                // icons are not overwritten by player events.
                if (updatePlayPauseButton) {
                    updateTopLeftMediaButton(true, isPlaying, false, false);
                }

                if (playbackState == Player.STATE_READY) {
                    // hide progress bar once video is ready
                    setProgressBarVisibility(false, MediaFragment.VIDEO_URL_CONSTANT);
                    // video is showing, so metadata overlay needs to be displayed
                    mediaOverlayView.setVisibility(View.VISIBLE);

                    if (isMultiMediaStep) {
                        fadeThumbnailView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                handleVideoPlaybackError();
            }
        };

        // disable clicking on the description text
        descriptionTextView.setClickable(false);

        return contentView;
    }

    @Override
    protected void onPlayerEventListenerAttached() {
        if (updatePlayPauseButton) {
            // When the player has already failed, the button is not updated and the error is
            // handled after a 500 ms delay instead.
            if (SXSLVideoPlayer.getInstance().getPlayer().getPlaybackError() == null) {
                Boolean playWhenReady = SXSLVideoPlayer.getInstance().getPlayer().getPlayWhenReady();
                updateTopLeftMediaButton(true, playWhenReady, false, false);
            }
            else {
                // handle the error after a short delay
                new Handler().postDelayed(() -> handleVideoPlaybackError(), 500);
            }
        }
    }

    /**
     * Shows error message, video progressbar is hidden and player is detached from screen
     */
    private void handleVideoPlaybackError() {
        setProgressBarVisibility(false, VIDEO_URL_CONSTANT);

        // hide player to be able to display error message
        hidePlayer();
        // The image view is made visible, and showErrorMessage is given it together with the error
        // text view, in place of the hidden player.
        updateImageView(true);
        // keep the overlay visible for multi media steps
        mediaOverlayView.setVisibility(isMultiMediaStep ? View.VISIBLE : View.GONE);

        // show error message
        showErrorMessage(R.string.failed_to_load_video, errorMessageTextView, imageView);
    }

    /**
     * Updates view for received step media
     * @param step sxsl procedure step
     */
    public void load(SXSLProcedure.Step step) {
        // hide player before updating the description
        hidePlayer();

        // Resets per-step state before anything is drawn, so flags and the error text from the
        // previous step do not leak into this one.
        isMultiMediaStep = false;
        errorMessageTextView.setVisibility(View.GONE);
        fadeThumbnailView.setVisibility(View.GONE);

        // Stops the shared player so the previous step's video does not keep playing behind the
        // new step.
        SXSLVideoPlayer.getInstance().getPlayer().stop();

        // Cleared so a reload stored for an earlier step is not replayed when the fragment is
        // shown again.
        reloadMediaUri = null;

        updateImageView(false);

        updateTopLeftMediaButton(false, null, false, false);

        mediaContainerView.setVisibility(View.GONE);
        // With no media, updateOpenMediaButtons takes its last branch, hiding the open button and
        // clearing its listener.
        if (step.mediaList.size() == 0) {
            updateOpenMediaButtons(step, false, false, false);
        }
        else {
            mediaContainerView.setVisibility(View.VISIBLE);
            // For example, three items make this a multi-media step opened as a slideshow, and a
            // single item is shown on its own.
            isMultiMediaStep = step.mediaList.size() != 1;
            loadMedia(step, isMultiMediaStep);
        }
        updateDescription(step, true);
    }

    private void loadMedia(SXSLProcedure.Step step, Boolean enableSlideShow) {
        // Only the first media item is displayed inline, even when the step has several.
        SXSLProcedure.Media stepMediaToDisplay = step.mediaList.get(0);

        if (stepMediaToDisplay.type == SXSLProcedure.MediaType.VIDEO) {
            // A single video opens in fullscreen playback, while a multi-media step whose first
            // item is a video opens the slideshow.
            updateOpenMediaButtons(step, true, false, !enableSlideShow);

            boolean playWhenReady = SXSLVideoPlayer.getInstance().getPlayer().getPlayWhenReady();
            // In slideshow mode the play state is passed as null, which switches the button to its
            // image branch with the slideshow icon; a single video shows play or pause from the
            // player's current playWhenReady.
            updateTopLeftMediaButton(true, !enableSlideShow ? playWhenReady : null, false, enableSlideShow);

            showPlayer();
            attachPlayerToView();
            setProgressBarVisibility(true, VIDEO_URL_CONSTANT);
            SXSLVideoPlayer.getInstance().setDefaultMediaSource(stepMediaToDisplay.uri, () -> handleVideoPlaybackError());
            SXSLVideoPlayer.getInstance().updatePlayer(enableSlideShow, true);
        }
        else if (stepMediaToDisplay.type == SXSLProcedure.MediaType.IMAGE) {
            updateTopLeftMediaButton(true, null, !enableSlideShow, enableSlideShow);
            updateOpenMediaButtons(step, false, true, false);

            // Making the image view visible first means the image request below has a visible
            // target.
            updateImageView(true);

            // load the thumbnail first if available
            if (stepMediaToDisplay.thumbnailUri != null) {
                // When a thumbnail exists it is passed first, with the full image as the second
                // argument; otherwise the full image is passed alone.
                setImageUri(stepMediaToDisplay.thumbnailUri, stepMediaToDisplay.uri);
            } else {
                setImageUri(stepMediaToDisplay.uri, null);
            }
        }

        updateDescription(step, true);
    }

    private void updateImageView(boolean isVisible) {
        imageView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (!isVisible) {
            // Hiding the image also clears its URIs.
            setImageUri(null, null);
        }
    }

    private void updateOpenMediaButtons(SXSLProcedure.Step step, boolean isVideo, boolean isImage, boolean isSingleMediaVideo) {
        openMediaButton.setVisibility(View.VISIBLE);

        if (isVideo) {
            if (isSingleMediaVideo) {
                setMediaOnClickListener(v -> {
                    // detach player
                    hidePlayer();
                    playInFullscreenCallback.accept(step);
                });
            } else {
                setMediaOnClickListener(v -> {
                    // detach player and stop it
                    hidePlayer();
                    stopPlayer();
                    // this is needed to reload video when arriving back to this fragment
                    reloadMediaUri = step.mediaList.get(0).uri;
                    // multi media -> open slide show
                    mediaFullscreenCallback.accept(step);
                });
            }
        } else if (isImage) {
            setMediaOnClickListener(v -> mediaFullscreenCallback.accept(step));
        } else {
            setMediaOnClickListener(null);
            openMediaButton.setVisibility(View.GONE);
        }
        // The overlay starts hidden for every media type; it is shown later by the player reaching
        // ready, by a successful image load, or by an error on a multi-media step.
        mediaOverlayView.setVisibility(View.GONE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // reloadMediaUri is set only by the multi-media video click, which stops the player before
        // the slideshow opens, so the video is reloaded here when the fragment returns.
        if (!hidden && reloadMediaUri != null) {
            mediaOverlayView.setVisibility(View.GONE);
            showPlayer();
            setProgressBarVisibility(true, VIDEO_URL_CONSTANT);
            SXSLVideoPlayer.getInstance().setDefaultMediaSource(reloadMediaUri, () -> handleVideoPlaybackError());
            SXSLVideoPlayer.getInstance().updatePlayer(true, true);
        }
    }

    /**
     * The button and the overlay share one listener, so tapping either opens the same view.
     */
    private void setMediaOnClickListener(View.OnClickListener onClickListener) {
        openMediaButton.setOnClickListener(onClickListener);
        mediaOverlayView.setOnClickListener(onClickListener);
    }

    private void updateTopLeftMediaButton(boolean isVisible,
                                          Boolean playPauseVideoIconVisibility,
                                          boolean showImageIcon,
                                          boolean showMultiMediaIcon) {
        mediaTopLeftButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        if (!isVisible) {
            mediaTopLeftButton.setOnClickListener(null);
            return;
        }

        // A null state selects image mode; otherwise the value is the current play state, where
        // true shows the pause icon and false the play icon.
        if (playPauseVideoIconVisibility != null) {
            // video
            mediaTopLeftButton.setBackgroundResource(R.drawable.black_round_corner_small_button);
            mediaTopLeftButton.setImageResource(playPauseVideoIconVisibility ? R.drawable.exo_controls_pause : R.drawable.exo_controls_play);
            mediaTopLeftButton.setContentDescription(playPauseVideoIconVisibility ? "Pause" : "Play");
            mediaTopLeftButton.setOnClickListener((v) -> {
                // reverse play pause visibility
                boolean isPlaying = playPauseVideoIconVisibility;
                SXSLVideoPlayer.getInstance().updatePlayer(isPlaying, null);
            });
            // Lets the player listener keep this button in step with playback.
            updatePlayPauseButton = true;
        } else {
            // image
            if (showImageIcon) {
                mediaTopLeftButton.setImageResource(R.drawable.ic_icon_image);
            }
            else if (showMultiMediaIcon) {
                mediaTopLeftButton.setImageResource(R.drawable.ic_slideshow_icon);
            }

            mediaTopLeftButton.setBackgroundColor(Color.TRANSPARENT);
            updatePlayPauseButton = false;
            mediaTopLeftButton.setOnClickListener(null);
            mediaTopLeftButton.setContentDescription("hf_no_overlay");
        }
    }

    private void updateDescription(SXSLProcedure.Step step, boolean isVisible) {
        descriptionTextView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // Cleared before the description is fetched, so the previous step's text never appears
        // while the new one loads.
        descriptionTextView.setText("");

        // reset scroll position whenever the text is updated
        if (!TGXUtils.isOnHeadMountedTabletDevice()) {
            // Runs only on devices whose layout has the scroll view, so a long description starts
            // from the top again.
            descriptionTextScrollView.scrollTo(0, 0);
            descriptionTextScrollView.smoothScrollBy(0, 0);
        }

        // The first callback hides the view-more button; on success the text is set and
        // SxslTextView runs the given runnable when it draws truncated text, which shows the
        // button; on failure the text is cleared and the runnable does nothing.
        doSXSLOperation(
                step.getDescription(),
                () -> updateDescriptionMoreOption(false),
                text -> {
                    descriptionTextView.setRawText(text);
                    descriptionTextView.setDescriptionTextRunnable(() -> updateDescriptionMoreOption(true));
                },
                e -> {
                    descriptionTextView.setRawText("");
                    descriptionTextView.setDescriptionTextRunnable(()-> {});
                },
                "getDescription"
        );
    }

    private void updateDescriptionMoreOption(boolean isVisible) {
        // only HMT devices use the view more button
        if(!TGXUtils.isOnHeadMountedTabletDevice()) {
            return;
        }

        viewMoreTextButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isVisible) {
            // Passes the text the view holds at click time to the fullscreen description.
            viewMoreTextButton.setOnClickListener((v) -> descriptionFullscreenCallback.accept(descriptionTextView.getText().toString()));
        } else {
            viewMoreTextButton.setOnClickListener(null);
        }
    }

    @Override
    protected void imageLoadSuccess(Bitmap resource) {
        imageView.setImageBitmap(resource);
        // A null bitmap clears the image and leaves the overlay and the fade view as they were.
        if (resource == null) {
            return;
        }
        mediaOverlayView.setVisibility(View.VISIBLE);

        openMediaButton.setText(openMediaButton.getText());

        fadeThumbnailView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void imageLoadFailure(boolean isFormatMismatch) {
        showErrorMessage(isFormatMismatch ? R.string.image_format_not_supported : R.string.failed_to_load_image, errorMessageTextView, imageView);

        // On multi-media steps the overlay stays visible after a failed image, so the slideshow
        // can still be opened.
        if (isMultiMediaStep) {
            mediaOverlayView.setVisibility(View.VISIBLE);
        }
    }

    public void setDescriptionFullscreenCallback(Consumer<String> descriptionFullscreenCallback) {
        this.descriptionFullscreenCallback = descriptionFullscreenCallback;
    }

    public void setMediaFullscreenCallback(Consumer<SXSLProcedure.Step> mediaFullscreenCallback) {
        this.mediaFullscreenCallback = mediaFullscreenCallback;
    }

    public void setPlayInFullscreenCallback(Consumer<SXSLProcedure.Step> playInFullscreenCallback) {
        this.playInFullscreenCallback = playInFullscreenCallback;
    }
}
