package com.lorlevik.thingx.cordova.plugin.armanagement;

import android.app.Activity;
import android.os.AsyncTask;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

import java9.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Native interface to call the provided Vuforia commands into java. */
public class TGXVuforiaManagerNativeInterface {
  private static final TGXLogger log = new TGXLogger(TGXVuforiaManagerNativeInterface.class);

  /**
   * An item representing a request to load tracker data from an {@code src}. The {@code src} may be
   * a locally known asset or a remote resource. To support this, {@code src} must have a URI-like
   * syntax. For example {@code spatial://local/foo}, {@code file:///tmp/foo},
   * {@code https://example.com/foo}.
   */
  public static class TrackerDataLoadItem {
    /** Tracker data source as a URI-like string */
    public String src;
    /** Optional dataset size from the {@code size} field, or empty if not provided. */
    public String size;
  }

  public static class TrackerDataLoadResult {
    /** TGX data set key */
    public String dataSetKey;
    /** True if the tracker data loaded successfully; false if the tracker is unavailable */
    public boolean didLoad;
  }

  public static TrackerDataLoadItem[] createTrackerDataLoadItemsFromMarkerSetString(
      String markerSetString) {
    TrackerDataLoadItem[] items = new TrackerDataLoadItem[0];
    try {
      JSONArray markerSetJsonArray = new JSONArray(markerSetString);
      TrackerDataLoadItem[] parsedItems = new TrackerDataLoadItem[markerSetJsonArray.length()];
      for (int i = 0; i < markerSetJsonArray.length(); i++) {
        JSONObject jsonObject = markerSetJsonArray.getJSONObject(i);
        String src = jsonObject.getString("src");
        String size = jsonObject.optString("size");
        TrackerDataLoadItem item = new TrackerDataLoadItem();
        item.src = src;
        item.size = size;
        parsedItems[i] = item;
      }
      // Assigned only after the whole loop, so a failure partway through discards items already
      // parsed.
      items = parsedItems;
    } catch (JSONException e) {
      log.e("Caught JSONException: " + e, e);
    }
    return items;
  }

  /** Loads tracker data needed to enable tracking and activates it */
  public native TrackerDataLoadResult[] nativeLoadTrackerDataAndActivate(
      String sdkKey, TrackerDataLoadItem[] items);

  public native boolean nativeFinishFirstInitialization();

  public native boolean nativeDidFinishFirstInitialization();

  public native int nativeInitialize(String sdkKey, boolean startScanningLater,
      boolean overlayAPIEnabled, int vuforiaTGXVersion);

  public native boolean nativeIsVuforiaInitialized();

  public native int nativeGetTrackedCount();

  public native String[] nativeGetTracked();

  public native void nativeHandleRenderingSurfaceCreation();

  public native void nativeSetVuforiaInitParameters(Activity activity, String licenseKey);

  public native boolean nativeIsSpatialTrackingSupported();

  public native void nativeCleanUpAndPauseIfNeeded();

  public native void nativeCleanUpAndContinue();

  public native void nativePauseIfNeeded();

  /**
   * Private; callers go through resumeIfNeeded(), which runs it off the calling thread.
   */
  private native void nativeResumeIfNeeded();

  public native void nativeSetPortraitMode(boolean isPortrait);

  /**
   * Runs the native resume on AsyncTask's shared executor. The future completes with null once it
   * returns.
   */
  public CompletableFuture<?> resumeIfNeeded() {
    CompletableFuture<Object> result = new CompletableFuture<>();
    AsyncTask.execute(() -> {
      nativeResumeIfNeeded();
      result.complete(null);
    });
    return result;
  }
}
