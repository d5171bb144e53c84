/*
 * Runs speech recognition through a GoogleSpeechRecognitionManager that listens while the activity
 * is resumed and hands each batch of guesses back to this delegate. The guesses are canonicalized
 * into an ordered collection with no duplicates. They are then matched in a fixed priority: the
 * show-help phrase, the back and home key phrases, registered custom commands, commands found on
 * UI views, and finally the page and scroll key phrases. If nothing matches, the raw guesses go to
 * the custom-command listener. Phrases from string resources pass through the same canonicalizer
 * as the guesses, so both sides compare in one form, and a matched command is echoed in a short
 * toast.
 */
package com.lorlevik.thingx.cordova.plugin.speech;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.vuforiaview.R;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java9.util.function.UnaryOperator;

final class GoogleVoiceRecognitionDelegate extends VoiceRecognitionDelegate {

    /**
     * Static state sits in a nested holder, so the logger, canonicalizer and phrase tables are
     * built only when Holder is first touched. Each table row pairs a string resource id at index
     * 0 with the key code at index 1 that dispatchKeyCodeCommand sends when that resource's
     * canonicalized text matches a guess.
     */
    private static final class Holder {
        private static final TGXLogger log = new TGXLogger(GoogleVoiceRecognitionDelegate.class);
        private static final UnaryOperator<String> canonicalizer = VoiceNavigationHelper::canonicalizeVoiceCommand;
        /**
         * These rows are tried before custom commands and UI views, so neither can take over the
         * back or home phrases.
         */
        private static final int[][] nonOverrideableStringResourceToKeyCodeArray = new int[][]{
                {R.string.navigate_back, KeyEvent.KEYCODE_BACK},
                {R.string.navigate_home, KeyEvent.KEYCODE_HOME},
        };
        /**
         * These rows are tried only after custom commands and UI views, so either of those can
         * claim the same words first.
         */
        private static final int[][] overrideableStringResourceToKeyCodeArray = new int[][]{
                {R.string.page_up, KeyEvent.KEYCODE_PAGE_UP},
                {R.string.page_down, KeyEvent.KEYCODE_PAGE_DOWN},
                {R.string.scroll_home, KeyEvent.KEYCODE_MOVE_HOME},
                {R.string.scroll_end, KeyEvent.KEYCODE_MOVE_END},
        };
    }

    /**
     * Built with the same canonicalizer used for the guesses, so a canonicalized guess can be
     * looked up and mapped back to the command text as it was registered.
     */
    private final CustomVoiceCommands customVoiceCommands = new CustomVoiceCommands(Holder.canonicalizer);
    /**
     * A Handler made without a Looper argument posts to the Looper of the thread that constructs
     * this delegate; getHandler hands it to the base class.
     */
    private final Handler handler = new Handler();

    private GoogleSpeechRecognitionManager speechRecognitionManager;

    GoogleVoiceRecognitionDelegate(Activity activity) {
        super(activity);
        // Fails fast with UnsupportedOperationException, so callers either check
        // isAvailableOnDevice first or catch the exception.
        if (!isAvailableOnDevice(activity))
            throw new UnsupportedOperationException("Not supported on this device");
    }

    //////////////////////////////////////////////////////////////////////////
    // Static Methods
    //////////////////////////////////////////////////////////////////////////

    static boolean isAvailableOnDevice(Activity activity) {
        return GoogleSpeechRecognitionManager.isAvailableOnDevice(activity);
    }

    //////////////////////////////////////////////////////////////////////////
    // Public Methods Overridding or Implementing VoiceRecognitionDelegate
    //////////////////////////////////////////////////////////////////////////

    @Override
    public boolean supportsCustomVoiceCommands() {
        return true;
    }

    @Override
    public void onResume() {
        // The manager is created on the first resume only and kept across pauses; its two
        // callbacks route guesses and errors back into this delegate.
        if (speechRecognitionManager == null)
            speechRecognitionManager = new GoogleSpeechRecognitionManager(activity,
                    results -> handleSpeechRecognitionResults(results),
                    errorCode -> handleSpeechRecognitionError(errorCode));
        // Listening restarts on every resume and is stopped again in onPause.
        speechRecognitionManager.startListening();
    }

