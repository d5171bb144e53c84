package com.lorlevik.thingx.cordova.plugin.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuItemCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorlevik.thingx.cordova.plugin.vuforia.InitErrorCode;
import com.lorlevik.vuforiaview.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import java9.util.concurrent.CompletableFuture;
import java9.util.concurrent.CompletionException;
import java9.util.function.Supplier;

/**
 * Static helpers shared by the plugin and the app: device checks, resources, networking, files,
 * futures and Cordova callbacks.
 */
public final class TGXUtils {

    private static final TGXLogger log = new TGXLogger(TGXUtils.class);

    /** Where TGXAndroidPlatformDelegate.downloadToFile keeps the downloaded dataset files. */
    private static final String DATA_SET_DIR = "tmp/VuforiaDataSetFiles";
    private static final String ANDROID_ASSET_PATH = "/android_asset/";
    private static final String RAW_RESOURCE_PATH = "/raw/";
    private static final int BUFFER_SIZE = 8192;

    private static final ThreadLocal<Boolean> javaHttpAuthPromptingDisabled = new ThreadLocal<>();
    private static volatile String appName = "TGX";

    private TGXUtils() {
        // Not instantiable
    }

    // ---------------------------------------------------------------- device and app

    private static boolean manufacturerStartsWith(String prefix) {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.ROOT).startsWith(prefix);
    }

    public static boolean isOnRealWearDevice() {
        return manufacturerStartsWith("realwear");
    }

    public static boolean isOnDalvefenDevice() {
        return manufacturerStartsWith("dalvefen");
    }

    /**
     * Head-mounted tablets are the RealWear and the Dalvefen devices.
     */
    public static boolean isOnHeadMountedTabletDevice() {
        return isOnRealWearDevice() || isOnDalvefenDevice();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns null when the package is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Sets the product token that starts the User-Agent of the app's own requests.
     */
    public static void setAppName(String name) {
        appName = name;
    }

    /**
     * The app name followed by the platform's default agent, e.g. "VuforiaView Dalvik/2.1.0 (Linux; ...)".
     */
    public static String getUserAgent() {
        String systemAgent = System.getProperty("http.agent");
        return systemAgent == null || systemAgent.isEmpty() ? appName : appName + " " + systemAgent;
    }

    public static void setUserAgent(URLConnection connection) {
        connection.setRequestProperty("User-Agent", getUserAgent());
    }

    // ---------------------------------------------------------------- resources and UI

    public static String getString(Context context, int resId, Object... formatArgs) {
        return formatArgs == null || formatArgs.length == 0 ? context.getString(resId)
                : context.getString(resId, formatArgs);
    }

    public static String getQuantityString(Context context, int resId, int quantity, Object... formatArgs) {
        return context.getResources().getQuantityString(resId, quantity, formatArgs);
    }

    public static int convertDipToPixels(Resources resources, float dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics()));
    }

    /**
     * Returns the whole asset as UTF-8 text, or null if it cannot be read.
     */
    public static String readAssetFile(String assetPath, Context context) {
        try (InputStream inputStream = context.getAssets().open(assetPath)) {
            return readAsUtf8String(inputStream, -1);
        } catch (IOException e) {
            log.log(Log.ERROR, e, "Could not read asset %s", assetPath);
            interruptThreadIfAppropriate(e);
            return null;
        }
    }

    public static String getInitializationErrorString(Context context, int vuforiaInitCode) {
        final int resId;
        switch (InitErrorCode.getVuforiaInitStatusCode(vuforiaInitCode)) {
            case INIT_DEVICE_NOT_SUPPORTED: resId = R.string.init_error_device_not_supported; break;
            case INIT_NO_CAMERA_ACCESS: resId = R.string.init_error_no_camera_access; break;
            case INIT_LICENSE_ERROR_MISSING_KEY: resId = R.string.init_error_license_missing_key; break;
            case INIT_LICENSE_ERROR_INVALID_KEY: resId = R.string.init_error_license_invalid_key; break;
            case INIT_LICENSE_ERROR_NO_NETWORK_PERMANENT: resId = R.string.init_error_license_no_network_permanent; break;
            case INIT_LICENSE_ERROR_NO_NETWORK_TRANSIENT: resId = R.string.init_error_license_no_network_transient; break;
            case INIT_LICENSE_ERROR_CANCELED_KEY: resId = R.string.init_error_license_canceled_key; break;
            case INIT_LICENSE_ERROR_PRODUCT_TYPE_MISMATCH: resId = R.string.init_error_license_product_type_mismatch; break;
            case INIT_EXTERNAL_DEVICE_NOT_DETECTED: resId = R.string.init_error_external_device_not_detected; break;
            case INIT_VUFORIA_DRIVER_FAILED: resId = R.string.init_error_vuforia_driver_failed; break;
            case INIT_LICENSE_ERROR_BAD_REQUEST: resId = R.string.init_error_license_bad_request; break;
            default: resId = R.string.init_error_unknown; break;
        }
        return getString(context, resId);
    }

    /**
     * On RealWear the voice commands of a popup menu are its items' descriptions, so each item
     * gets its title as content description. Elsewhere nothing changes.
     */
    public static void workAroundForPopupMenuVoiceCommandOnRW(PopupMenu popupMenu) {
        if (!isOnRealWearDevice()) {
            return;
        }
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            MenuItem item = popupMenu.getMenu().getItem(i);
            MenuItemCompat.setContentDescription(item, item.getTitle());
        }
    }

    /**
     * Dismisses the dialog only while it is showing and its activity is still alive.
     */
    public static void dismissAlertDialog(Activity activity, Dialog dialog) {
        if (dialog != null && dialog.isShowing() && activity != null && !activity.isFinishing()
                && !activity.isDestroyed()) {
            dialog.dismiss();
        }
    }

    /**
     * Sends a key down and a key up to the view; true if either was handled.
     */
    public static boolean dispatchKeyPress(View view, int keyCode, int metaState) {
        long now = SystemClock.uptimeMillis();
        boolean handled = view.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        return view.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState)) || handled;
    }

    /**
     * Shows the text centred in the bar when it fits between the views on both sides of the
     * centre; otherwise it fills the space between the pre and post views (RelativeLayout rules).
     */
    public static void centerTextInView(View bar, TextView titleView, View preView, View postView, String text,
                                        int preViewId, int postViewId) {
        titleView.setText(text);
        int barWidth = bar.getWidth();
        int preEnd = preView == null || preView.getVisibility() == View.GONE ? 0 : preView.getRight();
        int postStart = postView == null || postView.getVisibility() == View.GONE ? barWidth : postView.getLeft();
        float textWidth = titleView.getPaint().measureText(text == null ? "" : text)
                + titleView.getPaddingLeft() + titleView.getPaddingRight();
        boolean fitsCentred = textWidth <= barWidth - 2 * Math.max(preEnd, barWidth - postStart);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        if (fitsCentred) {
            params.removeRule(RelativeLayout.END_OF);
            params.removeRule(RelativeLayout.START_OF);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.END_OF, preViewId);
            params.addRule(RelativeLayout.START_OF, postViewId);
        }
        titleView.setLayoutParams(params);
    }

    public static Bitmap getQRCodeBitmap(String text, int width, int height) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap getBitmap(Context context, String url, long maxBytes, int reqWidth, int reqHeight)
            throws ImageFormatNotSupportedException {
        return getBitmap(context, url, maxBytes, reqWidth, reqHeight, false);
    }

    public static Bitmap getBitmap(Context context, String url, long maxBytes, int reqWidth, int reqHeight,
                                   boolean forceRefresh) throws ImageFormatNotSupportedException {
        return getBitmap(context, url, maxBytes, reqWidth, reqHeight, forceRefresh, true, true);
    }

    /**
     * Loads the image at the URL (any URL {@link #getInputStream(Context, URL)} serves), reading
     * at most maxBytes (-1: no limit), and decodes it subsampled by a power of two so that it stays
     * at least reqWidth x reqHeight (a size of 0 or less means no limit). Returns null when the
     * image cannot be loaded.
     *
     * @param scaleToFit         also scale the result down to fit inside reqWidth x reqHeight
     * @param throwIfUnsupported throw ImageFormatNotSupportedException when the loaded bytes are
     *                           not a decodable image, instead of returning null
     */
    public static Bitmap getBitmap(Context context, String url, long maxBytes, int reqWidth, int reqHeight,
                                   boolean forceRefresh, boolean scaleToFit, boolean throwIfUnsupported)
            throws ImageFormatNotSupportedException {
        final byte[] data;
        try (InputStream inputStream = getInputStream(context, new URL(url), null, maxBytes, forceRefresh, null)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            copy(inputStream, outputStream, maxBytes);
            data = outputStream.toByteArray();
        } catch (IOException e) {
            log.log(Log.WARN, e, "Could not load image %s", url);
            interruptThreadIfAppropriate(e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            log.log(Log.WARN, "Image format of %s (%d bytes) not supported", url, data.length);
            if (throwIfUnsupported) {
                throw new ImageFormatNotSupportedException();
            }
            return null;
        }
        int sampleSize = 1;
        while ((reqWidth <= 0 || options.outWidth / (sampleSize * 2) >= reqWidth)
                && (reqHeight <= 0 || options.outHeight / (sampleSize * 2) >= reqHeight)
                && (reqWidth > 0 || reqHeight > 0)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap != null && scaleToFit && reqWidth > 0 && reqHeight > 0
                && (bitmap.getWidth() > reqWidth || bitmap.getHeight() > reqHeight)) {
            float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    // ---------------------------------------------------------------- threads and futures

    /**
     * Sets the current thread's interrupt flag again if the throwable, or one of its causes, came
     * from an interruption.
     */
    public static void interruptThreadIfAppropriate(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof InterruptedException || isNonTimeoutInterruptedIOException(t)) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * A timeout is also an InterruptedIOException, but no interruption.
     */
    public static boolean isNonTimeoutInterruptedIOException(Throwable throwable) {
        return throwable instanceof InterruptedIOException && !(throwable instanceof SocketTimeoutException);
    }

    /**
     * The last throwable of the cause chain; null for null.
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    /**
     * Checked exceptions thrown by the supplier are rethrown wrapped in a CompletionException.
     */
    public static <T> Supplier<T> asSupplier(ThrowingSupplier<T> supplier) {
        return () -> {
            try {
                return supplier.get();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        };
    }

    public static CompletionException asCompletionException(Throwable throwable) {
        return throwable instanceof CompletionException ? (CompletionException) throwable
                : new CompletionException(throwable);
    }

    /**
     * Like CompletableFuture.supplyAsync, but cancel(true) on the returned future interrupts the
     * thread running the supplier.
     */
    public static <T> CompletableFuture<T> supplyAsyncInterruptibly(Supplier<T> supplier, Executor executor) {
        InterruptibleFuture<T> future = new InterruptibleFuture<>();
        executor.execute(() -> future.run(supplier));
        return future;
    }

    private static final class InterruptibleFuture<T> extends CompletableFuture<T> {
        private Thread runner; // guarded by this

        void run(Supplier<T> supplier) {
            synchronized (this) {
                if (isDone()) {
                    return;
                }
                runner = Thread.currentThread();
            }
            try {
                complete(supplier.get());
            } catch (Throwable t) {
                completeExceptionally(asCompletionException(t));
            } finally {
                // Under the lock, so no interrupt from cancel reaches the thread's next task.
                synchronized (this) {
                    runner = null;
                }
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            boolean cancelled = super.cancel(mayInterruptIfRunning);
            if (cancelled && mayInterruptIfRunning) {
                synchronized (this) {
                    if (runner != null) {
                        runner.interrupt();
                    }
                }
            }
            return cancelled;
        }
    }

    /**
     * A future that completes like the source, but whose cancellation leaves the source alone.
     */
    public static <T> CompletableFuture<T> getSeparateFutureForCaller(CompletableFuture<T> source) {
        return source.copy();
    }

    public static <T> void completeWith(CompletableFuture<T> target, CompletableFuture<? extends T> source) {
        source.whenComplete((value, throwable) -> {
            if (throwable != null) {
                target.completeExceptionally(throwable);
            } else {
                target.complete(value);
            }
        });
    }

    /**
     * The value of a normally completed future, else its state.
     */
    public static String toString(CompletableFuture<?> future) {
        if (future == null) {
            return "null";
        } else if (future.isCancelled()) {
            return "<cancelled>";
        } else if (future.isCompletedExceptionally()) {
            return "<failed>";
        } else if (future.isDone()) {
            return String.valueOf(future.join());
        }
        return "<pending>";
    }

    // ---------------------------------------------------------------- HTTP and IO

    @FunctionalInterface
    public interface URLConnectionConsumer {
        void accept(URLConnection urlConnection) throws IOException;
    }

    /**
     * An HTTP answer outside 2xx; extraInformation is the error body, if any.
     */
    public static class HttpResponseException extends IOException {
        public final int httpResponseCode;
        public final String extraInformation;

        public HttpResponseException(int httpResponseCode, String extraInformation) {
            super("Non-successful HTTP status code " + httpResponseCode);
            this.httpResponseCode = httpResponseCode;
            this.extraInformation = extraInformation;
        }
    }

    public static URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    /**
     * Opens the connection and lets the consumer set it up; nothing is sent yet.
     */
    public static URLConnection openConnection(URL url, URLConnectionConsumer consumer) throws IOException {
        URLConnection connection = openConnection(url);
        consumer.accept(connection);
        return connection;
    }

    /**
     * The app's set-up of an HTTP request: its User-Agent, the web view's cookies for the URL and,
     * with forceRefresh, no answer from the HTTP cache.
     */
    public static void adjustURLConnection(URLConnection connection, boolean forceRefresh) {
        if (!(connection instanceof HttpURLConnection)) {
            return;
        }
        setUserAgent(connection);
        try {
            String cookies = CookieManager.getInstance().getCookie(connection.getURL().toString());
            if (cookies != null && !cookies.isEmpty()) {
                connection.setRequestProperty("Cookie", cookies);
            }
        } catch (RuntimeException e) {
            // CookieManager throws when no WebView implementation is available.
            log.log(Log.WARN, e, "No cookies for %s", connection.getURL());
        }
        if (forceRefresh) {
            connection.addRequestProperty("Cache-Control", "no-cache");
        }
    }

    /**
     * Throws HttpResponseException, carrying the error body, for an HTTP status outside 2xx.
     */
    public static void throwOnNonSuccessResponse(URLConnection connection) throws IOException {
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            int responseCode = getResponseCode(httpConnection);
            if (responseCode / 100 != 2) {
                String body;
                try (InputStream errorStream = getErrorStream(httpConnection)) {
                    body = readAsUtf8String(errorStream, -1);
                }
                throw new HttpResponseException(responseCode, body.isEmpty() ? null : body);
            }
        }
    }

    public static int getResponseCode(HttpURLConnection connection) throws IOException {
        return connection.getResponseCode();
    }

    /**
     * -1 if unknown.
     */
    public static long getContentLength(URLConnection connection) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? connection.getContentLengthLong()
                : connection.getContentLength();
    }

    public static InputStream getInputStream(URLConnection connection) throws IOException {
        return connection.getInputStream();
    }

    /**
     * Never null: an empty stream when there is no error body.
     */
    public static InputStream getErrorStream(HttpURLConnection connection) {
        InputStream errorStream = connection.getErrorStream();
        return errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]);
    }

    public static InputStream getInputStream(Context context, URL url) throws IOException {
        return getInputStream(context, url, null, -1, false, null);
    }

    public static InputStream getInputStream(Context context, URL url, long[] contentLengthOut) throws IOException {
        return getInputStream(context, url, contentLengthOut, -1, false, null);
    }

    /**
     * Opens file:///android_asset/&lt;path&gt; from the assets, file:///raw/&lt;name&gt;.&lt;ext&gt; from
     * the raw resource &lt;name&gt;, and any other URL through a connection set up by
     * {@link #adjustURLConnection} and then by onNewConnection; a non-2xx HTTP answer throws
     * HttpResponseException.
     *
     * @param contentLengthOut if not null, gets the content length (-1 if unknown) in [0]
     * @param maxBytes         a larger announced content length throws an IOException; -1: no limit
     */
    public static InputStream getInputStream(Context context, URL url, long[] contentLengthOut, long maxBytes,
                                             boolean forceRefresh, URLConnectionConsumer onNewConnection)
            throws IOException {
        final InputStream inputStream;
        long contentLength = -1;
        String path = url.getPath();
        if ("file".equals(url.getProtocol()) && path != null && path.startsWith(ANDROID_ASSET_PATH)) {
            inputStream = context.getAssets().open(Uri.decode(path.substring(ANDROID_ASSET_PATH.length())));
            contentLength = inputStream.available();
        } else if ("file".equals(url.getProtocol()) && path != null && path.startsWith(RAW_RESOURCE_PATH)) {
            String name = path.substring(RAW_RESOURCE_PATH.length());
            int dot = name.lastIndexOf('.');
            name = dot >= 0 ? name.substring(0, dot) : name;
            int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            if (resId == 0) {
                throw new java.io.FileNotFoundException("No raw resource for " + url);
            }
            inputStream = context.getResources().openRawResource(resId);
            contentLength = inputStream.available();
        } else {
            URLConnection connection = openConnection(url, c -> {
                adjustURLConnection(c, forceRefresh);
                if (onNewConnection != null) {
                    onNewConnection.accept(c);
                }
            });
            throwOnNonSuccessResponse(connection);
            contentLength = getContentLength(connection);
            inputStream = getInputStream(connection);
        }
        if (maxBytes >= 0 && contentLength > maxBytes) {
            inputStream.close();
            throw new IOException("Content of " + url + " has " + contentLength + " bytes, more than " + maxBytes);
        }
        if (contentLengthOut != null) {
            contentLengthOut[0] = contentLength;
        }
        return inputStream;
    }

    /**
     * Reads the whole stream; expectedLength (-1 if unknown) only sizes the buffer.
     */
    public static String readAsUtf8String(InputStream inputStream, long expectedLength) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
                expectedLength > 0 && expectedLength < Integer.MAX_VALUE ? (int) expectedLength : BUFFER_SIZE);
        copy(inputStream, outputStream, -1);
        return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String readAsUtf8String(Context context, URL url) throws IOException {
        long[] contentLength = {-1};
        try (InputStream inputStream = getInputStream(context, url, contentLength)) {
            return readAsUtf8String(inputStream, contentLength[0]);
        }
    }

    /**
     * Stores what the URL serves in the target file; false on any failure, including an interrupt.
     */
    public static boolean downloadToFile(Context context, String url, File target) {
        try (InputStream inputStream = getInputStream(context, new URL(url));
             OutputStream outputStream = new FileOutputStream(target)) {
            copy(inputStream, outputStream, -1);
            return true;
        } catch (IOException e) {
            log.log(Log.WARN, e, "Download of %s to %s failed", url, target);
            interruptThreadIfAppropriate(e);
            return false;
        }
    }

    /**
     * Copies at most maxBytes (-1: no limit) and stops with InterruptedIOException when the thread
     * is interrupted.
     */
    private static void copy(InputStream in, OutputStream out, long maxBytes) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Interrupted while reading");
            }
            total += n;
            if (maxBytes >= 0 && total > maxBytes) {
                throw new IOException("More than " + maxBytes + " bytes");
            }
            out.write(buffer, 0, n);
        }
    }

    public static boolean isJavaHttpAuthPromptingDisabled() {
        return Boolean.TRUE.equals(javaHttpAuthPromptingDisabled.get());
    }

    /**
     * Per thread: whether a java.net.Authenticator may ask the user for credentials for requests
     * made on this thread.
     */
    public static void setJavaHttpAuthPromptingDisabled(boolean disabled) {
        javaHttpAuthPromptingDisabled.set(disabled);
    }

    // ---------------------------------------------------------------- files

    public static File getCanonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            log.log(Log.WARN, e, "Could not make %s canonical", file);
            return file.getAbsoluteFile();
        }
    }

    public static String getCanonicalPath(String path) {
        return getCanonicalFile(new File(path)).getPath();
    }

    /**
     * The path itself if it exists, else its nearest existing ancestor: StatFs needs an existing
     * path, and a failed write may be for a directory that was never created.
     */
    public static String getExistingAncestorPath(String path) {
        File file = new File(path);
        while (!file.exists() && file.getParentFile() != null) {
            file = file.getParentFile();
        }
        return file.getPath();
    }

    /**
     * Whether the file lies inside the directory; both paths must already be canonical.
     */
    public static boolean canonicalDirIsCanonicalFileParent(String canonicalDirPath, String canonicalFilePath) {
        String prefix = canonicalDirPath.endsWith(File.separator) ? canonicalDirPath
                : canonicalDirPath + File.separator;
        return canonicalFilePath.startsWith(prefix);
    }

    public static boolean canonicalDirIsCanonicalFileParent(File canonicalDir, File canonicalFile) {
        return canonicalDirIsCanonicalFileParent(canonicalDir.getPath(), canonicalFile.getPath());
    }

    /**
     * Deletes the files and directories with their contents; null entries are skipped.
     */
    public static void deleteFiles(TGXLogger logger, File... files) {
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file == null) {
                continue;
            }
            if (file.isDirectory()) {
                deleteFiles(logger, file.listFiles());
            }
            if (file.exists() && !file.delete()) {
                logger.log(Log.WARN, "Could not delete %s", file);
            }
        }
    }

    public static void deleteDataSetFiles(Context context) {
        deleteFiles(log, new File(context.getFilesDir(), DATA_SET_DIR));
    }

    // ---------------------------------------------------------------- strings, URLs and hashes

    /**
     * UTF-8 URL decoding; a string that is not validly encoded is returned unchanged.
     */
    public static String urlDecode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            log.log(Log.DEBUG, e, "Could not URL-decode %s", s);
            return s;
        }
    }

    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // UTF-8 is always supported
        }
    }

    /**
     * Percent-encodes a decoded path, keeping its slashes.
     */
    public static String escapePath(String path) {
        return Uri.encode(path, "/");
    }

    public static String getSha1OfString(String s) {
        return getHexDigest("SHA-1", s);
    }

    public static String getSha256OfString(String s) {
        return getHexDigest("SHA-256", s);
    }

    private static String getHexDigest(String algorithm, String s) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-1 and SHA-256 are always available
        }
    }

    // ---------------------------------------------------------------- collections

    /**
     * A capacity that holds expectedSize entries at the load factor without rehashing.
     */
    public static int getInitialHashCapacity(int expectedSize, float loadFactor) {
        return (int) Math.ceil(expectedSize / loadFactor) + 1;
    }

    /**
     * Compares with each comparator in list order until one finds a difference.
     */
    public static <T> Comparator<T> compositeComparator(List<? extends Comparator<? super T>> comparators) {
        return (a, b) -> {
            for (Comparator<? super T> comparator : comparators) {
                int result = comparator.compare(a, b);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        };
    }

    // ---------------------------------------------------------------- Cordova

    public static void logActionStart(TGXLogger logger, String action, CallbackContext callbackContext, Object args) {
        logger.log(Log.DEBUG, "%s [%s] called with %s", action,
                callbackContext == null ? null : callbackContext.getCallbackId(), args);
    }

    /**
     * Errors are logged at error level, everything else at debug level.
     */
    public static void logCallbackCall(TGXLogger logger, String action, String callbackId, Object args,
                                       PluginResult pluginResult, Throwable throwable) {
        int status = pluginResult.getStatus();
        int level = status == PluginResult.Status.OK.ordinal() || status == PluginResult.Status.NO_RESULT.ordinal()
                ? Log.DEBUG : Log.ERROR;
        if (logger.isLoggable(level)) {
            int type = pluginResult.getMessageType();
            String message = type == PluginResult.MESSAGE_TYPE_ARRAYBUFFER || type == PluginResult.MESSAGE_TYPE_BINARYSTRING
                    ? "<binary>" : pluginResult.getMessage();
            logger.log(level, throwable, "%s [%s] with %s: %s %s%s", action, callbackId, args,
                    PluginResult.StatusMessages[status], message, pluginResult.getKeepCallback() ? " (kept)" : "");
        }
    }

    public static void sendOk(CallbackContext callbackContext) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public static void sendError(CallbackContext callbackContext, String message) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    /**
     * Ends a kept callback without calling it, so JavaScript drops it. Null-safe.
     */
    public static void deregisterCallbackContext(CallbackContext callbackContext) {
        if (callbackContext != null && !callbackContext.isFinished()) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
        }
    }

    @FunctionalInterface
    public interface CallbackListener {
        void onCallback(String action, String callbackId, Object args, PluginResult pluginResult, Throwable throwable);
    }

    /**
     * Passes each result on to the wrapped context and tells the listener about it, together
     * with the throwable set for the result, if any.
     */
    public static class CallbackContextWithListener extends CallbackContext {
        private final String action;
        private final CallbackContext wrapped;
        private final Object args;
        private final CallbackListener listener;
        private volatile Throwable throwable;

        public CallbackContextWithListener(CordovaWebView webView, String action, CallbackContext wrapped,
                                           Object args, CallbackListener listener) {
            super(wrapped.getCallbackId(), webView);
            this.action = action;
            this.wrapped = wrapped;
            this.args = args;
            this.listener = listener;
        }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
        }

        @Override
        public boolean isFinished() {
            return wrapped.isFinished();
        }

        @Override
        public boolean isChangingThreads() {
            return wrapped.isChangingThreads();
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            listener.onCallback(action, getCallbackId(), args, pluginResult, throwable);
            wrapped.sendPluginResult(pluginResult);
        }
    }

    /**
     * Stands for an error reported by native code, to be logged as a non-fatal.
     */
    public static class NativeExceptionError extends Error {
        public NativeExceptionError(String message) {
            super(message);
        }
    }
}
