/*
 * Base fragment for SXSL media steps that loads one image at a time off the UI thread, shows a
 * progress indicator tied to a URL, and moves a shared video player onto this fragment's
 * PlayerView. setImageUri cancels a load for a different URI and queues an ImageRunner, wrapped in
 * an ImageFuture, on one worker thread shared by all instances. The runner tries ImageCache, then
 * decodes, then falls back to a second URI, and posts imageLoadSuccess or imageLoadFailure to the
 * UI thread. The result is delivered only if its future is still the fragment's current one.
 * Hidden and resume state decide whether the player listener is attached and whether the video
 * surface sits on top.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lorlevik.thingx.cordova.plugin.core.ImageFormatNotSupportedException;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;
import com.lorlevik.vuforiaview.R;

import java.util.Objects;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java9.util.function.Consumer;

public abstract class MediaFragment extends SxslFragment {
    /**
     * Marker stored in currentLoadingUrl for video loading; a hide call with a null URL clears the
     * indicator only while this marker is set.
     */
    protected static String VIDEO_URL_CONSTANT = "sxslVideoUrlConstant";

    /**
     * Core and maximum sizes are both 1 with an unbounded queue, so image loads from every
     * MediaFragment run one after another in submission order. The 3-second keep-alive does not
     * apply to the core thread unless core timeout is enabled.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 3L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new NamedThreadFactory("SXSL-Image-Handler"));

    protected View progressBar;

    /**
     * URL the progress indicator currently stands for; null means the indicator is hidden.
     */
    protected String currentLoadingUrl;
    protected PlayerView playerView;
    protected Player.EventListener playerEventListener;

    private Consumer<Boolean> hideCameraGLViewCallback;
    /**
     * Future of the load in flight. It is replaced by setImageUri and cleared on the UI thread
     * once its result is delivered.
     */
    private MediaFragment.ImageFuture imageFuture;

    public void setHideCameraGLViewCallback(Consumer<Boolean> hideCameraGLViewCallback) {
        this.hideCameraGLViewCallback = hideCameraGLViewCallback;
    }

    protected void setProgressBarVisibility(final boolean show, final String currentUrl) {
        if (progressBar == null)
            return;
        // A show call records its URL at once on the calling thread, but clearing happens only on
        // the UI thread and only for the matching URL. If A is shown, then B is shown, A's later
        // hide leaves the bar visible for B.
        if (show) {
            currentLoadingUrl = currentUrl;
        }
        runOnUiThread(() -> {
            if (!show && (Objects.equals(currentLoadingUrl, currentUrl) ||
                    currentUrl == null && Objects.equals(currentLoadingUrl, VIDEO_URL_CONSTANT))
            ) {
                currentLoadingUrl = null;
            }
            // Visibility follows currentLoadingUrl rather than the show flag, so interleaved show
            // and hide calls settle on the latest load.
            progressBar.setVisibility(currentLoadingUrl != null ? View.VISIBLE : View.GONE);
        });
    }

    abstract protected void imageLoadSuccess(final Bitmap bitmap);

    abstract protected void imageLoadFailure(final boolean isUnsupportedFormat);

    protected void setImageUri(final Uri uri, final Uri fallbackUri) {
        // Asking again for the URI already loading is a no-op. A different URI cancels the old
        // future with interruption, and the old runner checks for that before caching or
        // delivering.
        if (imageFuture != null) {
            if (Objects.equals(imageFuture.imageRunner.uri, uri)) {
                return;
            } else {
                imageFuture.cancel(true);
                imageFuture = null;
            }
        }
        if (uri != null) {
            setProgressBarVisibility(true, uri.toString());
            final ImageRunner imageRunner = new ImageRunner(uri, fallbackUri);
            final ImageFuture future = new ImageFuture(imageRunner);
            executor.execute(future);
            imageFuture = future;
            // Subclasses receive a null bitmap synchronously before the real result arrives and
            // must handle it.
            imageLoadSuccess(null);
        }
    }

    protected void attachPlayerToView() {
        // One player instance is shared. The first attachment uses setPlayer, while later ones use
        // switchTargetView to move it from the previous view to this one, and the move is skipped
        // when the player is already here.
        PlayerView previousPlayerView = SXSLVideoPlayer.getInstance().getPreviousPlayerView();
        if (previousPlayerView == playerView) {
            return;
        }
        ((SurfaceView)(playerView.getVideoSurfaceView())).setZOrderMediaOverlay(true);
        if (previousPlayerView == null) {
            playerView.setPlayer(SXSLVideoPlayer.getInstance().getPlayer());
        }
        else {
            PlayerView.switchTargetView(SXSLVideoPlayer.getInstance().getPlayer(), previousPlayerView, playerView);
        }
        SXSLVideoPlayer.getInstance().setPreviousPlayerView(playerView);
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseVideo();
    }

    protected void showPlayer() {
        if (playerView != null) {
            playerView.setVisibility(View.VISIBLE);
        }
    }

    protected void hidePlayer() {
        if (playerView != null) {
            playerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The listener is removed while hidden so a hidden fragment gets no player events. On show
        // it is re-added and onPlayerEventListenerAttached lets subclasses resync. The surface is
        // only changed when a listener exists.
        if (playerEventListener != null) {
            if (hidden) {
                SXSLVideoPlayer.getInstance().getPlayer().removeListener(playerEventListener);
            }
            else {
                SXSLVideoPlayer.getInstance().getPlayer().addListener(playerEventListener);
                onPlayerEventListenerAttached();
            }
            changeMediaSurface(!hidden);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        changeMediaSurface(!isHidden());
    }

    private void changeMediaSurface(boolean onTop) {
        // Dereferences playerView without a null check, so playerView must be set before onResume
        // or onHiddenChanged reaches here. The callback receives false only when the surface is
        // brought on top, never when it is hidden.
        if (playerView.getVideoSurfaceView() instanceof SurfaceView) {
            ((SurfaceView)(playerView.getVideoSurfaceView())).setZOrderMediaOverlay(onTop);
            playerView.getVideoSurfaceView().setVisibility(onTop ? View.VISIBLE : View.GONE);
            if (hideCameraGLViewCallback != null && onTop) {
                hideCameraGLViewCallback.accept(false);
            }
        }
    }

    protected void onPlayerEventListenerAttached()  { }

    protected void stopPlayer() {
        SXSLVideoPlayer.getInstance().getPlayer().stop();
    }

    protected void pauseVideo() {
        SXSLVideoPlayer.getInstance().updatePlayer(true, null);
    }

    protected void showErrorMessage(final int resourceId, final TextView errorTextView, final ImageView bgImageView) {
        // The background is replaced with a translucent colour so the error text shows over it.
        bgImageView.setImageResource(R.color.whiteTranslucentBackground10);
        errorTextView.setText(TGXUtils.getString(activity, resourceId));
        errorTextView.setVisibility(View.VISIBLE);
    }

    /**
     * FutureTask with a null result wrapping the runner. The constructor gives the runner a
     * back-reference so run can test cancellation and compare itself with the fragment's current
     * future.
     */
    private final class ImageFuture extends FutureTask<Void> implements Runnable {
        private final ImageRunner imageRunner;

        ImageFuture(final ImageRunner imageRunner) {
            super(imageRunner, null);
            this.imageRunner = imageRunner;
            imageRunner.imageFuture = this;
        }
    }

    private final class ImageRunner implements Runnable {
        final Uri uri;
        final Uri fallbackUri;
        private ImageFuture imageFuture;

        ImageRunner(final Uri uri, final Uri fallbackUri) {
            this.uri = uri;
            this.fallbackUri = fallbackUri;
        }

        @Override
        public void run() {
            String urlString = null;
            try {
                urlString = uri.toString();
                // Display size serves as the required size for both the cache size check and
                // decoding.
                final DisplayMetrics displaymetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int width = displaymetrics.widthPixels;
                int height = displaymetrics.heightPixels;
                Bitmap bmp = ImageCache.getInstance().getBitmap(urlString, width, height);
                // only a bitmap freshly loaded from the primary uri is cached under that uri
                boolean shouldCache = false;
                // Lookup order is primary cache, primary decode, fallback cache, fallback decode.
                // A decoded fallback is cached under the fallback URL, never the primary one.
                if (bmp == null) {
                    bmp = TGXUtils.getBitmap(activity, urlString, -1L, width, height, false, false, true);
                    if (bmp == null && fallbackUri != null) {
                        final String fallbackUrlString = fallbackUri.toString();
                        bmp = ImageCache.getInstance().getBitmap(fallbackUrlString, width, height);
                        if (bmp == null) {
                            bmp = TGXUtils.getBitmap(activity, fallbackUrlString, -1L, width, height, false, false, true);
                            if (bmp != null) {
                                // A cancelled load must not write a fallback bitmap into the
                                // shared cache.
                                if (Thread.currentThread().isInterrupted() || imageFuture.isCancelled()) return;
                                ImageCache.getInstance().putBitmap(fallbackUrlString, bmp);
                            }
                        }
                    } else {
                        shouldCache = bmp != null;
                    }
                }
                // After decoding, a cancelled or interrupted load neither caches the primary
                // bitmap nor delivers anything; the finally block still hides its progress
                // indicator.
                if (Thread.currentThread().isInterrupted() || imageFuture.isCancelled()) return;

                if (shouldCache) ImageCache.getInstance().putBitmap(uri.toString(), bmp);

                final Bitmap cBmp = bmp;
                runOnUiThread(() -> {
                    // Identity check on the UI thread keeps a stale load from overwriting a newer
                    // one. Clearing the field lets a later call with the same URI start a fresh
                    // load.
                    if (MediaFragment.this.imageFuture == imageFuture) {
                        if (cBmp != null) {
                            imageLoadSuccess(cBmp);
                        } else {
                            imageLoadFailure(false);
                        }
                        MediaFragment.this.imageFuture = null;
                    }
                });
            }
            catch (final ImageFormatNotSupportedException e) {
                runOnUiThread(() -> {
                    if (MediaFragment.this.imageFuture == imageFuture) {
                        imageLoadFailure(true);
                        MediaFragment.this.imageFuture = null;
                    }
                });
            } finally {
                // Runs on every exit path, including early returns, and hides the indicator only
                // if it still belongs to this URL.
                setProgressBarVisibility(false, urlString);
            }
        }
    }
}
