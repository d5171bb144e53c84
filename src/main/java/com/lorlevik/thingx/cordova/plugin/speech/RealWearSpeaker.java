/*
 * Speaks text by broadcasting a text-to-speech request intent, and completes the matching future
 * when a finished broadcast with the same utterance id arrives. Each speak call takes the next id
 * from lastUtteranceId and stores its future in a concurrent map, which the receiver removes and
 * completes. The receiver is registered in onResume and unregistered in onPause, which also
 * cancels every pending future; speak fails while paused. A requested locale is only compared with
 * the device's primary language and then ignored, and stopSpeaking is not supported.
 */
package com.lorlevik.thingx.cordova.plugin.speech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java9.util.concurrent.CompletableFuture;

final class RealWearSpeaker extends Speaker {

    /**
     * Action the caller needs to broadcast to play text.
     */
    private static final String ACTION_TTS_REQUEST = "com.realwear.ttsservice.intent.action.TTS";
    /**
     * Extra the caller needs to add containing the text to speak.
     */
    private static final String EXTRA_TTS_TEXT = "text_to_speak";
    /**
     * Extra the caller needs to add containing the utterance id of this request.
     */
    private static final String EXTRA_TTS_UTTERANCE_ID = "tts_id";
    /**
     * Extra the caller needs to add containing a pause command (boolean).
     */
    private static final String EXTRA_TTS_PAUSE_SR = "pause_speech_recognizer";
    /**
     * Action the caller needs to listen to for when text has been spoken.
     */
    private static final String ACTION_TTS_FINISHED =
            "com.realwear.ttsservice.intent.action.TTS_FINISHED";

    private static final TGXLogger log = new TGXLogger(Speaker.class);

    /**
     * Pending futures keyed by utterance id; speak writes the map, the receiver removes entries,
     * and onPause clears it.
     */
    private final Map<Integer, CompletableFuture<Void>> futures = new ConcurrentHashMap<>(2);
    private final BroadcastReceiver ttsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ignoredContext, Intent intent) {
            if (Objects.equals(intent.getAction(), ACTION_TTS_FINISHED)) {
                // Ids start at 1, so the default 0 for a missing extra matches no pending future.
                // An unknown or repeated id is ignored because remove returns null.
                int utteranceId = intent.getIntExtra(EXTRA_TTS_UTTERANCE_ID, 0);
                CompletableFuture<Void> future = futures.remove(utteranceId);
                if (future != null)
                    future.complete(null);
            }
        }
    };
    private final Context context;
    /**
     * isActive and lastUtteranceId are read and written only inside synchronized methods.
     */
    private boolean isActive;
    private int lastUtteranceId;

    RealWearSpeaker(Context context) {
        this.context = context;
    }

    @Override
    public void onResume() {
        registerReceiver();
    }

    private synchronized void registerReceiver() {
        context.registerReceiver(ttsReceiver, new IntentFilter(ACTION_TTS_FINISHED));
        // Set only after the receiver is registered, so speak accepts requests only while finished
        // broadcasts can arrive.
        isActive = true;
    }

    @Override
    public void onPause() {
        unregisterReceiver();
    }

    private synchronized void unregisterReceiver() {
        isActive = false;
        context.unregisterReceiver(ttsReceiver);
        // Pending futures are cancelled rather than completed, since their finished broadcasts can
        // no longer be received.
        for (CompletableFuture<Void> future : futures.values())
            future.cancel(true);
        futures.clear();
    }

    @Override
    public synchronized CompletableFuture<?> speak(String text, Locale locale) {
        if (!isActive)
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Text to speech engine is paused"));

        // Null text is sent as an empty string.
        if (text == null)
            text = "";

        if (locale != null) {
            LocaleListCompat locales = ConfigurationCompat.getLocales(
                    context.getResources().getConfiguration());
            // Only the language is compared with the first configured locale. A mismatch is
            // logged, and the intent is sent without any locale.
            if (!locales.isEmpty() && !Objects.equals(locale.getLanguage(),
                    locales.get(0).getLanguage()))
                log.log(Log.WARN, "Request for locale '%s' ignored", locale);
        }

        // The id is taken before the try block so the catch can remove a future that may already
        // be stored.
        int utteranceId = ++lastUtteranceId;
        try {
            Intent ttsIntent = new Intent(ACTION_TTS_REQUEST);
            ttsIntent.putExtra(EXTRA_TTS_TEXT, text);
            ttsIntent.putExtra(EXTRA_TTS_UTTERANCE_ID, utteranceId);
            // Sets the boolean extra that asks for speech recognition to be paused for this
            // request.
            ttsIntent.putExtra(EXTRA_TTS_PAUSE_SR, true);
            CompletableFuture<Void> future = new CompletableFuture<>();
            // The future is stored before broadcasting, so a finished broadcast cannot arrive
            // before its future is registered.
            futures.put(utteranceId, future);
            context.sendBroadcast(ttsIntent);
            return future;
        } catch (Throwable t) {
            log.log(Log.ERROR, t, "Attempt to speak '%s' failed", text);
            CrashlyticsWrapper.logException(t);
            futures.remove(utteranceId);
            return CompletableFuture.failedFuture(t);
        }
    }

    @Override
    public CompletableFuture<?> stopSpeaking() {
        // Always fails, so callers must handle the exceptional future.
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Not supported"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void destroy() {
    }

}
