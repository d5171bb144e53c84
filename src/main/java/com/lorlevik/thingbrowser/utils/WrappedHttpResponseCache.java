/*
 * Installs an HTTP response cache in an "http" folder under the app cache directory, wraps it in a
 * ResponseCache subclass and makes the wrapper the process-wide default, so URLConnection lookups
 * and stores pass through get and put. Both calls forward to the wrapped cache, going through
 * verboseGet or verbosePut when the static verbose flag is set, which log hits, misses, stores and
 * failures with Authorization values masked. put also declines responses on connections whose
 * User-Agent ends in " ExoPlayer" unless the code is 302 or 307. Instances exist only through
 * install, since the constructor is private.
 */
package com.lorlevik.thingbrowser.utils;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.io.File;
import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Delegates to {@link HttpResponseCache} for purposes of being the system cache ({@link
 * #install(Context)}). Optional logging of HTTP (only), if {@link #setVerbose(boolean)} is true.
 *
 * <p>Thread safe, except for mutation of {@linkplain #setVerbose(boolean) verbosity state}.
 */
public final class WrappedHttpResponseCache extends ResponseCache {
  private static final TGXLogger log = new TGXLogger("HttpResponseCache");

  /**
   * 300 * 1024 * 1024 = 314,572,800 bytes; the product is computed in int, which it fits, before
   * widening to long.
   */
  private static final long httpCacheSize = 300 * 1024 * 1024;

  /**
   * Static, so one flag governs every instance; get and put read it once per call to pick the
   * plain or the logging path.
   */
  private static boolean verbose;

  /**
   * Installs {@link WrappedHttpResponseCache} as the {@linkplain
   * ResponseCache#getDefault() default} system cache. Verbose logging is controlled by
   * {@link #setVerbose(boolean)}.
   */
  public static void install(Context context) {
    try {
      File cacheDir = new File(context.getCacheDir(), "http");
      // The mkdirs result is ignored and existence is checked again instead, so a folder created
      // by another caller in between still counts as success.
      if (!cacheDir.exists()) {
        cacheDir.mkdirs();
        if (!cacheDir.exists()) {
          throw new IOException("Could not create " + cacheDir);
        }
      }
      WrappedHttpResponseCache wrappedCache =
          new WrappedHttpResponseCache(HttpResponseCache.install(cacheDir, httpCacheSize));
      ResponseCache.setDefault(wrappedCache);
    } catch (IOException e) {
      // Failure is logged and swallowed; the app runs on without this wrapper as default.
      log.e("Failed to install HTTP cache", e);
      TGXUtils.interruptThreadIfAppropriate(e);
    }
  }

  private final HttpResponseCache httpResponseCache;

  private WrappedHttpResponseCache(HttpResponseCache httpResponseCache) {
    this.httpResponseCache = httpResponseCache;
  }

  /**
   * Turns {@linkplain #get(URI, String, Map) verbose} cache get logging and {@linkplain
   * #put(URI, URLConnection) put} logging on/off.
   *
   * <p>This is not thread safe.
   */
  public static void setVerbose(boolean enabled) {
    verbose = enabled;
  }

  @Override
  public CacheResponse get(
      URI uri,
      String rqstMethod,
      Map<String, List<String>> rqstHeaders) throws IOException {
    CacheResponse result;
    if (verbose) {
      result = verboseGet(uri, rqstMethod, rqstHeaders);
    } else {
      result = httpResponseCache.get(uri, rqstMethod, rqstHeaders);
    }
    return result;
  }

  private CacheResponse verboseGet(
      URI uri,
      String rqstMethod,
      Map<String, List<String>> rqstHeaders) throws IOException {
    try {
      CacheResponse result = httpResponseCache.get(uri, rqstMethod, rqstHeaders);
      if (result != null) {
        // The level check comes first so the sanitized header string is built only when it will be
        // logged.
        if (log.isLoggable(Log.DEBUG)) {
          log.log(Log.DEBUG, "get(%s, %s, %s): FOUND (responseHeaders=%s)",
              uri, rqstMethod, toSanitizedString(rqstHeaders), result.getHeaders());
        }
      } else if (log.isLoggable(Log.VERBOSE)) {
        log.log(Log.VERBOSE, "get(%s, %s, %s): not found",
            uri, rqstMethod, toSanitizedString(rqstHeaders));
      }
      return result;
    } catch (Throwable e) {
      if (log.isLoggable(Log.WARN)) {
        log.log(Log.WARN, e, "get(%s, %s, %s): failed",
            uri, rqstMethod, toSanitizedString(rqstHeaders));
      }
      throw e;
    }
  }

  private static String toSanitizedString(Map<String, List<String>> rqstHeadersMap) {
    if (rqstHeadersMap == null)
      return "null";
    Iterator<Map.Entry<String,List<String>>> entryIter = rqstHeadersMap.entrySet().iterator();
    if (!entryIter.hasNext())
      return "{}";

    StringBuilder sb = new StringBuilder(256);
    sb.append('{');
    // The loop leaves only through the return when the iterator runs out; the empty check above
    // makes the first next() call valid.
    for (;;) {
      Map.Entry<String, List<String>> e = entryIter.next();
      String key = e.getKey();
      sb.append(key);
      sb.append('=');
      sb.append("Authorization".equalsIgnoreCase(key)
          ? "SECURED_INFORMATION" : e.getValue());
      if (!entryIter.hasNext())
        return sb.append('}').toString();
      sb.append(',').append(' ');
    }
  }

  @Override
  public CacheRequest put(URI uri, URLConnection conn) throws IOException {
    // Skip caching ExoPlayer responses other than redirects
    if (isExoPlayerNonRedirect(conn)) {
      if (verbose && log.isLoggable(Log.DEBUG)) {
        log.log(Log.DEBUG, "Not caching ExoPlayer request: uri=%s, method=%s, requestHeaders=%s, "
                + "responseCode=%s, responseHeaders=%s",
            uri, getRequestMethod(conn), toSanitizedString(conn.getRequestProperties()),
            getResponseCodeString(conn), conn.getHeaderFields());
      }
      // Returning null tells the URL stack not to store this response.
      return null;
    }

    CacheRequest result;
    if (verbose) {
      result = verbosePut(uri, conn);
    } else {
      result = httpResponseCache.put(uri, conn);
    }
    return result;
  }

  /** Returns true for ExoPlayer requests whose response is not a temporary redirect. */
  private static boolean isExoPlayerNonRedirect(URLConnection conn) {
    String userAgent = conn.getRequestProperty("User-Agent");
    if (userAgent == null) return false;
    if (!userAgent.endsWith(" ExoPlayer")) return false;
    // getResponseCode yields 0 for non-HTTP connections and -1 on failure; neither is a redirect,
    // so such ExoPlayer connections are skipped too. Example: "App/1.0 ExoPlayer" with 200 returns
    // true, with 302 returns false.
    int responseCode = getResponseCode(conn);
    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) return false;
    if (responseCode == 307 /* HTTP_TEMP_REDIRECT */) return false;
    return true;
  }

  /**
   * Returns the HTTP response code, 0 if not an HTTP connection, or -1 if reading it failed.
   */
  private static int getResponseCode(URLConnection conn) {
    try {
      return (conn instanceof HttpURLConnection)
          ? ((HttpURLConnection) conn).getResponseCode() : 0;
    } catch (IOException e) {
      log.w("getResponseCode() failed", e);
      TGXUtils.interruptThreadIfAppropriate(e);
      return -1;
    }
  }

  private CacheRequest verbosePut(URI uri, URLConnection conn) throws IOException {
    try {
      CacheRequest result = httpResponseCache.put(uri, conn);
      // One level serves both check and log: DEBUG when the wrapped cache accepted the response,
      // VERBOSE when it returned null.
      if (log.isLoggable(result != null ? Log.DEBUG : Log.VERBOSE)) {
        log.log(result != null ? Log.DEBUG : Log.VERBOSE,
            "put(%s, {method=%s, requestHeaders=%s, responseCode=%s, responseHeaders=%s}): %s",
            uri, getRequestMethod(conn), toSanitizedString(conn.getRequestProperties()),
            getResponseCodeString(conn), conn.getHeaderFields(),
                result != null ? "CACHING" : "not caching");
      }
      return result;
    } catch (Throwable e) {
      if (log.isLoggable(Log.WARN)) {
        log.log(Log.WARN, e,
            "put(%s, {method=%s, requestHeaders=%s, responseCode=%s, responseHeaders=%s}): "
                + "failed",
            uri, getRequestMethod(conn), toSanitizedString(conn.getRequestProperties()),
            getResponseCodeString(conn), conn.getHeaderFields());
      }
      throw e;
    }
  }

  private static String getRequestMethod(URLConnection conn) {
    // Non-HTTP connections have no method, so "N/A" fills the log field.
    return (conn instanceof HttpURLConnection)
        ? ((HttpURLConnection) conn).getRequestMethod() : "N/A";
  }

  private static String getResponseCodeString(URLConnection conn) {
    try {
      // Unlike getResponseCode, failures become "?" here rather than -1, since the value only
      // feeds log text.
      return (conn instanceof HttpURLConnection)
          ? Integer.toString(((HttpURLConnection) conn).getResponseCode()) : "N/A";
    } catch (IOException e) {
      log.w("getResponseCodeString() failed", e);
      TGXUtils.interruptThreadIfAppropriate(e);
      return "?";
    }
  }
}
