/*
 * Finishes Vuforia start-up after tracker datasets load, asserting it runs on the main UI thread.
 * Each result is matched to the item at the same index: loaded srcs go into a JSONArray, failures
 * are counted, and it notes the first failed item and whether any failed src has the "spatial"
 * scheme. It then completes native first initialization, switching the UI to the GL view when that
 * reports rendering is needed. The callback gets an error plus a dialog only when something failed
 * and nothing loaded; otherwise, partial success included, it gets the loaded srcs.
 */
package com.lorlevik.thingx.cordova.plugin.armanagement;

import android.app.AlertDialog;
import android.net.Uri;
import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.armanagement.TGXVuforiaManagerNativeInterface.TrackerDataLoadItem;
import com.lorlevik.thingx.cordova.plugin.armanagement.TGXVuforiaManagerNativeInterface.TrackerDataLoadResult;
import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.threads.TGXThreadChecker;
import com.lorlevik.thingx.cordova.plugin.threads.TGXThreadLabel;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXPluginEngine;
import com.lorlevik.vuforiaview.R;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;

/**
 * The final step of the Vuforia initialization process, responsible to process the
 * result of loading the tracker dataset.
 */
public class TGXTrackerDataLoadHandler {
  private static final TGXLogger log = new TGXLogger(TGXTrackerDataLoadHandler.class);
  private static final String SPATIAL_TRACKER_SCHEME = "spatial";

  public TGXTrackerDataLoadHandler() {
  }

  public void process(TGXCordovaPluginActivity activity,
      TrackerDataLoadItem[] items, TrackerDataLoadResult[] results,
      TGXPluginEngine pluginEngine, final CallbackContext callbackContext) {
    TGXThreadChecker.assertThread(TGXThreadLabel.MAIN_UI_THREAD, TGXThreadChecker.nativeGetThreadId());

    final JSONArray succeededSources = new JSONArray();
    int failCount = 0;
    boolean hasSpatialFail = false;
    TrackerDataLoadItem firstError = null;
    // Loops over results, so items must be at least that long; the log still reports items.length
    // as the total. Example: three items, results [true, false, false] gives "2 of 3" at WARN.
    for (int i = 0; i < results.length; i++) {
      TrackerDataLoadItem item = items[i];
      if (results[i].didLoad) {
        succeededSources.put(item.src);
      } else {
        failCount++;
        // Uri.parse is lenient; a src without a scheme gives null, which equalsIgnoreCase treats
        // as no match.
        String scheme = Uri.parse(item.src).getScheme();
        if (SPATIAL_TRACKER_SCHEME.equalsIgnoreCase(scheme)) {
          hasSpatialFail = true;
        }
        if (firstError == null) {
          firstError = item;
        }
      }
    }
    boolean hasError = failCount > 0;
    boolean hasLoadedSoMeTracker = succeededSources.length() > 0;
    if (hasError) {
      int level = hasLoadedSoMeTracker ? Log.WARN : Log.ERROR;
      // firstError is set here, since hasError means at least one failure assigned it.
      log.log(
          level,
          "Failed to load tracker data (%d of %d). First failed src is: %s",
          failCount,
          items.length,
          firstError.src
      );
    } else {
      log.i("Vuforia tracker loading succeeded");
    }

    TGXVuforiaManagerNativeInterface nativeInterface = pluginEngine.getVuforiaManagerNativeInterface();
    // Runs whatever the load outcome, before the callback is answered.
    boolean needsRender = nativeInterface.nativeFinishFirstInitialization();
    if (needsRender) {
      pluginEngine.getPluginActivity().setUIView(
          pluginEngine.getGLView());
      if (activity.isScanningViewVisible()) {
        nativeInterface.resumeIfNeeded();
      }
    }

    // With empty results nothing fails, so success is sent with an empty array.
    if (hasError && !hasLoadedSoMeTracker) {
      callbackContext.error("Unable to load tracker dataset!");
      // Any spatial failure selects the spatial-specific message, even if other sources failed
      // too.
      int errorMessage = hasSpatialFail
          ? R.string.spatial_tracker_data_load_error_message
          : R.string.tracker_data_load_error_message;
      AlertDialog.Builder adb = new AlertDialog.Builder(pluginEngine.getPlugin().getActivity(),
          R.style.AppTheme_Dialog);
      adb.setTitle(R.string.whoops);
      adb.setMessage(errorMessage);
      adb.setPositiveButton(R.string.dialog_dismiss_button, null);
      adb.show();
    } else {
      System.gc();
      callbackContext.success(succeededSources);
    }
  }
}
