/*
 * Cordova plugin that takes action names from JavaScript, resolves them to TGXAction handlers and
 * runs each one on a single background thread, so actions run one at a time in arrival order.
 * initialize must run first: it builds the plugin engine, starts the executor and queues a task
 * that blocks until the engine is fully initialized, so every later action waits behind it. reset
 * and onReset stop the current executor, answer queued actions with an error, and start a new
 * executor. That new executor waits for the old work, then for engine init, then runs
 * cleanUpAndPause. Lifecycle callbacks are forwarded to the engine on the UI thread.
 */
package com.lorlevik.thingx.cordova.plugin.vuforia;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingx.cordova.plugin.armanagement.TGXVuforiaManagerNativeInterface;
import com.lorlevik.thingx.cordova.plugin.core.TGXAction;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXNativeInterface;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.gesture.GestureListener;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;
import com.lorlevik.thingx.cordova.plugin.threads.TGXThreadChecker;
import com.lorlevik.thingx.cordova.plugin.threads.TGXThreadLabel;
import com.lorlevik.thingx.cordova.plugin.utils.InterruptDelayingThreadFactory;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;

/**
 * <p>
 * TGXVuforiaPlugin. Implementation for Vuforia AR.
 * </p>
 * 
 */
public class TGXVuforiaPlugin extends CordovaPlugin {

	private static final TGXLogger log = new TGXLogger(TGXVuforiaPlugin.class);
	
	/**
	 * Static, so every executor created by createExecutor, including the ones made on reset, gets
	 * its threads from this one factory.
	 */
	private static final ThreadFactory actionExecutorServiceThreadFactory = new InterruptDelayingThreadFactory("VuforiaPluginCmdExecutor");
	private final TGXNativeInterface nativeInterface = TGXNativeInterface.newInstance();
	private TGXPluginEngine pluginEngine;
	private TGXVuforiaManagerNativeInterface vuforiaManagerNativeInterface;
	private GestureListener gestureListener;
	/**
	 * Not final because reset swaps in a new executor; any code that holds the old reference is
	 * holding a shut-down pool.
	 */
	private ThreadPoolExecutor actionExecutorService;
	
	public TGXVuforiaPlugin() {
		super();
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		
		log.d("Initializing Vuforia plugin");
		
		super.initialize(cordova, webView);
		
		vuforiaManagerNativeInterface = new TGXVuforiaManagerNativeInterface();
		pluginEngine = new TGXPluginEngine(this);
		// Engine init is posted to the UI thread and finishes later, which is why the executor's
		// first task waits for it.
		TGXDispatch.runOnUiThreadIfNotDestroyed(getActivity(), pluginEngine::init);
		
		createExecutor();
		// With one worker thread, this wait blocks every action queued after it until the engine
		// reports full initialization.
		actionExecutorService.execute(this::waitForPluginInitializationToComplete);
		
		View view = webView.getView();
		gestureListener = new GestureListener(pluginEngine.getPluginActivity(), view);
		view.setOnTouchListener(gestureListener);
		// The same listener gets both the web view's touch events and its global layout changes.
		view.getViewTreeObserver().addOnGlobalLayoutListener(gestureListener);
		
		// Records the thread that runs initialize as the Cordova thread, for later checks by
		// TGXThreadChecker.
		TGXThreadChecker.addThreadInfo(TGXThreadLabel.CORDOVA_THREAD, 
				TGXThreadChecker.nativeGetThreadId(), 
				Thread.currentThread().getName());
	}
	
