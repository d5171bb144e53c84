/*
 * Adds no recognition of its own; instead it keeps the device help list and UI voice labels
 * current. Help calls pass through to the shared RealWearHelpUpdater. Refresh-UI broadcasts are
 * sent at once when forced, and 250 ms after a menu is shown. Custom voice commands are
 * unsupported, and each custom-command call returns false.
 */
package com.lorlevik.thingx.cordova.plugin.speech;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.Menu;

import java.util.Collection;

/**
 * Provides the voice recognition subsystem for a RealWear device.
 * <p>
 * The RealWear help commands are refreshed whenever the window of {@link #activity} gains focus.
 */
final class RealWearVoiceRecognitionDelegate extends VoiceRecognitionDelegate {

    /**
     * Field initializers run after the super constructor, so activity is already set when this
     * line runs.
     */
    private final RealWearHelpUpdater realWearHelpUpdater = RealWearHelpUpdater.getInstance(
            activity);
    /**
     * Bound to the Looper of the thread that constructs this delegate, and used for the delayed
     * refreshes below.
     */
    private final Handler handler = new Handler();

    RealWearVoiceRecognitionDelegate(Activity activity) {
        super(activity);
        activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(
                hasFocus -> {
                    if (hasFocus)
                        handler.postDelayed(realWearHelpUpdater::updateVoiceCommandHelp, 250);
                });
    }

    @Override
    public void onResume() {
        // Resume refreshes the help list immediately, while pause leaves it unchanged.
        realWearHelpUpdater.updateVoiceCommandHelp();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void addVoiceCommandsToHelp(Object commandOwner, String... commands) {
        realWearHelpUpdater.addVoiceCommandsToHelp(commandOwner, commands);
    }

    @Override
    public void clearVoiceCommandsFromHelp(Object commandOwner) {
        realWearHelpUpdater.clearVoiceCommandsFromHelp(commandOwner);
    }

    @Override
    public void forceUpdateVoiceCommands() {
        // Sends the refresh at once, unlike updateVoiceCommands(Menu, boolean), which delays it.
        activity.sendBroadcast(createRefreshUiIntent());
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
        // Only a menu being shown triggers a refresh; hiding one sends nothing.
        if (showing)
            handler.postDelayed(() -> activity.sendBroadcast(createRefreshUiIntent()), 250);
    }

    private static Intent createRefreshUiIntent() {
        return new Intent("com.realwear.wearhf.intent.action.REFRESH_UI");
    }

    @Override
    public boolean supportsCustomVoiceCommands() {
        return false;
    }

    @Override
    public boolean addCustomVoiceCommands(Collection<String> commands) {
        return false;
    }

    @Override
    public boolean removeCustomVoiceCommands(Collection<String> commands) {
        return false;
    }

    @Override
    public boolean clearCustomVoiceCommands() {
        return false;
    }

}
