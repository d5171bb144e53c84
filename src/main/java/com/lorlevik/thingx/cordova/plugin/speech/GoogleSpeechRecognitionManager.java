package com.lorlevik.thingx.cordova.plugin.speech;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple class that works with Google Speech Recognition API.
 */
final class GoogleSpeechRecognitionManager {
    private static final TGXLogger log = new TGXLogger(GoogleSpeechRecognitionManager.class);
    /**
     * Indexed by SpeechRecognizer error code. Codes 1 to 9 line up with the constants after
     * UNKNOWN_ERROR, which fills index 0.
     */
    private static final ErrorListener.ErrorCodes[] errorCodes = ErrorListener.ErrorCodes.values();

    /** Is the app currently listening for speech results? */
    private boolean mIsListening;

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final ResultsListener mResultsListener;
    private final ErrorListener mErrorListener;
    private final SpeechRecognitionListener mSpeechRecognitionListener;
    private final Intent mSpeechRecognizerIntent;
    private final Handler mHandler;

    private SpeechRecognizer mSpeechRecognizer;

    private boolean shouldMuteFeedbackBeeps = true;
    /**
     * Static, so one mute state is shared by every instance in the process.
     */
    private static boolean mIsMuted;

    GoogleSpeechRecognitionManager(Context context, ResultsListener resultsListener,
                                   ErrorListener errorListener) {
        this.mContext = context;
        this.mResultsListener = resultsListener;
        this.mErrorListener = errorListener;

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        mSpeechRecognitionListener = new SpeechRecognitionListener();

        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());

        // Handler() binds to the constructing thread's Looper, so that thread must have one. The
        // delayed unmute and restart tasks run there.
        mHandler = new Handler();
    }

    static boolean isAvailableOnDevice(Activity context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    boolean isShouldMuteFeedbackBeeps() {
        return shouldMuteFeedbackBeeps;
    }

    void setShouldMuteFeedbackBeeps(boolean shouldMuteFeedbackBeeps) {
        this.shouldMuteFeedbackBeeps = shouldMuteFeedbackBeeps;
    }

    /**
     * Starts listening for speech, if not listening already.
     * <p>
     * Listeners given to the {@link #GoogleSpeechRecognitionManager(Context, ResultsListener, ErrorListener)
     * constructor} are notified about every event of interest.
     *
     * @see #stopListening()
     * @see #isListening()
     * @see #destroy()
     */
    void startListening() {
        // Created lazily, and created again after stopListening() has destroyed the previous one.
        if (mSpeechRecognizer == null) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
            mSpeechRecognizer.setRecognitionListener(mSpeechRecognitionListener);
        }

        if (!mIsListening) {
            // Muted before starting so that feedback beeps are already silenced for the first
            // session. This does nothing if the stream is already muted.
            mute();

            mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
            log.d("Speech recognizer listening");
            mIsListening = true;
        }
    }

    private void mute() {
        if (shouldMuteFeedbackBeeps && !mIsMuted) {
            applyMusicStreamMuting(true);
            mIsMuted = true;
        }
    }

    private void applyMusicStreamMuting(boolean isMuted) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setStreamMute is deprecated from API 23. Flag 0 shows no volume UI.
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, isMuted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        } else {
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMuted);
        }
    }

    private void unmute() {
        if (mIsMuted) {
            // The flag is cleared at once, but the stream is unmuted only after 100 ms. A mute()
            // in between, such as a stop followed quickly by a start, keeps the stream muted and
            // makes this task do nothing.
            mIsMuted = false;

            // Unmutes the music stream after a short delay, unless it was muted again meanwhile
            mHandler.postDelayed(() -> {
                if (!mIsMuted) {
                    applyMusicStreamMuting(false);
                }
            }, 100);
        }
    }

    void destroy() {
        stopListening();
    }

    /**
     * Stops listening for speech, if listening.
     *
     * @see #startListening()
     * @see #isListening()
     */
    void stopListening() {
        if (mIsListening) {
            mSpeechRecognizer.cancel();
            mSpeechRecognizer.stopListening();

            log.d("Speech recognizer no longer listening");
            mIsListening = false;
        }

        // Runs even when not listening, so destroy() always releases the recognizer. Unmuting
        // happens only if a recognizer existed.
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;

            unmute();
        }
    }

    private void listenAgain() {
        if (mIsListening) {
            mSpeechRecognizer.cancel();
            log.d("Speech recognition cancelled");
            // Cleared first so that startListening()'s guard lets a new session start. If
            // stopListening() ran before this, nothing restarts.
            mIsListening = false;

            startListening();
        }
    }

    /**
     * Returns whether or not this manager is currently listening ({@link #startListening()
     * explicitly started} listening sessions, that is).
     *
     * @return whether or not speech recognition is currently running
     * @see #startListening()
     * @see #stopListening()
     */
    boolean isListening() {
        return mIsListening;
    }

    interface ResultsListener {
        void onResults(List<String> results);
    }

    /**
     * Receives speech recognition errors; numeric error codes of {@link RecognitionListener}
     * are converted into {@link ErrorCodes} values.
     */
    interface ErrorListener {
        void onError(ErrorCodes errorCode);

        enum ErrorCodes {
            UNKNOWN_ERROR,
            // Network operation timed out
            ERROR_NETWORK_TIMEOUT,
            // Other network-related errors
            ERROR_NETWORK,
            // Audio recording error
            ERROR_AUDIO,
            // Server sends error status
            ERROR_SERVER,
            // Other client side errors
            ERROR_CLIENT,
            // No speech input
            ERROR_SPEECH_TIMEOUT,
            // No recognition result matched
            ERROR_NO_MATCH,
            // RecognitionService busy
            ERROR_RECOGNIZER_BUSY,
            // Insufficient permissions
            ERROR_INSUFFICIENT_PERMISSIONS
        }
    }

    private class SpeechRecognitionListener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle bundle) {}

        @Override
        public void onBeginningOfSpeech() {}

        @Override
        public void onRmsChanged(float v) {}

        @Override
        public void onBufferReceived(byte[] bytes) {}

        @Override
        public void onEndOfSpeech() {}

        @Override
        public void onError(int errorCode) {
            if (mErrorListener != null) {
                // Codes outside the table, including ones above ERROR_INSUFFICIENT_PERMISSIONS,
                // become UNKNOWN_ERROR.
                ErrorListener.ErrorCodes errorCodesEnum = errorCode >= 0 && errorCode < errorCodes.length
                        ? errorCodes[errorCode]
                        : ErrorListener.ErrorCodes.UNKNOWN_ERROR;
                mErrorListener.onError(errorCodesEnum);
            }

            // Restarts after 100 ms rather than at once. listenAgain does nothing if listening was
            // stopped meanwhile.
            mHandler.postDelayed(GoogleSpeechRecognitionManager.this::listenAgain, 100);
        }

        @Override
        public void onResults(Bundle bundle) {
            if (bundle != null) {
                // Getting all the matches.
                ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // matches is null if the bundle lacks the key. mResultsListener is called without
                // a null check, so it must be non-null.
                mResultsListener.onResults(matches);
            }

            // Each result starts a new session, so listening continues until stopListening() is
            // called.
            listenAgain();
        }

        @Override
        public void onPartialResults(Bundle bundle) {}

        @Override
        public void onEvent(int i, Bundle bundle) {}
    }
}
