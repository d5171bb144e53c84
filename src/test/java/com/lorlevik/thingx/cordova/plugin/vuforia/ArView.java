package com.lorlevik.thingx.cordova.plugin.vuforia;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The system's part for the AR engine's view: once the engine's SurfaceView is shown, its surface
 * is created with the view's size, as Android does for a SurfaceView that becomes visible
 * (Robolectric's surface holder only collects the callbacks).
 */
public final class ArView {
    private ArView() {
    }

    public static void createSurface(TGXCordovaPluginActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceView view = activity.pluginEngine.getGLView();
        if (!view.isShown()) {
            throw new AssertionError("The AR view is not shown");
        }
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        Rect frame = new Rect(0, 0, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getSurfaceFrame")) {
                        return frame;
                    }
                    try {
                        return method.invoke(fake, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, frame.width(), frame.height());
        }
    }
}
