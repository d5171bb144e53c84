package com.lorlevik.thingx.cordova.plugin.armanagement;

import android.app.Activity;
import android.net.Uri;

import com.lorlevik.thingbrowser.service.AnalyticsService;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXPluginEngine;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

/** Interface to all the Android Platform functions needed for Vuforia */
public class TGXAndroidPlatformDelegate {
  private static final TGXLogger log = new TGXLogger(TGXAndroidPlatformDelegate.class);

  /* Used in appendEscape() */
  private static final char[] hexDigits = {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  private final Activity activity;

  /**
   * Set only by the two-argument constructor; setVuforiaInitParameters() needs it to be non-null.
   */
  public TGXPluginEngine pluginEngine;

  public TGXAndroidPlatformDelegate(Activity activity) {
    this.activity = activity;
  }

  public TGXAndroidPlatformDelegate(Activity activity,
      TGXPluginEngine pluginEngine) {
    this.activity = activity;
    this.pluginEngine = pluginEngine;
  }

  /** Returns a non-null Android {@link Uri} or null if {@code url} is null. */
  private static Uri createAndroidUri(String url) {
    if (url == null) return null;
    // Note: lenient with respect to syntax errors
    return Uri.parse(url);
  }

  /** Returns a Java {@link URI}, or null if {@code url} is null or has invalid syntax. */
  private static URI createJavaURI(String url) {
    if (url == null) return null;
    try {
      return new URI(url);
    } catch (URISyntaxException e) {
      log.e("Invalid URI syntax: " + url, e);
      return null;
    }
  }

  /**
   * Always returns 0.
   */
  public int setVuforiaInitParameters(int nativeMessageTagValue, String licenseKey) {
    pluginEngine.getVuforiaManagerNativeInterface().
        nativeSetVuforiaInitParameters(activity, licenseKey);
    return 0;
  }

  /** Returns true if the URL is valid according to {@link URI}; false otherwise. */
  public boolean isUrlValid(String url) {
    return createJavaURI(url) != null;
  }

  /** Returns the URL scheme, or null if the URL is null or has no scheme. */
  public String schemeForUrl(String url) {
    // Uri.parse() does not reject malformed input, so the accessors below return whatever parts it
    // finds, or null.
    Uri uri = createAndroidUri(url);
    return uri != null ? uri.getScheme() : null;
  }

  /**
   * Returns the URL part after the scheme and before the optional fragment identifier (the first
   * "#"). Returns null if the URL is null.
   */
  public String schemeSpecificPartForUrl(String url) {
    Uri uri = createAndroidUri(url);
    return uri != null ? uri.getSchemeSpecificPart() : null;
  }

  /** Returns the URL host, or null if the URL is null or has no host. */
  public String hostForUrl(String url) {
    Uri uri = createAndroidUri(url);
    return uri != null ? uri.getHost() : null;
  }

  /** Returns the URL path, or null if the URL is null or has no path. */
  public String pathForUrl(String url) {
    Uri uri = createAndroidUri(url);
    return uri != null ? uri.getPath() : null;
  }

  /** Gets the raw URL path (i.e., un-decoded). */
  public String encodedPathForUrl(String url) {
    // Uses java.net.URI, unlike the accessors above, so input with invalid syntax yields null here
    // instead of a partial result.
    URI uri = createJavaURI(url);
    return uri != null ? uri.getRawPath() : null;
  }

  /**
   * Rebuilds the URL with newPath in place of the path. The multi-argument URI constructor quotes
   * illegal path characters, e.g. "/a b" becomes "/a%20b". Returns null for a null URL or invalid
   * components.
   */
  public String createUrlReplacingPath(String inputUrlString,
                                       String newPath) {
    Uri uri = createAndroidUri(inputUrlString);
    if (uri == null) return null;
    URI javaUri;
    try {
      // Note: accounts for path encoding
      javaUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), newPath,
          uri.getQuery(), uri.getFragment());
    } catch (URISyntaxException e) {
      log.e("Caught exception: " + e, e);
      return null;
    }
    // Java's URI class leaves multi-byte characters unescaped; percent-encode them as UTF-8.
    return encodeMultiByteUriAsAscii(javaUri.toString());
  }

  /**
   * Returns the input unchanged if every char is below 0x80. Otherwise it UTF-8 encodes the whole
   * string and percent-escapes each byte at or above 0x80, e.g. "é" gives bytes C3 A9, written as
   * "%C3%A9". ASCII chars, including existing "%XX" escapes, are copied as they are.
   */
  private static String encodeMultiByteUriAsAscii(String uri) {
    int size = uri.length();
    if (size == 0)
      return uri;
    int index = 0;
    // Cannot run past the end, because an empty string has already returned.
    while (uri.charAt(index) < 0x80) {
      if (++index == size)
        return uri;
    }
    byte[] bytes = null;
    try {
      // UTF-8 is always supported, so bytes is non-null after this.
      bytes = uri.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      // unreachable!
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0, length = bytes.length; i < length; ++i) {
      byte b = bytes[i];
      int unsignedVal = b & 0xFF;
      if (unsignedVal >= 0x80) {
        appendEscape(buffer, b);
      } else {
        buffer.append((char)unsignedVal);
      }
    }
    return buffer.toString();
  }

  private static void appendEscape(StringBuffer sb, byte b) {
    sb.append('%');
    // b is signed, so >> sign-extends, but & 0x0f keeps only the nibble: 0xC3 yields 'C' and then
    // '3'.
    sb.append(hexDigits[(b >> 4) & 0x0f]);
    sb.append(hexDigits[(b >> 0) & 0x0f]);
  }

  public String createResolvedUrl(String baseUrlString, String inputUrlString) {
    try {
      URL baseUrl = new URL(baseUrlString);

      URL coverageUrl = new URL(baseUrl, inputUrlString);
      inputUrlString = coverageUrl.toExternalForm();
    } catch (MalformedURLException e) {
      log.e("Caught exception: " + e, e);
      return null;
    }
    return inputUrlString;
  }

  /**
   * Attempts to download from the given URL to a resolved path for the given filename. If the final
   * path already exists, it is returned without a downloading anything.
   *
   * @return null means no file at the returned path
   */
  public String downloadToFile(String urlStr, String fileName) {
    // Downloads go to a temp file first, which is then moved to the desired location.
    File tmpDir = new File(activity.getFilesDir(), "tmp");
    if (!tmpDir.exists()) {
      tmpDir.mkdirs();
    }
    if (!tmpDir.exists()) {
      return null;
    }
    // the final location we want to store the download
    File vuforiaDir = new File(tmpDir, "VuforiaDataSetFiles");
    if (!vuforiaDir.exists()) {
      vuforiaDir.mkdirs();
    }
    if (!vuforiaDir.exists()) {
      return null;
    }
    File out = new File(vuforiaDir, fileName);
    // Reuse is decided by fileName alone; a different urlStr with the same name returns the
    // earlier file.
    if (out.exists()) {
      // we already have this file so just return it
      log.d("Dataset file is already downloaded at the path " + out.getAbsolutePath());
      return out.getAbsolutePath();
    }

    File tmp;
    try {
      // The temp file sits under the same tmp directory as out, so renameTo() moves it within one
      // directory tree.
      tmp = File.createTempFile("download", ".tmp", tmpDir);
    } catch (IOException e) {
      log.e("Failed to create temp file for download", e);
      return null;
    }

    if (TGXUtils.downloadToFile(activity, urlStr, tmp) && tmp.renameTo(out)) {
      // Temp file downloaded and renamed
      return out.getAbsolutePath();
    } else {
      tmp.delete();
      return null;
    }
  }

  /** Returns the SHA-256 digest of a string. */
  public String computeSha256(String sha256String) {
    return TGXUtils.getSha256OfString(sha256String);
  }

  /** Forwards a "target loaded" event to our analytics. */
  public void sendTargetLoadedEvent(String targetType) {
    AnalyticsService.sendTargetLoadedEvent(targetType);
  }

  /** Checks if current experience URL is the scanning experience. */
  public boolean isInScanningMode(String currentExperience) {
    return Objects.equals(
        "file:///android_asset/www/ScanningExperience/index.html", currentExperience);
  }
}
