package com.lorlevik.thingx.cordova.plugin.speech;

import android.app.Activity;
import android.content.res.Configuration;

import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;

import java.util.Locale;

import java9.util.concurrent.CompletableFuture;

/**
 * Provides the text-to-speech subsystem.
 */
public abstract class Speaker {

    private static final TGXLogger log = new TGXLogger(Speaker.class);

    /**
     * Provides the text-to-speech subsytem for the argument {@code activity}.
     *
     * @param activity The {@link Activity} whose text-to-speech subsystem should be returned
     * @return A {@link Speaker} for the current device, or a no-op {@link Speaker} if creation
     * failed
     */
    public static Speaker newInstance(Activity activity,
            VoiceRecognitionDelegate voiceRecognitionDelegate) {
        // Anything thrown, including by the constructors, is logged and reported, and the shared
        // no-op speaker is returned. This method never returns null.
        try {
            if (TGXUtils.isOnRealWearDevice())
                return new RealWearSpeaker(activity);
            else
                return new GoogleSpeaker(activity,
                        () -> TGXDispatch.runOnUiThreadIfNotDestroyed(activity, voiceRecognitionDelegate::pauseListening),
                        () -> TGXDispatch.runOnUiThreadIfNotDestroyed(activity, voiceRecognitionDelegate::resumeListening));
        } catch (Throwable t) {
            log.e("Attempt to create Speaker failed", t);
            CrashlyticsWrapper.logException(t);
            return getNoOpSpeaker();
        }
    }

    /**
     * Returns the same shared instance on every call.
     */
    public static Speaker getNoOpSpeaker() {
        return NoOpSpeaker.instance;
    }

    /**
     * The {@link Activity#onResume()} event handler should call this method when the activity on
     * which this {@link Speaker} was created resumes.
     */
    public abstract void onResume();

    /**
     * The {@link Activity#onPause()} event handler should call this method when the activity on
     * which this {@link Speaker} was created pauses.
     */
    public abstract void onPause();

    /**
     * The {@link Activity#onConfigurationChanged(android.content.res.Configuration)} event handler
     * should call this method when the activity on which this {@link Speaker} was created detects
     * a change in configuration.
     */
    public abstract void onConfigurationChanged(Configuration newConfig);

    /**
     * Speaks the argument {@code textToSpeak}.
     *
     * @param textToSpeak The text to speak
     * @param locale      The locale in which to speak the text or {@code null} to speak in the
     *                    default locale
     * @return A {@link java9.util.concurrent.CompletableFuture} that gets fulfilled when the text
     * has been spoken or exceptionally completed upon failure
     */
    public abstract CompletableFuture<?> speak(String textToSpeak, Locale locale);

    /**
     * Stops the text currently being spoken by a previous invocation of
     * {@link #speak(String, Locale)}.
     *
     * @return A {@link java9.util.concurrent.CompletableFuture} that gets fulfilled when speaking
     * was stopped or exceptionally completed upon failure
     */
    public abstract CompletableFuture<?> stopSpeaking();

    /**
     * Destroys resources used by this {@link Speaker}.
     */
    public abstract void destroy();

}
