/*
 * Base fragment for screens that walk through a loaded sxsl procedure: it runs asynchronous
 * operations whose results reach the UI thread only if the procedure has not changed in the
 * meantime, swaps which fragment is visible, and shows error dialogs. doSXSLOperation compares its
 * snapshot against the sxslProcedure field, which setSxslProcedure replaces. setSxslProcedure also
 * resets the error throttle used by showError. That throttle is static, so one timestamp is shared
 * by every SxslFragment instance.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;
import com.lorlevik.vuforiaview.R;

import java.util.Date;
import java.util.List;
import java.util.Stack;

import java9.util.concurrent.CompletableFuture;
import java9.util.function.Consumer;

public class SxslFragment extends Fragment {

    private static final TGXLogger log = new TGXLogger(SxslFragment.class);

    /**
     * To remember the previous error message timestamp
     */
    private static long previousErrorTime = 0;
    /**
     * That holds the reference to parent activity
     */
    protected TGXCordovaPluginActivity activity;

    /**
     * This stores the current procedure being displayed
     */
    protected SXSLProcedure sxslProcedure;

    protected Stack<SxslBackStackData> backStackViewHistory = new Stack<>();

    /**
     * showFragment reads this to find the visible fragment it must hide, but never assigns it, so
     * callers have to keep it current.
     */
    protected SxslBackStackData currentBackStackData;

    /**
     * The returned future completes with resultStage's own value or exception once the handler has
     * run on the UI thread. onTaskCompletion runs first on both paths. consumer or onError is
     * called only when the procedure is still the one captured here, and whichever is reached must
     * be non-null.
     */
    protected <T> CompletableFuture<T> doSXSLOperation(final CompletableFuture<T> resultStage,
                                                       final Runnable onTaskCompletion,
                                                       final Consumer<T> consumer,
                                                       final Consumer<Throwable> onError,
                                                       final String operationInfo) {
        // Snapshot taken at request time; both branches compare it by reference with the field, so
        // a changed procedure turns a late result into a log line only.
        final SXSLProcedure currentSxslProcedure = sxslProcedure;
        return resultStage.<T>whenCompleteAsync((value, ex) -> {
            // Call onTaskCompletion irrespective of success or failure
            if(onTaskCompletion != null) {
                onTaskCompletion.run();
            }
            if (ex != null) {
                // Check if a new sxslProcedure is set to this object
                if (currentSxslProcedure != sxslProcedure) {
                    log.log(Log.WARN, ex, "Ignoring error for %s operation as sxslProcedure is changed", operationInfo);
                } else {
                    log.log(Log.ERROR, ex, "Error in evaluating %s operation", operationInfo);
                    // The dialog goes through showError's throttle, so several failing operations
                    // together produce at most one dialog.
                    this.showError(R.string.error_in_loading_data);
                    onError.accept(ex);
                }
            } else {
                // Process onSuccess only if this.sxslProcedure is same as onRequest
                if (currentSxslProcedure == sxslProcedure) {
                    consumer.accept(value);
                } else {
                    log.log(Log.INFO, "Ignoring completion of %s as SxslProcedure is changed", operationInfo);
                }
            }
        }, this::runOnUiThread);
    }

    /**
     * Used as the executor for doSXSLOperation's completion handler, which hands the work to the
     * activity through TGXDispatch.
     */
    protected void runOnUiThread(final Runnable r) {
        TGXDispatch.runOnUiThreadIfNotDestroyed(activity, r);
    }

    public void setActivity(TGXCordovaPluginActivity activity){
        this.activity = activity;
    }

    /**
     * Sets the sxsl procedure data model for the UI to walk through and resets the error message timestamp.
     */
    public void setSxslProcedure(SXSLProcedure sxslProcedure) {
        this.sxslProcedure = sxslProcedure;
        // Clearing the timestamp makes the first error after a procedure change show immediately,
        // even within two seconds of an earlier dialog.
        previousErrorTime = 0;
    }

    /**
     * Returns without doing anything when newFragment is already the current one. Otherwise it
     * hides the current fragment and shows the new one in one transaction, and
     * executePendingTransactions applies the change before the method returns.
     */
    protected void showFragment(Fragment newFragment) {
        if(currentBackStackData != null && currentBackStackData.fragment == newFragment) {
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if(currentBackStackData != null && currentBackStackData.fragment != null) {
            transaction.hide(currentBackStackData.fragment);
        }
        transaction.show(newFragment);
        transaction.commit();
        getFragmentManager().executePendingTransactions();
    }

    /**
     * All fragments are hidden in a single transaction, which is applied before returning. An
     * empty list commits an empty transaction.
     */
    protected void hideFragments(final List<? extends Fragment> fragmentList) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for(Fragment fragment : fragmentList) {
            transaction.hide(fragment);
        }
        transaction.commit();
        getFragmentManager().executePendingTransactions();
    }

    protected void showError(int messageId) {
        // Check if the arrived error message is within 2 seconds of previous error message
        final long currentTime = new Date().getTime();
        // Example: with a dialog at 10000 ms, an error at 11500 gives 1500 < 2000 and is dropped
        // without moving the timestamp. An error at 12000 gives exactly 2000 and is shown. The
        // window is therefore measured from the last dialog actually shown.
        if( previousErrorTime != 0 && (currentTime - previousErrorTime < 2000)) {
            log.log(Log.WARN, "Ignoring error messages that comes within 2 seconds");
            return;
        } else {
            previousErrorTime = currentTime;
        }

        // The dialog is not cancelable, so it closes only through the positive button. The show
        // and dismiss listeners let the activity update its voice commands.
        final AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setTitle(getString(R.string.whoops))
                .setMessage(TGXUtils.getString(activity, messageId))
                .setPositiveButton(getString(R.string.dialog_positive_button), null)
                .setOnDismissListener(activity::updateVoiceCommandsOnDialogDismiss)
                .setCancelable(false)
                .create();
        // Set after create() because the listener needs the dialog reference itself.
        alertDialog.setOnShowListener(di -> activity.updateVoiceCommandsOnDialogShow(alertDialog));
        alertDialog.show();
    }

    protected enum ScreenState {
        PROCEDURE_SCREEN,
        STEP_SCREEN,
        STEP_LIST_SCREEN,
        MENU_SCREEN,
        MEDIA_FULLSCREEN,
        DESCRIPTION_FULLSCREEN;
    }

    /**
     * Inner class, so each entry is tied to the SxslFragment that created it. It pairs a screen
     * state with its step and the fragment showing it.
     */
    protected class SxslBackStackData {
        public ScreenState screenState;
        public SXSLProcedure.Step step;
        public SxslFragment fragment;

        public SxslBackStackData(ScreenState screenState, SXSLProcedure.Step step, SxslFragment fragment) {
            this.screenState = screenState;
            this.step = step;
            this.fragment = fragment;
        }
    }
}
