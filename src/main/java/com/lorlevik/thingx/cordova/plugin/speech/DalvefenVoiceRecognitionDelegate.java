/*
 * Connects an Android activity to the Dalvefen speech service: it collects the phrases that can
 * act on screen now, registers them as Dalvefen vocabulary, and turns recognized phrases into key
 * presses, custom-command callbacks or UI view actions. Layout, scroll, focus, menu, dialog and
 * custom-command changes all call updateVoiceCommands, which posts work to a handler; that work
 * rebuilds the command set and sends only the differences to Dalvefen. During an update,
 * allCommands, overriddenCommands and keyCommandMap are replaced rather than edited, so a failed
 * update can put the old references back. Recognized phrases arrive through a broadcast receiver
 * that onResume registers and onPause unregisters.
 */
package com.lorlevik.thingx.cordova.plugin.speech;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.utils.MapUtils;
import com.lorlevik.vuforiaview.R;
import com.dalvefen.sdk.speechrecognitionservice.DalvefenSpeechClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import java9.util.function.UnaryOperator;

final class DalvefenVoiceRecognitionDelegate extends VoiceRecognitionDelegate
{
    private static final TGXLogger log = new TGXLogger(DalvefenVoiceRecognitionDelegate.class);

    /**
     * A load factor of 0.5 keeps the hash tables sparse; every set and map in the class is sized
     * from it through TGXUtils.getInitialHashCapacity.
     */
    private static final float HASH_TABLE_LOAD_FACTOR = 0.5F;

    /**
     * Body of an update run by performCommandUpdateTransaction; it may throw anything, and the
     * caller logs the failure and rolls back the command fields.
     */
    @FunctionalInterface
    private interface VoiceCommandTransaction
    {
        void run() throws Exception;
    }

    /**
     * One shared function, handed to CustomVoiceCommands and VoiceNavigationHelper, so that every
     * phrase from every source is canonicalized the same way and through the same cache.
     */
    private static final UnaryOperator<String> canonicalizer = s -> canonicalizeVoiceCommand(s);

    /**
     * Longer canonical phrases are cut down by truncatePhraseIfNeeded.
     */
    private static final int MAX_RECOGNIZED_PHRASE_LENGTH = 32;

