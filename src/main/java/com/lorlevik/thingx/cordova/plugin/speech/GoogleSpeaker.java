/*
 * Speaks text through Android TextToSpeech and gives each request a CompletableFuture that settles
 * when that utterance ends. The engine is created lazily by the first speak call, whose
 * initialization callback then performs that first request. Each utterance gets a numeric id, and
 * its future waits in the concurrent map until ProgressListener completes and removes it on done,
 * error or stop. A default locale is picked from the device configuration, then US English, then
 * any engine language, and is picked again on resume and configuration change.
 */
package com.lorlevik.thingx.cordova.plugin.speech;

import android.content.Context;
import android.content.res.Configuration;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import java9.util.concurrent.CompletableFuture;

final class GoogleSpeaker extends Speaker {
    private static final TGXLogger log = new TGXLogger(GoogleSpeaker.class);

    /**
     * Keyed by utterance id; concurrent because ProgressListener removes entries without taking
     * the instance lock.
     */
    private final Map<String, CompletableFuture<Void>> futures = new ConcurrentHashMap<>(2);

    private final Context context;
    private final Runnable onStartSpeaking;
    private final Runnable onStopSpeaking;

    /**
     * Null until the first speak and again after destroy, which makes the next speak build a fresh
     * engine.
     */
    private TextToSpeech textToSpeech;

    /** The current locale. */
    private Locale currentLocale;
    /** The default locale (if it was ever set). */
    private Locale defaultLocale;

    /**
     * ID of the last utterance.
     * <p>
     * Used for providing unique IDs for utterances. Can be incremented and accessed only from
     * inside a {@code synchronized} block on {@code GoogleSpeaker.this}.
     */
    private long lastUtteranceId;

    /** Set from onPause to onResume, so that the stop which the pause causes leaves listening off. */
    private volatile boolean paused;

    GoogleSpeaker(Context context, Runnable onStartSpeaking, Runnable onStopSpeaking) {
        this.context = context;
        this.onStartSpeaking = onStartSpeaking;
        this.onStopSpeaking = onStopSpeaking;
    }

    @Override
    public synchronized CompletableFuture<?> speak(String textToSpeak, Locale locale) {
        CompletableFuture<Void> future;

        if (textToSpeech != null) {
            future = actuallySpeak(textToSpeak, locale);
        } else {
            future = new CompletableFuture<>();

            // The future is returned before the engine is ready and is settled from this
            // initialization callback, either by the utterance or by the failed status.
            textToSpeech = new TextToSpeech(context, status -> {
                ResultCodes resultCode = ResultCodes.toResultCode(status);
                log.log(Log.INFO, "TextToSpeech initialization finished with status: %s", resultCode);

                if (resultCode == ResultCodes.SUCCESS) {
                    CompletableFuture<Void> resultFuture = actuallySpeak(textToSpeak, locale);
                    TGXUtils.completeWith(future, resultFuture);
                } else {
                    completeFuture(future, resultCode);
                }
            });

            // Installed right after construction so callbacks for the first utterance can find its
            // future.
            textToSpeech.setOnUtteranceProgressListener(new ProgressListener());
        }

        return future;
    }

    private static CompletableFuture<Void> completeFuture(CompletableFuture<Void> future, int resultCode) {
        return completeFuture(future, ResultCodes.toResultCode(resultCode));
    }

    private static CompletableFuture<Void> completeFuture(CompletableFuture<Void> future, ResultCodes resultCode) {
        if (resultCode == ResultCodes.SUCCESS) {
            future.complete(null);
        } else {
            future.completeExceptionally(new TextToSpeechException(resultCode));
        }
        return future;
    }

    private synchronized CompletableFuture<Void> actuallySpeak(String textToSpeak, Locale locale) {
        // Chosen lazily because setDefaultLocale needs a live engine.
        if (defaultLocale == null) {
            setDefaultLocale();
        }

        if (locale == null) {
            locale = defaultLocale;
        }

        // setLanguage runs only when the wanted locale differs from the last one tried; onResume
        // clears currentLocale so the next request applies its locale again.
        if (locale != null && !locale.equals(currentLocale)) {
            setLocale(locale);
        }

        String textToSpeakNotNull = textToSpeak != null ? textToSpeak : "";
        // Ids increment under the lock, giving "1", "2", and so on.
        String utteranceId = Long.toString(++lastUtteranceId);
        CompletableFuture<Void> future = new CompletableFuture<>();

        // Stored before speak so that a callback for this id always finds its future.
        futures.put(utteranceId, future);

        // QUEUE_FLUSH drops whatever is playing or queued, and that utterance's future then
        // settles as STOPPED through onStop.
        int result = textToSpeech.speak(textToSpeakNotNull, TextToSpeech.QUEUE_FLUSH, null, utteranceId);

        // No callback follows a rejected request, so the future is settled here.
        if (result != TextToSpeech.SUCCESS) {
            futures.remove(utteranceId);
            completeFuture(future, result);
        }

        return future;
    }

