package com.lorlevik.thingbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of an app start, as Android does it: launch the launcher activity from its
 * launcher intent, let the user grant what the app asks for, and start the activities the app
 * asks for.
 */
public final class AppHost {
    private static final long TIMEOUT_MS = 20_000;

    private AppHost() {
    }

    /** Launches SplashScreen and returns the MainActivity it starts, created and resumed. */
    public static ActivityController<MainActivity> start() {
        return start(launcherIntent());
    }

    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static ActivityController<MainActivity> start(Intent launchIntent) {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launchIntent).setup();
        Intent next = waitForNextStartedActivity(splash.get());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // As Android does, the finished splash screen is destroyed and its window removed once
        // the next activity shows.
        if (splash.get().isFinishing()) {
            splash.pause().stop().destroy();
        }
        return main;
    }

    /** Runs the main looper until the activity starts another one, granting any permission asked for. */
    public static Intent waitForNextStartedActivity(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        ShadowActivity.PermissionsRequest answered = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            Intent next = shadow.getNextStartedActivity();
            if (next != null) {
                return next;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("No activity was started by " + activity.getClass().getSimpleName());
    }
}
