// Stand-in for the Dalvefen speech SDK's DalvefenSpeechClient (a vendor SDK that binds to the
// speech-recognition service of Dalvefen devices; not served by any registry). This file was the
// SDK's compile-only stub; now the members that speech.DalvefenVoiceRecognitionDelegate calls work
// against an in-process phrase list shared by all clients, in place of the device service, and the
// other members still throw "Stub!". TriggerVoiceAudio and EnableRecognizer broadcast the
// recognizer state (ACTION_VOICE_COMMAND with RECOGNIZER_ACTIVE_BOOL_EXTRA) to this app. No
// microphone is used: a recognised phrase is the broadcast ACTION_VOICE_COMMAND with
// PHRASE_STRING_EXTRA, which a run sends itself.
package com.dalvefen.sdk.speechrecognitionservice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/*--------------------------------------------
Class to provide interface to the Speech Recognition Service.
 */

public class DalvefenSpeechClient {
    // Intent actions and values
    // Action of the intent carrying a voice command
    public static final String ACTION_VOICE_COMMAND = "com.dalvefen.action.VOICE_COMMAND";

    // String extra containing the phrase used for the intent
    public static final String PHRASE_STRING_EXTRA = "phrase";

    // Boolean extra telling whether the recognizer is active
    public static final String RECOGNIZER_ACTIVE_BOOL_EXTRA = "active";

    // The service's state, shared by all clients: the phrases listened for, the stored
    // vocabularies, and whether the recognizer is enabled and listening.
    private static final LinkedHashSet<String> phrases = new LinkedHashSet<>();
    private static final Map<String, List<String>> vocabularies = new HashMap<>();
    private static boolean recognizerEnabled = true;
    private static boolean listening;

    /**
     * Builds a client bound to an Activity. RemoteException is a checked exception, so every place
     * that constructs a client must catch it or declare it. Among the instance methods, only the
     * two insertIntentPhrase overloads and defineIntent also declare it. The NoSuchMethodError
     * listed on most methods is an Error, so the compiler never forces callers to handle it.
     */
    public DalvefenSpeechClient(Activity activity) throws RemoteException { /* the state above stands for the service: nothing to bind */ }

    /**
     * Builds a client bound to a Fragment. The parameter is the platform android.app.Fragment, so
     * a Fragment class from any other package does not match this overload and will not compile
     * against it. Like the Activity form, it declares the checked RemoteException, which callers
     * must catch or declare.
     */
    public DalvefenSpeechClient(Fragment fragment) throws RemoteException { throw new RuntimeException("Stub!"); }

    /**
     * Return a user friendly list of the phrases listened for and the stored vocabularies.
     *
     * @return a user friendly list of the phrases listened for and the stored vocabularies.
     */
    public String dump() throws NoSuchMethodError {
        synchronized (DalvefenSpeechClient.class) {
            return "phrases: " + phrases + ", vocabularies: " + vocabularies.keySet() + ", enabled: " + recognizerEnabled + ", listening: " + listening;
        }
    }

    /**
     * Get list of all phrases.
     *
     * @return list of all phrases stored in this instance
     */
    public List<String> getPhrases() throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Insert a phrase to listen for, given a phrase.
     *
     * @param phrase the phrase used to trigger the action
     * @return true if successful
     */
    public boolean insertPhrase(String phrase) throws IllegalArgumentException, NoSuchMethodError {
        if (phrase == null || phrase.isEmpty()) {
            throw new IllegalArgumentException("empty phrase");
        }
        synchronized (DalvefenSpeechClient.class) {
            phrases.add(phrase);
        }
        return true;
    }

    /**
     * Insert a phrase to listen for, given a phrase and optional short descriptive text.
     *
     * @param phrase      the phrase used to trigger the action
     * @param description Short optional descriptive text used to describe the phrase
     * @return true if successful
     */
    public boolean insertPhrase(String phrase, String description) throws IllegalArgumentException, NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Insert a keycode to send when given phrase is heard.
     *
     * @param phrase      the phrase used to trigger the action
     * @param keycode     keycode to send when phrase heard
     * @param modifiers   keycode modifiers to include
     * @param description Short optional descriptive text used to describe the phrase
     * @return true if successful
     */
    public boolean insertKeycodePhrase(String phrase, int keycode, int modifiers, String description) throws IllegalArgumentException, NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Insert a keycode to send when given phrase is heard.
     *
     * @param phrase      the phrase used to trigger the action
     * @param keycode     keycode to send when phrase heard
     * @param description Short optional descriptive text used to describe the phrase
     * @return true if successful
     */
    public boolean insertKeycodePhrase(String phrase, int keycode, String description) throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Insert a keycode to send when given phrase is heard.
     *
     * @param phrase    the phrase used to trigger the action
     * @param keycode   keycode to send when phrase heard
     * @param modifiers keycode modifiers to include
     * @return true if successful
     */
    public boolean insertKeycodePhrase(String phrase, int keycode, int modifiers) throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Insert a keycode to send when given phrase is heard.
     *
     * @param phrase  the phrase used to trigger the action
     * @param keycode keycode to send when phrase heard
     * @return true if successful
     */
    public boolean insertKeycodePhrase(String phrase, int keycode) throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Insert activity intent to start when given phrase is heard.
     *
     * @param phrase      the phrase used to trigger the action
     * @param description Short optional descriptive text used to describe the phrase
     * @param uri         string version of activity action intent
     * @return true if successful
     */
    public boolean insertIntentPhrase(String phrase, String description, String uri) throws RemoteException, IllegalArgumentException, NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Insert activity intent to start when given phrase is heard.
     *
     * @param phrase the phrase used to trigger the action
     * @param uri    string version of activity action intent
     * @return true if successful
     */
    public boolean insertIntentPhrase(String phrase, String uri) throws RemoteException, NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Insert a keyphrase to listen for, that will trigger the recognizer to wake from the "Voice Off" mode.
     *
     * @param phrase the phrase used to wake up from the "Voice Off" mode
     * @return true if successful
     */
    public boolean insertWakeWordPhrase(String phrase) throws IllegalArgumentException, NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Insert a phrase that will send the recognizer into "Voice Off" mode.
     *
     * @param phrase the phrase used to trigger the action
     * @return true if successful
     */
    public boolean insertVoiceOffPhrase(String phrase) throws IllegalArgumentException, NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Delete the phrase from the list of phrases to listen for if exists.
     *
     * @param phrase the phrase to delete
     * @return true if the phrase was listened for
     */
    public boolean deletePhrase(String phrase) throws NoSuchMethodError {
        synchronized (DalvefenSpeechClient.class) {
            return phrases.remove(phrase);
        }
    }