    @Override
    public void onPause() {
        // The manager is null before the first resume and after destroy, and in those cases there
        // is nothing to stop.
        if (speechRecognitionManager != null)
            speechRecognitionManager.stopListening();
    }

    @Override
    public void forceUpdateVoiceCommands() {
        // No-op
    }

    @Override
    public void updateVoiceCommands() {
        // No-op
    }

    @Override
    public void updateVoiceCommandsOnDialogShow(Dialog dialog) {
        // No-op
    }

    @Override
    public void updateVoiceCommandsOnDialogDismiss() {
        // No-op
    }

    @Override
    public void updateVoiceCommands(Menu menu, boolean showing) {
        // No-op
    }

    /**
     * Help entries are not tracked by this delegate, so this method and clearVoiceCommandsFromHelp
     * do nothing.
     */
    @Override
    public void addVoiceCommandsToHelp(Object commandOwner, String... commands) {
    }

    @Override
    public void clearVoiceCommandsFromHelp(Object commandOwner) {
    }

    @Override
    public boolean addCustomVoiceCommands(Collection<String> commands) {
        // Always reports success; duplicates and unknown commands are handled inside
        // CustomVoiceCommands.
        customVoiceCommands.addAll(commands);
        return true;
    }

    @Override
    public boolean removeCustomVoiceCommands(Collection<String> commands) {
        customVoiceCommands.removeAll(commands);
        return true;
    }

    @Override
    public boolean clearCustomVoiceCommands() {
        customVoiceCommands.clear();
        return true;
    }

    @Override
    public void destroy() {
        if (speechRecognitionManager != null) {
            speechRecognitionManager.destroy();
            // Clearing the reference makes a later onResume build a fresh manager rather than
            // reuse a destroyed one.
            speechRecognitionManager = null;
        }
        super.destroy();
    }

    //////////////////////////////////////////////////////////////////////////
    // Private Implementation
    //////////////////////////////////////////////////////////////////////////

    private void handleSpeechRecognitionResults(List<String> speechRecognitionResults) {
        Holder.log.log(Log.DEBUG, "Received guesses from speech recognition: %s", speechRecognitionResults);
        // The canonicalized guesses are compared with the canonicalized help phrase. A match shows
        // help and dispatches nothing else.
        if (toCanonicalizedOrderedCollection(speechRecognitionResults).contains(Holder.canonicalizer.apply(TGXUtils.getString(activity, R.string.show_help)))) {
            showHelp();
        } else {
            // Null means no command matched, including the case where the raw guesses were only
            // forwarded to the custom listener, so no toast appears.
            String commandRecognized = dispatchVoiceRecognitionResult(speechRecognitionResults);
            if (commandRecognized != null)
                Toast.makeText(activity, commandRecognized, Toast.LENGTH_SHORT).show();
        }
    }

    private String dispatchVoiceRecognitionResult(List<String> speechRecognitionResults) {
        // Process recognized text in a specific order since it is desirable to give some
        // voice commands priority over others.

        Collection<String> orderedCollection = toCanonicalizedOrderedCollection(
                speechRecognitionResults);

        // Example: if the guesses hold both the back phrase and a registered custom command, back
        // is dispatched and the custom command is never tried.
        String commandRecognized = dispatchKeyCodeCommand(orderedCollection,
                Holder.nonOverrideableStringResourceToKeyCodeArray);
        if (commandRecognized != null)
            return commandRecognized;

        VoiceRecognitionListener customVoiceCommandListener = getCustomVoiceCommandListener();
        String originalCommand;
        // The first guess, in recognizer order, that maps to a registered command wins, and the
        // listener receives that single command in its registered, uncanonicalized form.
        if (customVoiceCommandListener != null && !customVoiceCommands.isEmpty()) {
            for (String orderedItem : orderedCollection) {
                originalCommand = customVoiceCommands.getOriginalCommand(orderedItem);
                if (originalCommand != null) {
                    customVoiceCommandListener.onVoiceRecognitionResult(
                            Collections.singletonList(originalCommand));
                    return originalCommand;
                }
            }

        }

        // UI views are searched with the reserved set from getNonOverrideableCommands; a non-null
        // result is the matched command text.
        originalCommand = VoiceNavigationHelper.dispatchVoiceEventToUiViews(activity, Holder.canonicalizer,
                getNonOverrideableCommands(), orderedCollection);
        if (originalCommand != null)
            return originalCommand;

        commandRecognized = dispatchKeyCodeCommand(orderedCollection,
                Holder.overrideableStringResourceToKeyCodeArray);
        if (commandRecognized != null)
            return commandRecognized;

        // With nothing matched, the listener gets the original uncanonicalized guesses, but null
        // is still returned so no toast is shown.
        if (customVoiceCommandListener != null)
            customVoiceCommandListener.onVoiceRecognitionResult(speechRecognitionResults);

        return null;
    }