	private void createExecutor() {
		// One thread and an unbounded queue mean submissions are never rejected for capacity, only
		// after shutdown; with core timeout allowed, the idle worker exits after 5 seconds and a
		// new one starts on the next submission.
		int corePoolSize = 1;
		int maxPoolSize = 1;
		int keepAliveTime = 5;
		TimeUnit unit = TimeUnit.SECONDS;
		BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
		actionExecutorService = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue, actionExecutorServiceThreadFactory);
		actionExecutorService.allowCoreThreadTimeOut(true);
	}
	
	private void waitForPluginInitializationToComplete() {
		try {
			pluginEngine.waitUntilFullyInited();
			pluginEngine.getPluginActivity().isSpatialTrackingSupported();
			log.d("Plugin engine initialization is complete; ready to process plugin actions");
		} catch (InterruptedException e) {
			log.e("Wait for plugin engine initialization was interrupted", e);
			// Sets the interrupt flag again so the pool thread still sees the interrupt, for
			// example one sent by shutdownNow during reset.
			Thread.currentThread().interrupt();
		}
	}
	
	@Override
	public boolean execute(String action, String args, CallbackContext callbackContext) {
		
		TGXAction actionToExecute = TGXAction.getAction(action);
		
		if (actionToExecute == null) {
			logAndSendError(action, args, callbackContext, "Unsupported plugin action");
			return false;
		}
		
		if (actionToExecute == TGXAction.cleanUpAndPause) {
			reset(callbackContext);
			return true;
		}
		
		try {
			actionExecutorService.execute(new RunnableWithCallbackContext(() -> actionToExecute.execute(this, args, callbackContext), callbackContext));
			return true;
		} catch (RejectedExecutionException e) {
			logAndSendError(action, args, callbackContext, "Execution rejected", e);
			return false;
		}
	}
	
	/**
	 * Keeps the callback next to the task so that reset can send an error to each queued action it
	 * throws away.
	 */
	private static final class RunnableWithCallbackContext implements Runnable {
		
		final Runnable runnable;
		final CallbackContext callbackContext;
		
		RunnableWithCallbackContext(Runnable runnable, CallbackContext callbackContext) {
			this.runnable = runnable;
			this.callbackContext = callbackContext;
		}

		@Override
		public void run() {
			runnable.run();
		}
	}
	
	private void logAndSendError(String action, Object args, CallbackContext callbackContext, String message) {
		logAndSendError(action, args, callbackContext, message, null);
	}
	
	/**
	 * Logs the action start, then sends the error through a wrapper that logs the outgoing result
	 * and any throwable via logCallbackCall.
	 */
	private void logAndSendError(String action, Object args, CallbackContext callbackContext, String message, Throwable error) {
		
		TGXUtils.logActionStart(log, action, callbackContext, args);
		
		TGXUtils.CallbackContextWithListener logging = new TGXUtils.CallbackContextWithListener(webView, action, callbackContext, args, 
				TGXVuforiaPlugin::logCallbackCall);
		logging.setThrowable(error);
		TGXUtils.sendError(logging, message);
	}
	
	private static void logCallbackCall(String action, String methodName, Object args, PluginResult pluginResult, Throwable throwable) {
		TGXUtils.logCallbackCall(log, action, methodName, args, pluginResult, throwable);
	}
	
	@Override
	public void onReset() {
		// Use a no-op callback context as the caller of onReset() isn't expecting asynchronous handling
		// of cleanUpAndPause to return a result via the callback.
		reset(new NoOpCallbackContext());
	}
	
	/**
	 * Steps are ordered: stop the old pool, fail its backlog, create the new pool, then queue the
	 * wait for old work, the wait for engine init and cleanup, in that order, on its single
	 * thread.
	 */
	private void reset(CallbackContext callbackContext) {
		
		log.d("Starting onReset...");
		
		super.onReset();
		
		ThreadPoolExecutor previousActionExecutorService = actionExecutorService;
		
		// shutdownNow interrupts the running action and returns the tasks that had not started.
		List<Runnable> remainingActionsBacklog = previousActionExecutorService.shutdownNow();
		log.log(Log.DEBUG, "Backlog of %d actions discarded", remainingActionsBacklog.size());
		
		for (Runnable action: remainingActionsBacklog) {
			// Only wrapped actions get an error; runnables queued through execute(Runnable) and
			// the init-wait task are dropped without notice.
			if (action instanceof RunnableWithCallbackContext) {
				CallbackContext cc = ((RunnableWithCallbackContext) action).callbackContext;
				cc.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Plugin reset; command discarded"));
			}
		}
		
		// Create the executor now so that subsequent calls to execute() do not fail, even though the actions queued
		// below will be blocked until the action currently executing terminates.
		createExecutor();
		
		// The reset might have happened during processing of an action; 
		// give the action a chance to terminate before proceeding with reset
		actionExecutorService.execute(() -> waitForActionsToTerminate(previousActionExecutorService));
		
		// Wait for the plugin initialization to complete
		actionExecutorService.execute(this::waitForPluginInitializationToComplete);
		
		// Clean up old resources
		actionExecutorService.execute(new RunnableWithCallbackContext(() -> TGXAction.cleanUpAndPause.execute(this, "[]", callbackContext), callbackContext));
		
		log.d("onReset complete");
	}
	
	/**
	 * Execute runnable on the plugin's thread.
	 * 
	 * @param runnable the task to run
	 */
	public void execute(Runnable runnable) {
		// Goes on the same single thread behind any pending actions; the runnable is not wrapped,
		// so a reset drops it without a reply.
		actionExecutorService.execute(runnable);
	}
	
	private static final class NoOpCallbackContext extends CallbackContext {
		
		NoOpCallbackContext() {
			// The null web view is passed to super only; results are dropped by the override
			// below.
			super("NoOpCallbackContext", null);
		}
		
		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			// No op
		}
	}
	
	/**
	 * Runs on the new executor's thread and blocks it for up to 2000 ms, so later tasks start only
	 * after the old action ends or the timeout passes. A timeout does not stop the old action, so
	 * it can still overlap with cleanup.
	 */
	private static void waitForActionsToTerminate(ThreadPoolExecutor executor) {
		if (!executor.isTerminated()) {
			try {
				// Give the actions in progress 2 seconds to complete
				log.d("Waiting for actions in progress to terminate...");
				if (executor.awaitTermination(2000l, TimeUnit.MILLISECONDS)) {
					log.d("All actions terminated");
				} else {
					log.w("Wait for actions in progress to terminate timed out");
				}
			} catch (InterruptedException e) {
				log.e("Wait for actions to terminate was interrupted", e);
				Thread.currentThread().interrupt();
			}
		}
	}
	
	@Override
	public void onPause(boolean multitasking) {
		// Lifecycle calls go to the UI thread and run asynchronously, in the order they were
		// posted.
		Runnable onPause = pluginEngine::onPause;
		runOnUiThread(onPause);
	}
	
	private void runOnUiThread(Runnable runnable) {
		cordova.getActivity().runOnUiThread(runnable);
	}
	
	@Override
	public void onResume(boolean multitasking) {
		// Resume goes to the activity, not the engine; the cast throws ClassCastException if the
		// host activity is not a MainActivity.
		final MainActivity mainActivity = (MainActivity) cordova.getActivity();
		mainActivity.resumeARConditionally();
	}
	
	@Override
	public void onStart() {
		Runnable onStart = pluginEngine::onStart;
		runOnUiThread(onStart);
	}
	
	@Override
	public void onStop() {
		Runnable onStop = pluginEngine::onStop;
		runOnUiThread(onStop);
	}
	
	@Override
	public void onDestroy() {
		Runnable onDestroy = pluginEngine::onDestroy;
		runOnUiThread(onDestroy);
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		Runnable onConfigurationChanged = () -> pluginEngine.onConfigurationChanged(configuration);
		runOnUiThread(onConfigurationChanged);
	}
	
	public CordovaWebView getWebView() {
		return webView;
	}
	
	public CordovaActivity getActivity() {
		return (CordovaActivity) cordova.getActivity();
	}
	
	public TGXPluginEngine getPluginEngine() {
		return pluginEngine;
	}
	
	public TGXNativeInterface getNativeInterface() {
		return nativeInterface;
	}
	
	public TGXVuforiaManagerNativeInterface getVuforiaManagerNativeInterface() {
		return vuforiaManagerNativeInterface;
	}
	
	public GestureListener getGestureListener() {
		return gestureListener;
	}
}