    /**
     * Define the action for the pre-existing phrase.
     *
     * @param phrase the phrase to modify action for
     * @param intent the action intent used for the phrase
     * @return true if successful
     */
    public boolean defineIntent(String phrase, Intent intent) throws RemoteException, NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Store the current voice commands.
     *
     * @param vocabularyName name of collection of voice commands
     * @return true if successful
     */
    public boolean storeVocabulary(String vocabularyName) throws NoSuchMethodError {
        synchronized (DalvefenSpeechClient.class) {
            vocabularies.put(vocabularyName, new ArrayList<>(phrases));
        }
        return true;
    }

    /**
     * Remove the stored collection of voice commands.
     *
     * @param vocabularyName name of collection of voice commands
     * @return true if successful
     */
    public boolean removeVocabulary(String vocabularyName) throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Retrieve a stored collection of voice commands and make currently active.
     *
     * @param vocabularyName name of collection of voice commands
     * @return true if successful, false if no collection of that name is stored
     */
    public boolean retrieveVocabulary(String vocabularyName) throws NoSuchMethodError {
        synchronized (DalvefenSpeechClient.class) {
            List<String> vocabulary = vocabularies.get(vocabularyName);
            if (vocabulary == null) {
                return false;
            }
            phrases.clear();
            phrases.addAll(vocabulary);
            return true;
        }
    }

    /**
     * Custom control command, value is a string.
     *
     * @param command the command to be executed
     * @param value   value to associate to control request
     * @return true if successful
     */
    public boolean control(String command, String value) throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Custom control command.
     *
     * @param command the command to be executed
     * @return true if successful
     */
    public boolean control(String command) throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Cancel repeating characters.
     *
     * @return true if successful
     */
    public boolean CancelRepeatingCharacters() throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Start or stop listening.
     *
     * @param enable start listening if true
     */
    public static void TriggerVoiceAudio(boolean enable) throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Start listening.
     */
    public static void TriggerVoiceAudio() throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Start or stop listening.
     *
     * @param context the context to use to perform the action
     * @param enable  start listening if true
     */
    public static void TriggerVoiceAudio(Context context, boolean enable) throws NoSuchMethodError {
        synchronized (DalvefenSpeechClient.class) {
            listening = enable;
        }
        broadcastRecognizerState(context);
    }

    /**
     * Start listening immediately.
     *
     * @param context context to use to perform the action
     */
    public static void TriggerVoiceAudio(Context context) throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Enable/disable the recognizer when listening for phrases.
     *
     * @param enable enable microphone recognition if true
     */
    public static void EnableRecognizer(boolean enable) throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Enable/disable the recognizer when listening for phrases.
     *
     * @param context the context to use to perform the action
     * @param enable  enable microphone recognition if true
     */
    public static void EnableRecognizer(Context context, boolean enable) throws NoSuchMethodError {
        synchronized (DalvefenSpeechClient.class) {
            recognizerEnabled = enable;
        }
        broadcastRecognizerState(context);
    }

    /**
     * Tells this app whether the recognizer is active, i.e. enabled and listening.
     */
    private static void broadcastRecognizerState(Context context) {
        boolean active;
        synchronized (DalvefenSpeechClient.class) {
            active = recognizerEnabled && listening;
        }
        context.sendBroadcast(new Intent(ACTION_VOICE_COMMAND)
                .setPackage(context.getPackageName())
                .putExtra(RECOGNIZER_ACTIVE_BOOL_EXTRA, active));
    }

    /**
     * Return the state microphone recognition.
     *
     * @param context the context to use to perform the action
     * @return true if active
     */
    public static boolean isRecognizerEnabled(Context context) throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Return the state of voice trigger work.
     *
     * @param context Context to use to perform the action
     * @return if voice trigger is working
     */
    public static boolean isRecognizerTriggered(Context context) throws NoSuchMethodError { throw new RuntimeException("Stub!"); }

    /**
     * Return the state of whether recognizer initialized.
     *
     * @param context Context to use to perform the action
     * @return if recognizer initialized
     */
    public static boolean isRecognizerInitialized(Context context) throws NoSuchMethodError { throw new RuntimeException("Stub!"); }
}