    private static Collection<String> toCanonicalizedOrderedCollection(
            List<String> speechRecognitionResults) {
        // A capacity of twice the size with load factor 0.5 holds every guess without rehashing;
        // for example, 3 guesses give capacity 6, rounded up to 8, with a resize threshold of 4.
        final int size = speechRecognitionResults.size() * 2;
        // The LinkedHashSet keeps recognizer order, and a guess that canonicalizes to a string
        // already present is dropped, so the first position is kept. An empty list yields an empty
        // collection.
        Collection<String> orderedCollection = new LinkedHashSet<>(size, 0.5f);
        for (String item : speechRecognitionResults)
            orderedCollection.add(Holder.canonicalizer.apply(item));
        return orderedCollection;
    }

    private String dispatchKeyCodeCommand(Collection<String> orderedCollection,
                                          int[][] stringResourceToKeyCodeArray) {
        // The map is rebuilt on each call from the current resource strings, keyed by
        // canonicalized text. Each value is the whole row, so both the resource id and the key
        // code are at hand.
        Map<String, int[]> nonOverrideableCommandMap = new HashMap<>(
                stringResourceToKeyCodeArray.length * 2, 0.5f);
        for (int[] item : stringResourceToKeyCodeArray)
            nonOverrideableCommandMap.put(Holder.canonicalizer.apply(TGXUtils.getString(activity, item[0])),
                    item);
        int[] keyCodeCommand;
        // Guesses are tried in order, and a guess whose key press is not dispatched falls through
        // to the next one. The returned text is the resource string itself, not its canonicalized
        // key.
        for (String item : orderedCollection) {
            keyCodeCommand = nonOverrideableCommandMap.get(item);
            if (keyCodeCommand != null && VoiceNavigationHelper.dispatchKeyPress(activity,
                    keyCodeCommand[1], 0))
                return TGXUtils.getString(activity, keyCodeCommand[0]);
        }
        return null;
    }

    private Set<String> getNonOverrideableCommands() {
        Collection<String> customCommands = customVoiceCommands.getCanonicalizedCommands();
        // The reserved set holds the show-help phrase, each non-overrideable key phrase and the
        // custom commands as getCanonicalizedCommands returns them. For example, 2 key rows and 3
        // custom commands give size 1 + 2 + 3 = 6 and a starting capacity of 12.
        int size = 1 + Holder.nonOverrideableStringResourceToKeyCodeArray.length
                   + customCommands.size();
        Set<String> nonOverrideableCommands = new HashSet<>(size * 2, 0.5f);
        nonOverrideableCommands.add(
                Holder.canonicalizer.apply(TGXUtils.getString(activity, R.string.show_help)));
        for (int[] item : Holder.nonOverrideableStringResourceToKeyCodeArray)
            nonOverrideableCommands.add(Holder.canonicalizer.apply(TGXUtils.getString(activity, item[0])));
        nonOverrideableCommands.addAll(customCommands);
        return nonOverrideableCommands;
    }

    private static void handleSpeechRecognitionError(
            GoogleSpeechRecognitionManager.ErrorListener.ErrorCodes errorCode) {
        // Errors are only logged at debug level; nothing here retries or informs the user.
        Holder.log.log(Log.DEBUG, "Error occurred during speech recognition: %s", errorCode);
    }

    @Override
    protected Handler getHandler() {
        return handler;
    }

    @Override
    protected void getContextualVoiceCommandHelp(Set<String> menuItemsToShow,
                                                 Map<View, Integer> selectItemMap, int[] rank) {
        // Help collection uses the same reserved set from getNonOverrideableCommands that dispatch
        // uses.
        VoiceNavigationHelper.collectVoiceCommands(activity, Holder.canonicalizer,
                getNonOverrideableCommands(), null, menuItemsToShow, selectItemMap, rank);
    }

}
