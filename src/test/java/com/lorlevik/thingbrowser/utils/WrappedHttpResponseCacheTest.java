/*
 * Checks that starting the app in a fresh process installs a WrappedHttpResponseCache as the JVM's
 * default ResponseCache and creates an http folder in the app's cache directory.
 */
package com.lorlevik.thingbrowser.utils;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorlevik.thingbrowser.FreshProcessTestRunner;

import java.io.File;
import java.net.ResponseCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(FreshProcessTestRunner.class)
public class WrappedHttpResponseCacheTest {

    @Test
    public void theAppsStartInstallsTheCacheInItsCacheFolder() {
        Application app = RuntimeEnvironment.getApplication();
        // The assertion message shows whichever cache is installed when it is not the expected
        // kind.
        assertTrue(String.valueOf(ResponseCache.getDefault()), ResponseCache.getDefault() instanceof WrappedHttpResponseCache);
        assertTrue(new File(app.getCacheDir(), "http").isDirectory());
    }
}
