/*
 * Handles the outcome of Vuforia initialization. On success it passes the near and far clip planes
 * fixed at construction to the native interface and reports OK to the Cordova callback. On failure
 * it hands a task to TGXDispatch.runOnUiThreadIfNotDestroyed that turns the result code into a
 * message, logs it, sends it as the callback error and shows a dialog whose positive button ends
 * the process with exit status 1.
 */
package com.lorlevik.thingx.cordova.plugin.armanagement;

import android.app.AlertDialog;

import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXPluginEngine;
import com.lorlevik.vuforiaview.R;

import org.apache.cordova.CallbackContext;

/**
 * One-time Vuforia initialization handler that either puts up an error message and exits,
 * or sets the clip planes and reports success.
 */
public class TGXInitHandler {
  private static final TGXLogger log = new TGXLogger(TGXInitHandler.class);
  private final CallbackContext callbackContext;
  private final TGXPluginEngine pluginEngine;
  private final float near;
  private final float far;

  public TGXInitHandler(TGXPluginEngine pluginEngine,
      CallbackContext callbackContext,
      float near, float far) {
    this.pluginEngine = pluginEngine;
    this.callbackContext = callbackContext;
    this.near = near;
    this.far = far;
  }

  /**
   * Initialization process onResult method.
   */
  public void process(final boolean success, final int resultCode) {

    if (success) {
      log.i("Vuforia initialization successful.");

      // Clip planes are set before reporting OK, so the callback fires only after they are
      // applied.
      pluginEngine.getNativeInterface().nativeSetClipPlanes(near, far);
      TGXUtils.sendOk(callbackContext);
    } else {
      final TGXCordovaPluginActivity curtActivity = pluginEngine.getPluginActivity();
      // The error callback is sent inside this task too, so it depends on the task running, not
      // only the dialog.
      TGXDispatch.runOnUiThreadIfNotDestroyed(curtActivity, () -> {
        final String initErrorMessage = TGXUtils.getInitializationErrorString(curtActivity, resultCode);
        final String logMessage = "Cannot initialize Vuforia: " + initErrorMessage + ". "
                + "Error code: " + resultCode + ". Exiting.";

        log.e(logMessage);
        TGXUtils.sendError(callbackContext, logMessage);

        AlertDialog dialog = new AlertDialog.Builder(curtActivity) // show error message
                .setPositiveButton(TGXUtils.getString(curtActivity, R.string.dialog_positive_button),
                        (dialogInterface, i) -> System.exit(1))
                .setMessage(initErrorMessage)
                .setOnDismissListener(curtActivity::updateVoiceCommandsOnDialogDismiss)
                .create();
        // The show listener is attached after create() because it needs the built dialog to update
        // voice commands.
        dialog.setOnShowListener(dialogInterface ->
                curtActivity.updateVoiceCommandsOnDialogShow(dialog));
        dialog.show();
      });
    }
  }
}