    /**
     * The access-ordered LinkedHashMap together with removeEldestEntry makes an LRU cache: once a
     * 129th entry is added, the entry used least recently is dropped, so at most 128 phrases stay
     * cached.
     */
    private static final Map<String, String> canonicalizationCache = new LinkedHashMap<String, String>(32, HASH_TABLE_LOAD_FACTOR, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry iEldest)
        {
            return size() > 128;
        }
    };

    private static String canonicalizeVoiceCommand(String pPhrase)
    {
        // Results are cached per raw phrase, so repeated view labels skip the full
        // canonicalization and truncation.
        return MapUtils.computeIfAbsent(canonicalizationCache, pPhrase, s -> canonicalizeVoiceCommandNoCaching(s));
    }

    /**
     * Keys are phrases as they read after demangleVoiceRecognitionResult has turned underscores
     * into spaces; values are the registered phrases they stand for.
     */
    private static final Map<String, String> knownDalvefenPhraseManglings;

    static
    {
        // Phrases as reported back by Dalvefen, mapped to the phrases that were registered:
        knownDalvefenPhraseManglings = new HashMap<>(4, HASH_TABLE_LOAD_FACTOR);
        knownDalvefenPhraseManglings.put("update experienc ", "update experience");
        knownDalvefenPhraseManglings.put("delete experienc ", "delete experience");
    }

    /**
     * Order matters: the shared canonicalization runs first, then truncation, and only then the
     * single-word mapping, so an exact "ok" becomes "okay".
     */
    private static String canonicalizeVoiceCommandNoCaching(String pPhrase)
    {
        String result = VoiceNavigationHelper.canonicalizeVoiceCommandNoCaching(pPhrase);
        result = truncatePhraseIfNeeded(result);
        if ("ok".equals(result))
            result = "okay";
        return result;
    }

    /**
     * Truncate the phrase if necessary according to {@link #MAX_RECOGNIZED_PHRASE_LENGTH}.
     */
    private static String truncatePhraseIfNeeded(String pPhrase)
    {
        final int lMaxlength = MAX_RECOGNIZED_PHRASE_LENGTH;
        String result = pPhrase;
        if (result.length() > lMaxlength) {
            log.log(Log.VERBOSE, "Voice recognition phrase is apparently too long for Dalvefen: %s", pPhrase);
            // lastIndexOf searches backward from index 32, so a space at index 32 or earlier is
            // found; substring then ends before that space. For example, if the last such space is
            // at index 27, the result is the first 27 characters without a trailing space.
            int lBest = result.lastIndexOf(' ', lMaxlength); // Cut at a word boundary where possible
            // With no space in range, the phrase is cut hard to exactly 32 characters, even in the
            // middle of a word.
            if (lBest < 0)
                lBest = lMaxlength;
            result = result.substring(0, lBest);
            log.log(Log.VERBOSE, "Truncating voice recognition phrase '%s' to '%s'", pPhrase, result);
        }
        return result;
    }

    /**
     * Receives Dalvefen voice-command broadcasts; one intent can carry a recognized phrase, an
     * activity state, or both.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context pContext, Intent pIntent)
        {
            // Skips intents with any other action, because this receiver only handles
            // voice-command broadcasts.
            if (!Objects.equals(pIntent.getAction(), "com.dalvefen.action.VOICE_COMMAND")) {
                return;
            }
            Bundle lBundle = pIntent.getExtras();
            if (lBundle == null) {
                return;
            }
            String lPhrase = lBundle.getString("phrase");
            // A null or empty phrase is ignored; the intent may still carry an activity state that
            // is handled below.
            if (lPhrase != null && !lPhrase.isEmpty()) {
                onVoiceRecognitionResult(lPhrase);
            }
            if (lBundle.containsKey("active")) {
                boolean lIsActive = lBundle.getBoolean("active");
                // Reference comparison works because Boolean.valueOf and autoboxing return the
                // shared TRUE/FALSE instances; while recognizerIsActive is still null, the first
                // reported state always counts as a change.
                if (recognizerIsActive != Boolean.valueOf(lIsActive)) {
                    stateChanged(lIsActive);
                }
            }
        }
    };

    /**
     * Layout, scroll and window-focus changes on any tracked decor view all end in
     * updateVoiceCommands, which only posts work to the handler, so a burst of events leads to a
     * single rebuild.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = this::updateVoiceCommands;

    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = this::updateVoiceCommands;

    /**
     * Set only after the built-in vocabulary was saved; registerUpdatedCommandsWithDalvefen
     * restores that vocabulary only while this is true.
     */
    private boolean builtInVocabularyStored;

    /**
     * Prevents registering the receiver twice in onResume and unregistering it when it was never
     * registered in onPause.
     */
    private boolean receiverRegistered;

    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusChangeListener = pHasFocus -> handleWindowFocusChange(pHasFocus);

    /**
     * Weak keys let a decor view that is no longer referenced leave the set; set semantics make
     * trackDecorView attach listeners only once per view.
     */
    private final Set<View> trackedDecorViews = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Menus currently shown, whose items are added to the command set on each update;
     * updateVoiceCommands(Menu, boolean) adds and removes them.
     */
    private final Set<Menu> trackedMenus = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the delegate.
     */
    private final Handler handler = new Handler();

    private final CustomVoiceCommands customVoiceCommands = new CustomVoiceCommands(canonicalizer);

    /**
     * Canonical phrases sent to Dalvefen by the last successful update; the next update compares
     * its new set with this one to find what to add and what to delete.
     */
    private HashSet<String> allCommands = new HashSet<>(TGXUtils.getInitialHashCapacity(16, HASH_TABLE_LOAD_FACTOR), HASH_TABLE_LOAD_FACTOR);

    /**
     * Registered phrases whose deletePhrase call returned true, that is, phrases Dalvefen already
     * had and that were replaced by this class.
     */
    private HashSet<String> overriddenCommands = new HashSet<>(TGXUtils.getInitialHashCapacity(16, HASH_TABLE_LOAD_FACTOR), HASH_TABLE_LOAD_FACTOR);

    /**
     * Maps a canonical phrase to the key event it sends; updateVoiceCommandsImmediate rebuilds it,
     * and addPhrases removes overrideable entries whose phrase is also claimed by another source.
     */
    private Map<String, KeyCommandInfo> keyCommandMap = new HashMap<>(TGXUtils.getInitialHashCapacity(6, HASH_TABLE_LOAD_FACTOR), HASH_TABLE_LOAD_FACTOR);

    /**
     * displayName keeps the uncanonicalized phrase for the toast, while the map key holds the
     * canonical form.
     */
    private static final class KeyCommandInfo
    {
        final String displayName;
        final int keyCode;
        final int metaState;
        final boolean overrideable;

        KeyCommandInfo(String pDisplayName, int pKeyCode, int pMetaState, boolean pOverrideable)
        {
            displayName = pDisplayName;
            keyCode = pKeyCode;
            metaState = pMetaState;
            overrideable = pOverrideable;
        }

        @Override
        public boolean equals(Object pObject)
        {
            if (!(pObject instanceof KeyCommandInfo))
                return false;
            KeyCommandInfo lOther = (KeyCommandInfo)pObject;
            return keyCode == lOther.keyCode && metaState == lOther.metaState && overrideable == lOther.overrideable && Objects.equals(displayName, lOther.displayName);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(keyCode, metaState, displayName, overrideable);
        }

        @Override
        public String toString()
        {
            // Used when keyCommandMap is written to the debug log.
            return "{" + displayName + "," + keyCode + "," + metaState + "," + overrideable + "}";
        }
    }

    /**
     * Set when an update has been posted to the handler and not yet processed.
     */
    private boolean voiceCommandUpdateQueued;

    /**
     * Null until the first broadcast carrying an "active" state, and isListening treats null as
     * not listening.
     */
    private Boolean recognizerIsActive;

    private StateChangeListener stateChangeListener;

    /**
     * Limits the OS update dialog to one showing per delegate instance.
     */
    private boolean osUpdateWarningHasBeenGiven;

    DalvefenVoiceRecognitionDelegate(Activity pActivity)
    {
        super(pActivity);

        // Must run first: if the speech library is missing, construction fails here before any
        // listener is attached or any Dalvefen call is made.
        ensureDalvefenSpeechClientClass();

        trackDecorView(pActivity.getWindow().getDecorView());

        enableVoiceRecognizer();

        // Runs before any update has posted or registered phrases, so the stored vocabulary holds
        // only Dalvefen's own commands.
        storeBuiltInVocabulary();
    }

    private void ensureDalvefenSpeechClientClass()
    {
        try {
            // Ensure the host app has the Dalvefen speech library:
            Class.forName(DalvefenSpeechClient.class.getName());
        }
        catch (final ClassNotFoundException | NoClassDefFoundError iE) {
            throw new UnsupportedOperationException(DalvefenVoiceRecognitionDelegate.class.getSimpleName() + " not supported on this device", iE);
        }
    }

    private void trackDecorView(View pDecorView)
    {
        // Set.add returns false for a view already tracked, which keeps listeners from being
        // attached twice to the same tree observer.
        if (!trackedDecorViews.add(pDecorView))
            return;
        log.log(Log.DEBUG, "Now tracking decor view %s", pDecorView);
        ViewTreeObserver lTreeObserver = pDecorView.getViewTreeObserver();
        lTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
        lTreeObserver.addOnScrollChangedListener(scrollChangedListener);
        lTreeObserver.addOnWindowFocusChangeListener(windowFocusChangeListener);
    }

    @Override
    protected void getContextualVoiceCommandHelp(Set<String> pContextualCommands, Map<View, Integer> pViewToSelectItemCountMap, int[] pTotalSelectItemCountHolder)
    {
        // Runs a full update at once instead of posting one, so the caller's collections are
        // filled before this method returns.
        updateVoiceCommandsImmediate(pContextualCommands, pViewToSelectItemCountMap, pTotalSelectItemCountHolder);
    }

    private void enableVoiceRecognizer()
    {
        try {
            // Failures, including missing methods on an older OS, are only logged, so construction
            // carries on without the recognizer.
            DalvefenSpeechClient.EnableRecognizer(activity, true);
        }
        catch (final Throwable iex) {
            logErrorToLogcatAndCrashlytics("Failed to enable voice recognition", iex);
        }
    }

    private void storeBuiltInVocabulary()
    {
        // Stored so that it can be restored once overridden built-in commands are no longer needed
        if (builtInVocabularyStored)
            return;
        try {
            DalvefenSpeechClient lClient = new DalvefenSpeechClient(activity);
            // A false result leaves the flag unset, so the built-in vocabulary is never restored
            // later and a later call to this method would try the store again.
            builtInVocabularyStored = storeVocabulary(lClient, BUILT_IN_VOCABULARY_NAME);
        }
        catch (final Throwable iex) {
            logErrorToLogcatAndCrashlytics("Failed to store built-in vocabulary", iex);
        }
    }

    private static final String BUILT_IN_VOCABULARY_NAME = "built-in-dalvefen-vocabulary";

    private static final String BACKUP_VOCABULARY_NAME = "backup-vocabulary";

    /**
     * Logs both the message and the throwable; on the first NoClassDefFoundError or
     * NoSuchMethodError it also shows the OS update dialog.
     */
    private void logErrorToLogcatAndCrashlytics(String pMessage, Throwable pThrowable)
    {
        log.e(pMessage, pThrowable);
        CrashlyticsWrapper.log(pMessage);
        CrashlyticsWrapper.logException(pThrowable);
        if (osUpdateWarningHasBeenGiven)
            return;
        // Missing classes or methods suggest that the Dalvefen OS is too old for the library
        if (pThrowable instanceof NoClassDefFoundError || pThrowable instanceof NoSuchMethodError)
            giveOsUpdateWarning();
    }

    private void giveOsUpdateWarning()
    {
        // The dialog cannot be cancelled, so only its positive button closes it; its show and
        // dismiss listeners queue command updates so that the command set is collected again while
        // it is open and after it closes.
        AlertDialog lDialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog)
                .setTitle(TGXUtils.getString(activity, R.string.whoops))
                .setMessage(TGXUtils.getString(activity, R.string.update_dalvefen_os_warning))
                .setPositiveButton(TGXUtils.getString(activity, R.string.dialog_positive_button), null)
                .setOnDismissListener((DialogInterface plDismissedDialog) -> updateVoiceCommandsOnDialogDismiss())
                .setCancelable(false)
                .create();
        lDialog.setOnShowListener(plDialog -> updateVoiceCommandsOnDialogShow(lDialog));
        lDialog.show();
        osUpdateWarningHasBeenGiven = true;
    }

    private boolean storeVocabulary(DalvefenSpeechClient pSpeechClient, String pVocabularyName)
    {
        try {
            // The lambda calls storeVocabulary a second time only when the first call returned
            // false; an exception in either call is not retried.
            return doDalvefenOperation("storeVocabulary", pSpeechClient, pVocabularyName, (plSC, plVN) -> {
                boolean lResult = plSC.storeVocabulary(plVN);
                if (lResult) {
                    return true;
                }
                // Retry once:
                log.log(Log.WARN, "First attempt at storeVocabulary(%s) failed (!) -- retrying...", plVN);
                lResult = plSC.storeVocabulary(plVN);
                return lResult;
            });
        }
        catch (final Throwable iex) {
            // Exceptions become a false result, so callers such as updateVoiceCommandsImmediate
            // treat them as "no vocabulary stored" rather than failing.
            logErrorToLogcatAndCrashlytics("Exception when calling storeVocabulary", iex);
            return false;
        }
    }

    @FunctionalInterface
    private interface DalvefenBooleanOperation
    {
        boolean doBooleanOperation(DalvefenSpeechClient pSpeechClient, String pPhrase);
    }

    /**
     * Shared wrapper for Dalvefen calls that return a boolean: a true result is logged at DEBUG
     * and a false one at WARN, and an exception is logged with its message and then rethrown
     * unchanged to the caller.
     */
    private static boolean doDalvefenOperation(String pOperationName, DalvefenSpeechClient pSpeechClient, String pPhrase, DalvefenBooleanOperation pOperation)
    {
        try {
            boolean lResult = pOperation.doBooleanOperation(pSpeechClient, pPhrase);
            log.log(lResult ? Log.DEBUG : Log.WARN, "%s(%s) returned: %s", pOperationName, pPhrase, lResult);
            return lResult;
        }
        catch (final Throwable iex) {
            // Only the message is logged here; the throwable itself is logged by whoever catches
            // the rethrow, such as performCommandUpdateTransaction.
            logErrorToLogcatAndCrashlytics(String.format("%s(%s) failed", pOperationName, pPhrase));
            throw iex;
        }
    }

    private static void logErrorToLogcatAndCrashlytics(String pMessage)
    {
        log.e(pMessage);
        CrashlyticsWrapper.log(pMessage);
    }

    /**
     * The focus flag is ignored; gaining or losing focus simply queues a rebuild.
     */
    private void handleWindowFocusChange(boolean pHasWindowFocus)
    {
        updateVoiceCommands();
    }

    @Override
    public void onResume()
    {
        // The update runs at once instead of being posted, so that commands are up to date before
        // the receiver starts delivering phrases.
        updateVoiceCommandsImmediate();
        if (!receiverRegistered) {
            activity.registerReceiver(receiver, new IntentFilter("com.dalvefen.action.VOICE_COMMAND"));
            receiverRegistered = true;
        }
        // Called on every resume, even when the receiver was already registered.
        startListening();
    }

    private void startListening()
    {
        setListening(true);
    }

    private void setListening(boolean pON)
    {
        try {
            DalvefenSpeechClient.TriggerVoiceAudio(activity.getApplicationContext(), pON);
        }
        catch (final Throwable iex) {
            logErrorToLogcatAndCrashlytics(String.format("DalvefenSpeechClient.TriggerVoiceAudio(context, %s) failed", pON), iex);
        }
    }

    @Override
    public void onPause()
    {
        // Speaking pauses listening too, so the activity may pause while the receiver is off:
        if (receiverRegistered) {
            activity.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void pauseListening()
    {
        stopListening();
        super.pauseListening();
    }

    private void stopListening()
    {
        setListening(false);
    }

    @Override
    public void destroy()
    {
        // Only decor views still reachable through the weak set are visited; listeners are removed
        // from each one before the superclass cleans up.
        for (View lView : trackedDecorViews) {
            ViewTreeObserver lTreeObserver = lView.getViewTreeObserver();
            lTreeObserver.removeOnWindowFocusChangeListener(windowFocusChangeListener);
            lTreeObserver.removeOnScrollChangedListener(scrollChangedListener);
            lTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
        }
        super.destroy();
    }

    @Override
    protected Handler getHandler()
    {
        return handler;
    }

    @Override
    public boolean supportsCustomVoiceCommands()
    {
        return true;
    }

    @Override
    public void updateVoiceCommands(Menu pMenu, boolean pShown)
    {
        if (pShown)
            trackedMenus.add(pMenu);
        else
            trackedMenus.remove(pMenu);
        updateVoiceCommands();
    }

    @Override
    public void updateVoiceCommands()
    {
        // Coalesce updates: the actual update runs later on the handler
        voiceCommandUpdateQueued = true;
        handler.post(() -> processQueuedVoiceCommandUpdate());
    }

    private void processQueuedVoiceCommandUpdate()
    {
        if (!voiceCommandUpdateQueued)
            return;
        updateVoiceCommandsImmediate();
    }

    private void updateVoiceCommandsImmediate()
    {
        updateVoiceCommandsImmediate(null, null, null);
    }

    private void updateVoiceCommandsImmediate(Set<String> pVoiceCommandHelpToFill, Map<View, Integer> pFulfillingViewToSelectItemCountMap, int[] pTotalSelectItemCountHolder)
    {
        // Cleared first, so runnables already posted for this same change return without a second
        // rebuild.
        voiceCommandUpdateQueued = false;
        performCommandUpdateTransaction("updateVoiceCommandsImmediate", () -> {
            // Collect all commands:
            final HashSet<String> lPreviousAllCommands = allCommands;
            // A new set is built instead of the old one being cleared, because
            // lPreviousAllCommands is needed for the diff and performCommandUpdateTransaction
            // keeps the old reference for rollback.
            allCommands = new HashSet<>(TGXUtils.getInitialHashCapacity(lPreviousAllCommands.size(), HASH_TABLE_LOAD_FACTOR), HASH_TABLE_LOAD_FACTOR);
            keyCommandMap = new HashMap<>(TGXUtils.getInitialHashCapacity(keyCommandMap.size(), HASH_TABLE_LOAD_FACTOR), HASH_TABLE_LOAD_FACTOR);
            allCommands.add(canonicalizer.apply(TGXUtils.getString(activity, R.string.show_help)));
            // Key commands are added before the other phrase sources, because addPhrases can only
            // remove an overrideable key command that is already in the map.
            addKeyCommands();
            // Add custom commands to set of all commands:
            addPhrases(customVoiceCommands.getCanonicalizedCommands()); // Note that this can be empty
            for (Menu lMenu : trackedMenus) {
                addPhrases(VoiceNavigationHelper.collectVoiceCommands(lMenu, canonicalizer));
            }
            // Also passes trackDecorView as a callback and forwards the help collections, which
            // are null except when the call comes from getContextualVoiceCommandHelp.
            addPhrases(VoiceNavigationHelper.collectVoiceCommands(activity, canonicalizer, getNonOverrideableCommands(), pView -> trackDecorView(pView), pVoiceCommandHelpToFill, pFulfillingViewToSelectItemCountMap, pTotalSelectItemCountHolder));

            // An unchanged set makes no Dalvefen call at all; the rebuilt keyCommandMap is still
            // kept.
            if (allCommands.equals(lPreviousAllCommands)) {
                return;
            }

            // Register commands with Dalvefen:
            DalvefenSpeechClient lClient = new DalvefenSpeechClient(activity);
            // The backup is taken before any phrase is deleted or inserted, so it holds the
            // vocabulary from before this update.
            boolean lBackupVocabularyIsAvailable = storeVocabulary(lClient, BACKUP_VOCABULARY_NAME);
            try {
                registerUpdatedCommandsWithDalvefen(lClient, lPreviousAllCommands);
            }
            catch (final Throwable iex) {
                // Restore the previous vocabulary after a failed update:
                if (lBackupVocabularyIsAvailable) {
                    try {
                        // If the restore also fails, its error is attached as suppressed to the
                        // original one, so the first failure is still what gets logged.
                        retrieveVocabulary(lClient, BACKUP_VOCABULARY_NAME);
                    }
                    catch (final Throwable iex2) {
                        iex.addSuppressed(iex2);
                    }
                }
                // Rethrown so that performCommandUpdateTransaction logs the failure and puts back
                // the previous field references.
                throw iex;
            }
        });
    }

    private static boolean retrieveVocabulary(DalvefenSpeechClient pSpeechClient, String pVocabularyName)
    {
        return doDalvefenOperation("retrieveVocabulary", pSpeechClient, pVocabularyName, DalvefenSpeechClient::retrieveVocabulary);
    }

    /**
     * Rollback works only because the body assigns new objects to the three fields instead of
     * changing the saved ones; if the body edited a saved set in place, the rollback would restore
     * the edited set.
     */
    private void performCommandUpdateTransaction(String pTransactionKey, VoiceCommandTransaction pTransaction)
    {
        log.log(Log.DEBUG, "starting %s...", pTransactionKey);
        HashSet<String> previousAllCommands = allCommands;
        HashSet<String> previousOverriddenCommands = overriddenCommands;
        Map<String, KeyCommandInfo> previousKeyCommandMap = keyCommandMap;
        try {
            pTransaction.run();
        }
        catch (final Throwable iex) {
            try {
                logErrorToLogcatAndCrashlytics(String.format("%s failed", pTransactionKey), iex);
            }
            finally {
                // Roll back to the state before the transaction:
                allCommands = previousAllCommands;
                overriddenCommands = previousOverriddenCommands;
                keyCommandMap = previousKeyCommandMap;
            }
        }
        finally {
            log.log(Log.DEBUG, "finished %s", pTransactionKey);
        }
    }

    /**
     * Protected commands are the help phrase, the key commands that cannot be overridden, and all
     * custom commands; the set is rebuilt on every call from the current keyCommandMap.
     */
    private Set<String> getNonOverrideableCommands()
    {
        Collection<String> lEssentialNonVoiceKeyCommands = getNonOverrideableKeyCommands();
        Collection<String> lCustomCommands = customVoiceCommands.getCanonicalizedCommands();
        Set<String> lProtectedCommands = new HashSet<>(TGXUtils.getInitialHashCapacity(1 + lEssentialNonVoiceKeyCommands.size() + lCustomCommands.size(), HASH_TABLE_LOAD_FACTOR), HASH_TABLE_LOAD_FACTOR);
        lProtectedCommands.add(canonicalizer.apply(TGXUtils.getString(activity, R.string.show_help)));
        lProtectedCommands.addAll(lEssentialNonVoiceKeyCommands);
        lProtectedCommands.addAll(lCustomCommands);
        return lProtectedCommands;
    }

    private Collection<String> getNonOverrideableKeyCommands()
    {
        // On the first update the map is empty, so only the help phrase and custom commands are
        // protected; after addKeyCommands, back and home are protected as well.
        Collection<String> lResult = new ArrayList<>(keyCommandMap.size());
        for (Map.Entry<String, KeyCommandInfo> lEntry : keyCommandMap.entrySet()) {
            if (!lEntry.getValue().overrideable) {
                lResult.add(lEntry.getKey());
            }
        }
        return lResult;
    }

    private void addKeyCommands()
    {
        // Essential key commands:
        addNonOverrideableKeycodePhrase(TGXUtils.getString(activity, R.string.navigate_back), KeyEvent.KEYCODE_BACK, 0);
        addNonOverrideableKeycodePhrase(TGXUtils.getString(activity, R.string.navigate_home), KeyEvent.KEYCODE_HOME, 0);
        // Non-essential key commands:
        addKeyCommand(TGXUtils.getString(activity, R.string.page_up), KeyEvent.KEYCODE_PAGE_UP, 0);
        addKeyCommand(TGXUtils.getString(activity, R.string.page_down), KeyEvent.KEYCODE_PAGE_DOWN, 0);
        addKeyCommand(TGXUtils.getString(activity, R.string.scroll_home), KeyEvent.KEYCODE_MOVE_HOME, 0);
        addKeyCommand(TGXUtils.getString(activity, R.string.scroll_end), KeyEvent.KEYCODE_MOVE_END, 0);
    }

    private void addKeyCommand(String pPhrase, int pKeyCode, int pMetaState)
    {
        addKeyCommand(pPhrase, pKeyCode, pMetaState, true);
    }

    /**
     * The phrase is canonicalized for the set and map key, but the original text is kept in
     * KeyCommandInfo for display.
     */
    private void addKeyCommand(String pPhrase, int pKeyCode, int pMetaState, boolean pOverrideable)
    {
        String lCanonicalizedPhrase = canonicalizer.apply(pPhrase);
        allCommands.add(lCanonicalizedPhrase);
        keyCommandMap.put(lCanonicalizedPhrase, new KeyCommandInfo(pPhrase, pKeyCode, pMetaState, pOverrideable));
    }

    private void addNonOverrideableKeycodePhrase(String pPhrase, int pKeyCode, int pMetaState)
    {
        addKeyCommand(pPhrase, pKeyCode, pMetaState, false);
    }

    /**
     * Phrases given here must already be canonical; a matching overrideable key command is removed
     * so the view, menu or custom command gets the phrase. For example, a button labelled with the
     * same text as page_up makes that phrase go to the button instead of a PAGE_UP key press.
     */
    private void addPhrases(Collection<String> pPhrases)
    {
        for (String lPhrase : pPhrases) {
            allCommands.add(lPhrase);
            removeKeyCommandIfOverrideable(lPhrase);
        }
    }

    private void removeKeyCommandIfOverrideable(String pPhrase)
    {
        KeyCommandInfo lCommand = keyCommandMap.get(pPhrase);
        if (lCommand != null && lCommand.overrideable) {
            keyCommandMap.remove(pPhrase);
        }
    }

    /**
     * Sends only the differences to Dalvefen. For example, with previous {a, b} and current {b,
     * c}, a is forgotten; b is left alone and c is inserted, unless the built-in vocabulary was
     * restored, in which case b and c are both inserted again.
     */
    private void registerUpdatedCommandsWithDalvefen(final DalvefenSpeechClient pClient, final HashSet<String> pPreviousAllCommands) // Note that these commands must already be canonicalized
    {
        Set<String> lCommandsToBeForgotten = (Set<String>)pPreviousAllCommands.clone();
        lCommandsToBeForgotten.removeAll(allCommands);
        boolean lBuiltInVocabularyRestored = false;
        // The built-in vocabulary is restored only when a forgotten phrase had replaced a built-in
        // command, because deleting that phrase alone would not bring the built-in command back.
        if (builtInVocabularyStored && intersects(lCommandsToBeForgotten, overriddenCommands)) {
            // Restore the built-in vocabulary, which drops all phrases registered since it was stored:
            lBuiltInVocabularyRestored = retrieveVocabulary(pClient, BUILT_IN_VOCABULARY_NAME);
        }
        // When the restore is skipped or returns false, each forgotten phrase is deleted one by
        // one instead.
        if (!lBuiltInVocabularyRestored) {
            // Delete only specific phrases:
            for (String lDeletedCommand : lCommandsToBeForgotten) {
                deletePhrase(pClient, lDeletedCommand);
            }
        }

        boolean lOverriddenCommandsMightHaveBeenCreated = false;
        for (String lCommand : allCommands) {
            // After a restore every phrase has to be inserted again, so this skip applies only
            // when no restore took place.
            if (!lBuiltInVocabularyRestored && pPreviousAllCommands.contains(lCommand)) {
                continue; // Still registered from the previous update
            }
            // A true result from deletePhrase means Dalvefen already had this phrase, which counts
            // as a built-in command being replaced.
            if (deletePhrase(pClient, lCommand)) {
                if (!lOverriddenCommandsMightHaveBeenCreated) {
                    // Cloned once per update before the first addition, so the set saved by
                    // performCommandUpdateTransaction stays untouched for rollback.
                    overriddenCommands = (HashSet<String>)overriddenCommands.clone();
                    lOverriddenCommandsMightHaveBeenCreated = true;
                }
                log.log(Log.DEBUG, "Built-in command being overridden: %s", lCommand);
                overriddenCommands.add(lCommand); // Keep track of commands that override built-in Dalvefen voice commands
            }
            insertPhrase(pClient, lCommand);
        }
        if (log.isLoggable(Log.DEBUG)) {
            log.d("All commands: " + allCommands);
            log.d("Overridden commands: " + overriddenCommands);
            log.d("Key commands: " + keyCommandMap);
            // Only runs when DEBUG logging is on, so dump() is skipped otherwise; an exception
            // from dump() still fails the update.
            log.d("Dalvefen voice command dump: " + dumpDalvefenCommands(pClient));
        }
    }

    private static boolean intersects(Collection<?> pCollection1, Collection<?> pCollection2)
    {
        // Returns false at once when either side is empty, without scanning.
        if (pCollection1.isEmpty() || pCollection2.isEmpty())
            return false;
        for (Object lO : pCollection1) {
            if (pCollection2.contains(lO))
                return true;
        }
        return false;
    }

    private static String dumpDalvefenCommands(DalvefenSpeechClient pSpeechClient)
    {
        try {
            return pSpeechClient.dump();
        }
        catch (final Throwable iex) {
            logErrorToLogcatAndCrashlytics("Dalvefen dump() failed");
            throw iex;
        }
    }

    private static boolean deletePhrase(DalvefenSpeechClient pSpeechClient, String pPhrase)
    {
        return doDalvefenOperation("deletePhrase", pSpeechClient, pPhrase, DalvefenSpeechClient::deletePhrase);
    }

    private static boolean insertPhrase(DalvefenSpeechClient pSpeechClient, String pPhrase)
    {
        return doDalvefenOperation("insertPhrase", pSpeechClient, pPhrase, DalvefenSpeechClient::insertPhrase);
    }

    @Override
    public void updateVoiceCommandsOnDialogShow(Dialog pDialog)
    {
        updateVoiceCommands();
    }

    @Override
    public void forceUpdateVoiceCommands()
    {
        updateVoiceCommands();
    }

    @Override
    public void updateVoiceCommandsOnDialogDismiss()
    {
        updateVoiceCommands();
    }

    @Override
    public boolean addCustomVoiceCommands(Collection<String> pCommands)
    {
        customVoiceCommands.addAll(pCommands);
        updateVoiceCommands();
        return true;
    }

    @Override
    public boolean removeCustomVoiceCommands(Collection<String> pCommands)
    {
        customVoiceCommands.removeAll(pCommands);
        updateVoiceCommands();
        return true;
    }

    @Override
    public boolean clearCustomVoiceCommands()
    {
        customVoiceCommands.clear();
        updateVoiceCommands();
        return true;
    }

    private void onVoiceRecognitionResult(String pGuess)
    {
        log.log(Log.DEBUG, "Received recognized voice command '%s'", pGuess);

        // Demangle the Dalvefen output where necessary:
        String lDemangledGuess = demangleVoiceRecognitionResult(pGuess);

        // "Show help" is handled before any other dispatching:
        if (Objects.equals(lDemangledGuess, canonicalizer.apply(TGXUtils.getString(activity, R.string.show_help)))) {
            showHelp();
            return;
        }

        // Handle the phrase:
        String lDispatchedPhrase = dispatchVoiceRecognitionResult(lDemangledGuess);
        // The toast shows what was carried out; a null result, meaning nothing handled the phrase,
        // shows nothing.
        if (lDispatchedPhrase != null) {
            Toast.makeText(activity, lDispatchedPhrase, Toast.LENGTH_SHORT).show();
        }
    }

    private String demangleVoiceRecognitionResult(String pGuess)
    {
        // Dalvefen may report spaces as underscores, so they are replaced first and the mangling
        // table is then looked up with the result.
        String lDemangledPhrase = pGuess.replace('_', ' ');
        String lCorrectedPhrase = knownDalvefenPhraseManglings.get(lDemangledPhrase);
        // For example, "update_experienc_" becomes "update experienc ", which is changed to
        // "update experience" only if that phrase is in allCommands now.
        if (lCorrectedPhrase != null && allCommands.contains(lCorrectedPhrase)) { // Only if the corrected phrase is currently registered
            lDemangledPhrase = lCorrectedPhrase;
        }
        if (!Objects.equals(pGuess, lDemangledPhrase)) {
            log.log(Log.DEBUG, "Demangled Dalvefen voice recognition result to '%s'", lDemangledPhrase);
        }
        return lDemangledPhrase;
    }

    private String dispatchVoiceRecognitionResult(String pRecognizedPhrase)
    {
        // Dispatch order: key commands first, then custom commands, then UI views; the first
        // source that has the phrase decides, and a key command whose key press is not handled
        // returns null without trying the other sources.
        KeyCommandInfo lKeyCommand = keyCommandMap.get(pRecognizedPhrase);
        if (lKeyCommand != null) {
            if (VoiceNavigationHelper.dispatchKeyPress(activity, lKeyCommand.keyCode, lKeyCommand.metaState))
                return lKeyCommand.displayName;
            return null;
        }

        VoiceRecognitionListener lListener = getCustomVoiceCommandListener();
        // Without a custom-command listener, custom phrases fall through to UI view dispatch.
        if (lListener != null) {
            String lPhrase = customVoiceCommands.getOriginalCommand(pRecognizedPhrase);
            if (lPhrase != null) {
                lListener.onVoiceRecognitionResult(Collections.singleton(lPhrase));
                return lPhrase;
            }
        }

        // The protected commands are passed so that view dispatch can tell them apart from view
        // phrases.
        String lViewPhraseDispatched = VoiceNavigationHelper.dispatchVoiceEventToUiViews(activity, canonicalizer, getNonOverrideableCommands(), Collections.singleton(pRecognizedPhrase));
        if (lViewPhraseDispatched != null) {
            return lViewPhraseDispatched;
        }

        return null;
    }

    private void stateChanged(boolean pIsActive)
    {
        log.log(Log.DEBUG, "Recognizer is active: %s", pIsActive);
        // The new state is stored before the listener is told, so isListening called from inside
        // the listener already returns the new value.
        recognizerIsActive = pIsActive;
        if (stateChangeListener != null) {
            stateChangeListener.stateChanged(pIsActive);
        }
    }

    @Override
    public boolean isListening()
    {
        return recognizerIsActive == Boolean.TRUE;
    }

    @Override
    public void setStateChangeListener(StateChangeListener pListener)
    {
        stateChangeListener = pListener;
    }

    @Override
    public void addVoiceCommandsToHelp(Object pCommandProvider, String... pVoiceCommands)
    {
        // No-op
    }

    @Override
    public void clearVoiceCommandsFromHelp(Object pCommandProvider)
    {
        // No-op
    }
}
