package com.lorlevik.thingbrowser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Runs each test as the app starting in a new process on the device that {@link Device} names:
 * the device reports itself through android.os.Build before the Application is created, as a
 * device does. Tests without the annotation run on Robolectric's own device.
 */
public class DeviceTestRunner extends FreshProcessTestRunner {

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.METHOD})
    public @interface Device {
        /** Build.MANUFACTURER of the device. */
        String manufacturer();
    }

    /** Process-wide state of the voice parts: class and static field, null at process start. */
    private static final String[][] VOICE_PROCESS_STATE = {
        {"com.lorlevik.thingx.cordova.plugin.speech.RealWearHelpUpdater", "instance"},
    };

    public DeviceTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        for (String[] state : VOICE_PROCESS_STATE) {
            Field field = loader.loadClass(state[0]).getDeclaredField(state[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Device device = method.getAnnotation(Device.class);
        if (device == null) {
            device = method.getDeclaringClass().getAnnotation(Device.class);
        }
        if (device != null) {
            loader.loadClass("org.robolectric.shadows.ShadowBuild")
                .getMethod("setManufacturer", String.class)
                .invoke(null, device.manufacturer());
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
