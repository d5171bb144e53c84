/*
 * Static helpers shared by the app's screens: tinting views, choosing an accent color resource,
 * showing error alerts and toasts on the UI thread, and requesting and checking runtime
 * permissions. Toasts go through doToastAction, which uses a lock-guarded timestamp to space them
 * at least 500 ms apart and posts later ones to the main looper. The permission helpers pair up.
 * requestPermissionsIfNecessary asks for the fixed appPermissions set under PERMISSIONS_REQUEST.
 * The result callback then passes its code and grant results to hasPermissions(int, int[],
 * Activity), which prepares logging on success and otherwise shows a dialog that finishes the
 * activity.
 */
package com.lorlevik.thingbrowser.utils;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.VIBRATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.thingbrowser.LogConfigurator;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;

import java9.util.function.Consumer;

public class MiscUtils {

    private static long lastToastTime = SystemClock.uptimeMillis() - 500; // prevent toasts from waiting
    private static final Object toastTimeLock = new Object();

    /**
     * Views other than ImageView and TextView are left unchanged; for a TextView every compound
     * drawable and the text take the color.
     */
    public static void setColorFilter(View view, int color) {
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color);
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            Drawable[] drawables = tv.getCompoundDrawablesRelative();
            for (Drawable drawable : drawables) {
                if (drawable == null) {
                    continue;
                } else {
                    // mutate gives this drawable its own state, so the filter does not spread to
                    // other views sharing the same drawable resource.
                    drawable.mutate();
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }
            tv.setTextColor(color);
        }
    }

    /**
     * Returns a color resource id, not a color value, so callers must resolve it; head-mounted
     * tablets get the brighter accent.
     */
    public static int getAccentColor(boolean active_color) {
        if (active_color) {
            return (TGXUtils.isOnHeadMountedTabletDevice() ? R.color.colorBrightAccent : R.color.colorAccent);
        } else {
            return android.R.color.white;
        }
    }

    public static void showErrorAlert(TGXCordovaPluginActivity activity, int titleStringId, int messageStringId) {
        showErrorAlert(activity, titleStringId, builder -> {
            builder.setMessage(messageStringId);
        });
    }

    public static void showErrorAlert(TGXCordovaPluginActivity activity, int titleStringId, CharSequence message) {
        showErrorAlert(activity, titleStringId, builder -> {
            builder.setMessage(message);
        });
    }

    /**
     * The other two overloads funnel here with a consumer that sets the message. The dialog is
     * built and shown on the UI thread and skipped if the activity is destroyed. A title id of 0
     * gives an empty title, and the positive button has no listener, so it only dismisses.
     */
    public static void showErrorAlert(TGXCordovaPluginActivity activity, int titleStringId,
                                      Consumer<AlertDialog.Builder> dialogBuilderAdjuster) {
        TGXDispatch.runOnUiThreadIfNotDestroyed(activity, () -> {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                            .setCancelable(false) // do not allow dismissing dialog by tapping outside of modal area
                            .setTitle(titleStringId != 0 ? TGXUtils.getString(activity, titleStringId) : "")
                            .setPositiveButton(TGXUtils.getString(activity, R.string.dialog_positive_button), null)
                    .setOnDismissListener(activity::updateVoiceCommandsOnDialogDismiss);
            dialogBuilderAdjuster.accept(builder);
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(dlg -> activity.updateVoiceCommandsOnDialogShow(dialog));
            dialog.show();
        });
    }

    private static final long minToastIntervalMillis = 500;

    private static void doToastAction(Activity activity, Runnable actionToPerform) {
        long nowMillis;
        long actionTimeMillis;
        synchronized (toastTimeLock) {
            nowMillis = SystemClock.uptimeMillis();
            // Spacing example: with the last toast at 1000 ms, a call at 1200 is scheduled for
            // 1500, and a further call at 1300 goes to 2000. Each call moves lastToastTime forward
            // under the lock, so concurrent callers get distinct slots.
            if (nowMillis - lastToastTime < minToastIntervalMillis) {
                actionTimeMillis = lastToastTime + minToastIntervalMillis;
            } else {
                actionTimeMillis = nowMillis;
            }
            lastToastTime = actionTimeMillis;
        }
        // Immediate toasts go straight to the UI thread. Delayed ones use postAtTime, whose time
        // base is uptimeMillis, and check isDestroyed themselves when they run.
        if (nowMillis == actionTimeMillis) {
            TGXDispatch.runOnUiThreadIfNotDestroyed(activity, actionToPerform);
        } else {
            new Handler(Looper.getMainLooper()).postAtTime(() -> {
                if (!activity.isDestroyed()) {
                    actionToPerform.run();
                }
            }, actionTimeMillis);
        }
    }

    public static void showToast(Activity activity, int messageStringId, int durationMillis) {
        doToastAction(activity, () -> {
                    Toast toast = Toast.makeText(activity,
                            TGXUtils.getString(activity, messageStringId), durationMillis);
                    toast.show();
        });
    }

    public static void showToastHigh(Activity activity, int messageStringId, int durationMillis) {
        doToastAction(activity, () -> {
            Resources resources = activity.getResources();
            Toast toast = Toast.makeText(activity,
                    TGXUtils.getString(activity, messageStringId), durationMillis);
            // Keeps the default gravity and x offset and adds the vertical_toast_offset dimension
            // to the default y offset.
            int yOffset = (toast.getYOffset() +
                    resources.getDimensionPixelOffset(R.dimen.vertical_toast_offset));
            toast.setGravity(toast.getGravity(), toast.getXOffset(), yOffset);
            toast.show();
        });
    }




    private static final int PERMISSIONS_REQUEST = 1;

    private final static String[] appPermissions = {
            ACCESS_NETWORK_STATE,
            CAMERA,
            INTERNET,
            READ_EXTERNAL_STORAGE,
            WRITE_EXTERNAL_STORAGE,
            VIBRATE
    };

    /**
     * Requests the necessary permissions if they haven't been granted.
     *
     * @return whether permissions were requested (versus already granted)
     */
    public static boolean requestPermissionsIfNecessary(Activity activity) {
        // Runtime permission requests exist only from API 23 (M); below that this returns false
        // without checking.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !hasPermissions(activity)) {
            activity.requestPermissions(appPermissions, PERMISSIONS_REQUEST);
            return true;
        }
        return false;
    }

    public static boolean requestPermissionsIfNecessary(Fragment fragment) {
        // Checks through the fragment's activity but requests via the fragment, so the result
        // arrives at the fragment's own permission callback.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !hasPermissions(fragment.getActivity())) {
            fragment.requestPermissions(appPermissions, PERMISSIONS_REQUEST);
            return true;
        }
        return false;
    }

    private static boolean hasPermissions(Activity activity) {
        // A single permission not granted makes the whole set count as missing.
        for (String permission : appPermissions) {
            if (activity.checkSelfPermission(permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissions(int requestCode, int[] grantResults, Activity activity) {
        // Only PERMISSIONS_REQUEST is recognized; any other request code returns false and shows
        // no dialog.
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // Any denial shows the dialog. An empty grantResults array means the request was
                // interrupted and counts as not granted.
                if (grantResults.length == 0) {
                    return false;
                }
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        // A finishing activity gets no dialog, but the result is still false.
                        if (!activity.isFinishing()) {
                            displayPermissionsAlertDialog(activity);
                        }
                        return false;
                    }
                }
                LogConfigurator.prepareLogging(activity);
                return true;
            }
        }
        return false;
    }

    private static void displayPermissionsAlertDialog(Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.permissions_dialog_title)
                .setMessage(R.string.permissions_dialog_message).setCancelable(false)
                .setPositiveButton(R.string.permissions_dialog_button_text, (DialogInterface dialog, int which) -> {
                    // The dialog is not cancelable, so this only button is the way out, and it
                    // closes the activity.
                    activity.finish();
                }).create().show();
    }

}
