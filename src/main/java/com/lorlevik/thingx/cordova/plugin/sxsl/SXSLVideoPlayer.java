/*
 * Plays one looping video through a shared ExoPlayer. HTTP(S) sources are read through a disk
 * cache, and other URIs are read directly. initializePlayer must run before setDefaultMediaSource,
 * because it creates the player and both media source factories and stores the activity used for
 * UI dispatch. setDefaultMediaSource first sends a HEAD request on a one-thread executor. Then, on
 * the UI thread, it either runs the error callback or builds a source with buildMediaSource and
 * prepares the player with it. updatePlayer toggles play and mute on the same player, and
 * VideoTransferLogger logs network and cache-read transfers.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;

public class SXSLVideoPlayer {

    private static final TGXLogger logger = new TGXLogger(SXSLVideoPlayer.class);

    private static SXSLVideoPlayer sxslVideoPlayer;
    private SimpleExoPlayer player;
    /**
     * Passed to CacheDataSinkFactory below; 512 * 1024 * 1024 = 536,870,912 bytes, which still
     * fits in int arithmetic before widening to long.
     */
    private static final long MAX_VIDEO_SIZE_TO_CACHE = 512 * 1024 * 1024; // 512 MiB
    /**
     * Size limit for the least-recently-used evictor: 1,073,741,824 bytes, which is within int
     * range (2,147,483,647), so the product does not overflow.
     */
    private static final long VIDEO_CACHE_SIZE = 1024 * 1024 * 1024; // 1 GiB
    public static final String USER_AGENT_SUFFIX = " ExoPlayer";
    public final static boolean USE_EXOPLAYER_CACHING = true;

    private TGXCordovaPluginActivity activity;

    /**
     * 12,500 ms, used for both the connect and read timeouts of the upstream HTTP source.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 12 * 1000 + 500;
    private static final int READ_TIMEOUT_MILLIS = 12 * 1000 + 500;

    private ProgressiveMediaSource.Factory httpDataSourceFactory;
    private ProgressiveMediaSource.Factory defaultDataSourceFactory;
    private PlayerView previousPlayerView;
    /**
     * Last non-zero volume seen by updatePlayer, restored when audio is unmuted; starts at 0.
     */
    private float lastMediaVolume;

    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static SXSLVideoPlayer getInstance() {
        if (sxslVideoPlayer == null){
            sxslVideoPlayer = new SXSLVideoPlayer();
        }
        return sxslVideoPlayer;
    }

    private SXSLVideoPlayer() {
    }

    /**
     * Each factory and the player are built only on the first call, so later calls only replace
     * the activity. This also limits createHttpDataSourceFactory to one run, and thus one
     * SimpleCache on its folder, which ExoPlayer allows only once per directory.
     */
    public void initializePlayer(TGXCordovaPluginActivity activity) {
        if (httpDataSourceFactory == null) {
            httpDataSourceFactory = new ProgressiveMediaSource.Factory(createHttpDataSourceFactory(activity));
        }
        if (defaultDataSourceFactory == null) {
            defaultDataSourceFactory = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(activity, "Exoplayer-local"));
        }
        if (player == null) {
            player = new SimpleExoPlayer.Builder(activity).build();
            // REPEAT_MODE_ONE loops the current item, so a prepared video restarts when it ends.
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
        }
        this.activity = activity;
    }

    private static DataSource.Factory createHttpDataSourceFactory(Context context) {
        // The cache lives in <app cache>/media/media; the outer folder is created here if it is
        // absent.
        File cacheDir = new File(context.getCacheDir(), "media");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Upstream HTTP source: the user agent gets USER_AGENT_SUFFIX appended, transfers are
        // logged under "VideoNetworkRequest", and the final true lets redirects cross between http
        // and https.
        DefaultHttpDataSourceFactory upstreamFactory = new DefaultHttpDataSourceFactory(
                TGXUtils.getUserAgent() + USER_AGENT_SUFFIX,
                new VideoTransferLogger(new TGXLogger("VideoNetworkRequest")),
                CONNECT_TIMEOUT_MILLIS,
                READ_TIMEOUT_MILLIS,
                true);
        // Evicts least recently used content once the cache passes VIDEO_CACHE_SIZE; the cache
        // index is kept in an ExoPlayer database for this context.
        SimpleCache cache = new SimpleCache(
                new File(cacheDir, "media"),
                new LeastRecentlyUsedCacheEvictor(VIDEO_CACHE_SIZE),
                new ExoDatabaseProvider(context));

        // Reads try the cache first through the logged FileDataSource; misses go to
        // upstreamFactory and are written back through the cache sink. FLAG_BLOCK_ON_CACHE makes a
        // read wait when another reader holds the same span, instead of bypassing the cache. No
        // cache event listener is set.
        return new CacheDataSourceFactory(
                cache,
                upstreamFactory,
                new FileDataSource.Factory().setListener(new VideoTransferLogger(new TGXLogger("VideoCacheRead"))),
                new CacheDataSinkFactory(cache, MAX_VIDEO_SIZE_TO_CACHE),
                CacheDataSource.FLAG_BLOCK_ON_CACHE,
                null
        );
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * Each argument left null keeps that setting unchanged. Muting first saves the current
     * non-zero volume so unmuting can restore it. Example: at volume 0.6, mute sets
     * lastMediaVolume to 0.6 and volume to 0; unmute sees getVolume() as 0, keeps lastMediaVolume
     * at 0.6 and sets volume back to 0.6.
     */
    public void updatePlayer(@Nullable Boolean pauseVideo, @Nullable Boolean muteAudio) {
        SimpleExoPlayer player = this.player;
        if (player == null) {
            return;
        }
        if(pauseVideo != null) {
            // pauseVideo true stops playback; false resumes it, or starts it once the source is
            // ready.
            player.setPlayWhenReady(!pauseVideo);
        }
        if(muteAudio != null) {
            float mediaVolume = player.getVolume();
            if (mediaVolume != 0) {
                lastMediaVolume = mediaVolume;
            }
            player.setVolume(muteAudio ? 0 : lastMediaVolume);
        }
    }

    /**
     * One worker and an unbounded queue, so HEAD checks run one at a time in submission order.
     * allowCoreThreadTimeOut below lets that single thread exit after 1000 ms idle.
     */
    private static final ThreadPoolExecutor videoLoadExecutor = new ThreadPoolExecutor(1, 1,
            1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory("Video-Auth-Checker"));
    static {
        videoLoadExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Requires initializePlayer first, because both player and activity are used in the completion
     * stage.
     */
    public void setDefaultMediaSource(Uri videoUri, Runnable showErrorRunnable) {
        String uriString = videoUri.toString();

        CompletableFuture
                .supplyAsync(TGXUtils.asSupplier(() -> verifyCredentials(uriString)), videoLoadExecutor)
                .whenCompleteAsync((unused, ex) -> {
                    if (ex != null) {
                        logger.log(Log.ERROR, ex, "Error in fetching head request before video load: uri=%s", uriString);
                        // An error while the network is up runs showErrorRunnable and leaves the
                        // player unprepared. With no network, the failure is only logged and the
                        // source is still built and prepared, so an http(s) URI can still play
                        // from the cache.
                        if (TGXUtils.isNetworkAvailable(activity)) {
                            showErrorRunnable.run();
                            return;
                        }
                    }

                    MediaSource source = buildMediaSource(videoUri);
                    player.prepare(source);
                }, runnable -> TGXDispatch.runOnUiThreadIfNotDestroyed(activity, runnable));
    }

    /**
     * Returns Void so it can feed supplyAsync; TGXUtils adjusts the connection with false after
     * the method is set.
     */
    private Void verifyCredentials(String uriString) throws IOException {
        //"Head" the file to verify credentials
        URLConnection connection = TGXUtils.openConnection(
                new URL(uriString),
                url -> {
                    // Only HTTP connections get the HEAD method; other URL schemes keep their
                    // default request.
                    if (url instanceof HttpURLConnection) {
                        ((HttpURLConnection) url).setRequestMethod("HEAD");
                    }
                    TGXUtils.adjustURLConnection(url, false);
                });
        try {
            TGXUtils.throwOnNonSuccessResponse(connection);
        } catch (IOException e) {
            // On failure, every check still waiting on videoLoadExecutor is dropped before
            // rethrowing. Those futures never complete, so the matching setDefaultMediaSource
            // calls neither show an error nor prepare a source.
            videoLoadExecutor.getQueue().clear();
            throw e;
        }
        return null;
    }

    private MediaSource buildMediaSource(Uri uri) {
        // startsWith("http") covers both http and https, which go through the cached HTTP factory.
        // Any other scheme, such as file or content, uses the uncached local factory.
        if (uri.getScheme().startsWith("http")) {
            logger.log(Log.DEBUG, "Building http DataSource for resource uri=%s", uri);
            return httpDataSourceFactory.createMediaSource(uri);
        }
        logger.log(Log.DEBUG, "Building default DataSource for resource uri=%s", uri);
        return defaultDataSourceFactory.createMediaSource(uri);
    }

    public PlayerView getPreviousPlayerView() {
        return previousPlayerView;
    }

    public void setPreviousPlayerView(PlayerView previousPlayerView) {
        this.previousPlayerView = previousPlayerView;
    }

    /**
     * Logs a transfer only when VERBOSE is loggable, so dataSpecAsString is not built otherwise;
     * onBytesTransferred logs nothing.
     */
    private static final class VideoTransferLogger implements TransferListener {
        private final TGXLogger logger;

        VideoTransferLogger(TGXLogger logger) {
            this.logger = logger;
        }
        @Override
        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            if (logger.isLoggable(Log.VERBOSE)) {
                logger.log(Log.VERBOSE, "onTransferInitializing: dataSpec=%s", dataSpecAsString(dataSpec));
            }
        }

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            if (logger.isLoggable(Log.VERBOSE)) {
                logger.log(Log.VERBOSE, "onTransferStart: dataSpec=%s", dataSpecAsString(dataSpec));
            }
        }

        @Override
        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        }

        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            if (logger.isLoggable(Log.VERBOSE)) {
                logger.log(Log.VERBOSE, "onTransferEnd: dataSpec=%s", dataSpecAsString(dataSpec));
            }
        }

        /**
         * Formats a DataSpec's request fields into one line, or returns "null" when none is given.
         */
        private static String dataSpecAsString(@Nullable DataSpec dataSpec) {
            return dataSpec != null
                    ? "{" +
                    "httpMethod=" + dataSpec.getHttpMethodString() +
                    ", uri=" + dataSpec.uri +
                    ", absoluteStreamPosition=" + dataSpec.absoluteStreamPosition +
                    ", position=" + dataSpec.position +
                    ", length=" + dataSpec.length +
                    ", key=" + dataSpec.key +
                    ", flags=" + dataSpec.flags +
                    '}'
                    : "null";
        }
    }
}