    private synchronized void setDefaultLocale() {
        if (textToSpeech == null) {
            return;
        }

        boolean didSet = false;

        // WARNING: Needs AndroidX library.
        LocaleListCompat localeList = ConfigurationCompat.getLocales(context.getResources().getConfiguration());

        // Stops at the first configured locale that setLanguage accepts.
        for (int i = 0, size = localeList.size(); !didSet && i < size; i++) {
            didSet = setLocale(localeList.get(i));
        }

        if (!didSet) {
            didSet = setLocale(Locale.US);
        }

        if (!didSet) {
            Set<Locale> availableLanguages = textToSpeech.getAvailableLanguages();

            if (availableLanguages != null) {
                for (Locale locale : availableLanguages) {
                    if (setLocale(locale)) {
                        didSet = true;
                        break;
                    }
                }
            }
        }

        if (didSet) {
            // currentLocale holds the last locale tried, which here is the accepted one.
            defaultLocale = currentLocale;
            log.log(Log.INFO, "Default locale: %s", defaultLocale);
        } else {
            log.w("Failed to set default locale");
        }
    }

    private synchronized boolean setLocale(Locale locale) {
        // setLanguage returns a negative code when the language is unsupported or its data is
        // missing.
        boolean result = textToSpeech.setLanguage(locale) >= 0;

        if (result) {
            log.log(Log.DEBUG, "Locale set to: %s", locale);
        }

        // Recorded even on failure, so actuallySpeak does not retry the same locale until it
        // changes or onResume resets it.
        currentLocale = locale;

        return result;
    }

    @Override
    public synchronized CompletableFuture<?> stopSpeaking() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // With no engine the result is 0, which is TextToSpeech.SUCCESS, so the future completes
        // normally.
        int result = textToSpeech != null ? textToSpeech.stop() : 0;
        return completeFuture(future, result);
    }

    @Override
    public synchronized void onResume() {
        currentLocale = null;
        paused = false;
        setDefaultLocale();
    }

    @Override
    public void onPause() {
        // Set before stopping so that onStop for the interrupted utterance skips onStopSpeaking.
        paused = true;
        stopSpeaking();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-chooses the default from the new configuration; later requests without a locale use
        // it.
        setDefaultLocale();
    }

    @Override
    public synchronized void destroy() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }

    private enum ResultCodes {
        SUCCESS,
        ERROR,
        STOPPED,
        ERROR_SYNTHESIS,
        ERROR_SERVICE,
        ERROR_OUTPUT,
        ERROR_NETWORK,
        ERROR_NETWORK_TIMEOUT,
        ERROR_INVALID_REQUEST,
        ERROR_NOT_INSTALLED_YET;

        private static final ResultCodes[] resultCodes = ResultCodes.values();

        /**
         * TextToSpeech codes are 0 or negative, and enum order must match them; -3 gives index 3,
         * ERROR_SYNTHESIS, while 5 or -20 fall back to ERROR.
         */
        static ResultCodes toResultCode(int resultCode) {
            int index = -resultCode; // yes, negation is needed here
            return index >= 0 && index < resultCodes.length
                    ? resultCodes[index]
                    : ERROR;
        }
    }

    /**
     * Carries the enum name as its message, so a failed future reports, for example,
     * ERROR_NETWORK.
     */
    private static final class TextToSpeechException extends Exception {
        TextToSpeechException(ResultCodes resultCode) {
            super(resultCode.toString());
        }
    }

    private class ProgressListener extends UtteranceProgressListener {
        @Override
        public void onStart(String utteranceId) {
            if (onStartSpeaking != null) {
                onStartSpeaking.run();
            }
        }

        @Override
        public void onDone(String utteranceId) {
            if (onStopSpeaking != null) {
                onStopSpeaking.run();
            }
            sendResult(utteranceId, TextToSpeech.SUCCESS);
        }

        @Deprecated
        @Override
        public void onError(String utteranceId) {
            // The older single-argument callback is treated as the generic ERROR code.
            onError(utteranceId, TextToSpeech.ERROR);
        }

        @Override
        public void onError(String utteranceId, int errorCode) {
            if (onStopSpeaking != null) {
                onStopSpeaking.run();
            }
            sendResult(utteranceId, errorCode);
        }

        /** A flush by the next request, stopSpeaking and onPause end the utterance here. */
        @Override
        public void onStop(String utteranceId, boolean interrupted) {
            // While paused the stop comes from onPause, so onStopSpeaking is skipped; the future
            // still settles exceptionally as STOPPED.
            if (onStopSpeaking != null && !paused) {
                onStopSpeaking.run();
            }
            sendResult(utteranceId, TextToSpeech.STOPPED);
        }

        private void sendResult(String utteranceId, int resultCode) {
            // Removing the entry means each future is settled once; unknown ids are ignored.
            CompletableFuture<Void> future = futures.remove(utteranceId);
            if (future != null) {
                completeFuture(future, resultCode);
            }
        }
    }
}
