/*
 * Voice recognition delegate that does nothing. Every lifecycle and help call is empty. The
 * custom-command calls return false to report that nothing was applied, and
 * supportsCustomVoiceCommands returns false.
 */
package com.lorlevik.thingx.cordova.plugin.speech;

import android.app.Dialog;
import android.view.Menu;

import java.util.Collection;

final class NoOpVoiceRecognitionDelegate extends VoiceRecognitionDelegate {

    /**
     * This single shared instance is returned wherever a working delegate cannot be used, and the
     * private constructor prevents any other.
     */
    static final NoOpVoiceRecognitionDelegate instance = new NoOpVoiceRecognitionDelegate();

    private NoOpVoiceRecognitionDelegate() {
        // Null is passed as the activity because no method in this class uses one.
        super(null);
    }

    @Override
    public boolean shouldAvoidAnimationsForVoiceNavigation() {
        // Returns false, meaning animations need not be avoided, because no voice navigation runs
        // here.
        return false;
    }

    @Override
    public boolean supportsCustomVoiceCommands() {
        return false;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void forceUpdateVoiceCommands() {
    }

    @Override
    public void updateVoiceCommands() {
    }

    @Override
    public void updateVoiceCommandsOnDialogShow(Dialog ignoredDialog) {
    }

    @Override
    public void updateVoiceCommandsOnDialogDismiss() {
    }

    @Override
    public void updateVoiceCommands(Menu ignoredMenu, boolean ignoredVisible) {
    }

    @Override
    public void addVoiceCommandsToHelp(Object ignoredOwner, String... ignoredCommands) {
    }

    @Override
    public void clearVoiceCommandsFromHelp(Object ignoredOwner) {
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
