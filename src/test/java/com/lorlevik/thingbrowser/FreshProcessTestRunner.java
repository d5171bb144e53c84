package com.lorlevik.thingbrowser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Runs each test as a new app process would start. Robolectric keeps the app's classes (and their
 * static state) from one test to the next, and makes a new Application with new data folders for
 * each test; the process-wide singletons would keep the previous test's Application, database and
 * settings. This runner clears them before Robolectric creates the Application.
 */
public class FreshProcessTestRunner extends RobolectricTestRunner {

    /** Class, static field, value at process start (or what makes it). */
    private static final Object[][] PROCESS_STATE = {
        {"com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider", "instance", null},
        {"com.lorlevik.thingbrowser.database.DatabaseManager", "instance", null},
        {"com.lorlevik.thingbrowser.database.DatabaseManager", "mDatabaseHelper", null},
        {"com.lorlevik.thingbrowser.database.BookmarksHelper", "instance", null},
        {"com.lorlevik.thingbrowser.database.OfflineExperiencesHelper", "instance", null},
        {"com.lorlevik.thingbrowser.database.OfflineProceduresHelper", "theInstance", null},
        {"com.lorlevik.thingbrowser.database.BookmarksDao", "dirty", true},
        {"com.lorlevik.thingbrowser.database.OfflineExperiencesDao", "dirty", true},
        {"com.lorlevik.thingbrowser.database.OfflineProceduresDao", "dirty", true},
        {"com.lorlevik.thingbrowser.utils.ThumbnailUtils", "instance", null},
        {"com.lorlevik.thingx.cordova.plugin.sxsl.ImageCache", "imageCache", null},
        {"com.lorlevik.thingx.cordova.plugin.core.TGXEventManager", "eventManager", null},
        {"com.lorlevik.thingbrowser.Application", "coldStart", true},
        // The file provider's paths, which name the previous test's folders.
        {"androidx.core.content.FileProvider", "sCache", (Supplier<?>) HashMap::new},
    };

    /** The tests' shared storage folders, removed when the test JVM ends. */
    private static final List<Path> externalStorages = new ArrayList<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Path folder : externalStorages) {
                try (Stream<Path> paths = Files.walk(folder)) {
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                } catch (IOException e) {
                    // left in the temp folder
                }
            }
        }));
    }

    private Sandbox sandbox;

    public FreshProcessTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        this.sandbox = sandbox;
        clearProcessState(sandbox.getRobolectricClassLoader());
        // Shared storage as a device has it: mounted, with the public folders (Documents, ...)
        // inside the external storage root. Robolectric starts it removed, and keeps the two in
        // unrelated folders, which a FileProvider external-path cannot reach.
        Path externalStorage = Files.createTempDirectory("external-storage");
        synchronized (externalStorages) {
            externalStorages.add(externalStorage);
        }
        Class<?> environment = sandbox.getRobolectricClassLoader().loadClass("org.robolectric.shadows.ShadowEnvironment");
        environment.getMethod("setExternalStorageState", String.class).invoke(null, "mounted");
        environment.getMethod("setExternalStorageDirectory", Path.class).invoke(null, externalStorage);
        environment.getMethod("setExternalStoragePublicDirectory", Path.class).invoke(null, externalStorage);
        // A message that the previous test's app threads posted after it ended belongs to that
        // process, not to this one.
        sandbox.getRobolectricClassLoader().loadClass("org.robolectric.shadows.ShadowPausedLooper")
            .getMethod("resetLoopers").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * The test's windows end with its process: the frame callbacks (layout passes) they still have
     * scheduled on the main thread's Choreographer, which the next test keeps, must not run there.
     */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            Class<?> choreographer = sandbox.getRobolectricClassLoader().loadClass("android.view.Choreographer");
            Object instance = choreographer.getMethod("getInstance").invoke(null);
            Method removeCallbacks = choreographer.getDeclaredMethod("removeCallbacks", int.class, Runnable.class, Object.class);
            removeCallbacks.setAccessible(true);
            Field last = choreographer.getDeclaredField("CALLBACK_LAST");
            last.setAccessible(true);
            for (int type = 0; type <= last.getInt(null); type++) {
                removeCallbacks.invoke(instance, type, null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }

    /**
     * Called from a test: the app starts again in a new process over the data the test left, as
     * after the user closed it (Application.onCreate runs again).
     */
    public static void restartAppProcess() throws ReflectiveOperationException {
        endAppProcess();
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Called from a test: the app's process ends, and its logcat with it. */
    public static void endAppProcess() throws ReflectiveOperationException {
        clearProcessState(FreshProcessTestRunner.class.getClassLoader());
    }

    private static void clearProcessState(ClassLoader loader) throws ReflectiveOperationException {
        // The programs the previous process started end with it: its logcat, whose capture ends.
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        Field logcat = loader.loadClass("com.lorlevik.thingbrowser.LogConfigurator").getDeclaredField("logCatRunner");
        logcat.setAccessible(true);
        Future<?> capture = (Future<?>) logcat.get(null);
        try {
            if (capture != null) {
                capture.get(10, TimeUnit.SECONDS);
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            throw new IllegalStateException("The log capture did not end", e);
        }
        for (Object[] state : PROCESS_STATE) {
            Field field = loader.loadClass((String) state[0]).getDeclaredField((String) state[1]);
            field.setAccessible(true);
            field.set(null, state[2] instanceof Supplier ? ((Supplier<?>) state[2]).get() : state[2]);
        }
    }
}
