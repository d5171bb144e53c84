/*
 * Shows a full-screen splash while a background thread loads the MainActivity and TGXAction
 * classes. It then forwards the launching intent to MainActivity on the main thread once the
 * splash timeout has passed. The timeout is 0.5 s, or 2 s for the first splash after a cold start.
 * Before starting, MiscUtils may request permissions, and while that request is pending the start
 * waits for onRequestPermissionsResult.
 */
package com.lorlevik.thingbrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.lorlevik.thingbrowser.utils.MiscUtils;
import com.lorlevik.thingx.cordova.plugin.core.TGXAction;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

import java.util.concurrent.TimeUnit;

public class SplashScreen extends Activity {

    private static final TGXLogger log = new TGXLogger(SplashScreen.class);

    // Immersive full screen flags for the splash window
    private static final int mUIFlag =  View.SYSTEM_UI_FLAG_LOW_PROFILE |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN    |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    /**
     * The minimum time the splash is shown. onCreate raises it once per cold start.
     */
    private int splashScreenTimeout = 500; // .5 sec

    private static final int SPLASH_COLD_LAUNCH_TIMEOUT = 2 * 1000; // 2 secs

    /**
     * The launching intent, copied later so its action, data and extras reach MainActivity.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The flag is cleared at once, so any later splash in the same process uses the short
        // timeout.
        if (Application.isColdStart()) {
            /*
                Allow more time if the app is cold started
             */
            Application.clearColdStart();
            splashScreenTimeout = SPLASH_COLD_LAUNCH_TIMEOUT;
        }

        intent = getIntent();

        getWindow().getDecorView().setSystemUiVisibility(mUIFlag);

        // The handler is created on the main thread, so launchApp runs there even though it is
        // posted from the preload thread.
        Handler handler = new Handler();

        final long beginTime = System.nanoTime();
        Thread preloadThread = new Thread(() -> {

            preloadApp();

            final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - beginTime);
            log.log(Log.DEBUG, "Application preload took %s ms", elapsedTime);

            // Example: with a 500 ms timeout and a 180 ms preload, launch is posted after 320 ms.
            // A 700 ms preload gives a negative delay, which is clamped to 0.
            long delay = splashScreenTimeout - elapsedTime;

            handler.postDelayed(this::launchApp, delay <= 0 ? 0 : delay);

        });
        preloadThread.setName("MainActivity-Starter");
        preloadThread.start();

    }

    private void preloadApp() {
        final Class<?> preloadClasses[] = new Class<?>[] {
                MainActivity.class,
                TGXAction.class,
        };

        for (Class<?> cls : preloadClasses) {
            String className = cls.getName();
            try {
                // Loading and initialising the class here moves that cost off the first real use.
                Class.forName(className);
            } catch (ClassNotFoundException e) {

                // This is being done to allow the app to launch in
                // spite of the failure here
                log.e("Failed to preload " + className, e);
            }
        }

    }

    private void launchApp() {

        // The delayed post can fire after the activity has been destroyed.
        if (isDestroyed()) {
            /*
                The Activity is already gone, so there is
                nothing left to launch from here.
             */
            return;
        }

        // When this returns true, starting is left to onRequestPermissionsResult.
        final boolean requestInProgress = MiscUtils.requestPermissionsIfNecessary(this);
        if (!requestInProgress) {
            startThingBrowser();
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // The browser starts only when MiscUtils accepts the result; otherwise the splash stays.
        if (MiscUtils.hasPermissions(requestCode, grantResults, this)) {
            startThingBrowser();
        }
    }

    private void startThingBrowser() {
        // The copy keeps the original action, data and extras, and only the target class changes.
        // finish() then removes the splash from the back stack.
        Intent browserIntent = new Intent(intent);
        browserIntent.setClass(this, MainActivity.class);
        startActivity(browserIntent);
        finish();
    }

}
