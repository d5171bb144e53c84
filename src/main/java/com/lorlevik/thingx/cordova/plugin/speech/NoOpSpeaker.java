/*
 * Acts as a speech engine that never speaks: lifecycle calls do nothing, speak always returns a
 * future failed with UnsupportedOperationException, and stopSpeaking completes at once.
 */
package com.lorlevik.thingx.cordova.plugin.speech;

import android.content.res.Configuration;

import java.util.Locale;

import java9.util.concurrent.CompletableFuture;

final class NoOpSpeaker extends Speaker {

    /**
     * This is the single shared instance, and the private constructor prevents any other.
     */
    static final NoOpSpeaker instance = new NoOpSpeaker();

    private NoOpSpeaker() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public CompletableFuture<?> speak(String ignoredText, Locale ignoredLocale) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("No-op " +
                                                                                "text-to-speech engine in use"));
    }

    @Override
    public CompletableFuture<?> stopSpeaking() {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void onConfigurationChanged(Configuration ignoredNewConfig) {
    }

    @Override
    public void destroy() {
    }

}
