/*
 * Signals success or failure to the user with a short vibration and a tone on the notification
 * stream, each only when the current settings enable it. The ToneGenerator is created in the
 * constructor and, if that failed, again before a later tone. Tone errors are logged and sent to
 * crash reporting instead of being thrown.
 */
package com.lorlevik.thingx.cordova.plugin.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;

public class TGXUserFeedbackService {
    private static final TGXLogger log = new TGXLogger(TGXUserFeedbackService.class);
    /**
     * With the repeat index -1 used below, this waits 200 ms, then vibrates 50 ms, and plays once.
     */
    private static final long[] VIBRATION_PATTERN = new long[] {200, 50};

    private final Vibrator vibrator;

    private ToneGenerator toneGenerator;

    public TGXUserFeedbackService(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        ensureToneGenerator();
    }

    /* Helper to safely create a new ToneGenerator if needed and none is already active.
       Returns whether the service is usable */
    private boolean ensureToneGenerator() {
        if (toneGenerator == null) {
            try {
                // Volume 100 is the top of ToneGenerator's 0–100 range; on failure the field stays
                // null, so the next tone tries again.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            } catch (Exception e) {
                this.handleToneGeneratorFailure(e);
                return false;
            }
        }
        return true;
    }

    private void handleToneGeneratorFailure(Throwable t) {
        log.e("ToneGenerator failed", t);
        CrashlyticsWrapper.logException(t);
    }

    public void provideSuccessFeedback() {
        // Settings are read on each call, so changes apply without recreating the service.
        TGXSettingsProvider settingsProvider = TGXSettingsProvider.getProvider();
        if (settingsProvider.isVibrationEnabled()) {
            vibrator.vibrate(VIBRATION_PATTERN, -1);
        }
        if (settingsProvider.isSoundEnabled()) {
            startTone(ToneGenerator.TONE_PROP_ACK);
        }
    }

    public void provideFailureFeedback() {
        TGXSettingsProvider settingsProvider = TGXSettingsProvider.getProvider();
        if (settingsProvider.isVibrationEnabled()) {
            vibrator.vibrate(VIBRATION_PATTERN, -1);
        }
        if (settingsProvider.isSoundEnabled()) {
            startTone(ToneGenerator.TONE_PROP_NACK);
        }
    }

    private void startTone(int toneId) {
        if (ensureToneGenerator()) {
            try {
                // Stopping first cuts off any tone still playing, so the new one starts at once.
                toneGenerator.stopTone();
                toneGenerator.startTone(toneId);
            } catch (Exception e) {
                handleToneGeneratorFailure(e);
            }
        }
    }
}
