/*
 * Drives the app's voice navigation on a test device whose manufacturer comes from the Device
 * annotation. Each phrase is sent as the speech service's VOICE_COMMAND broadcast, and the main
 * looper is then run. Tests cover the global back command and a phrase matching a dialog button's
 * label. They also cover numbered help for views that share a label, and recognition after the app
 * is left and resumed while speaking. The help test bookmarks two experiences from an
 * ExperienceServiceStandIn, so the bookmarks list shows two rows whose buttons carry the same More
 * options label. shownInWindows searches each window decor view, so popups and help bubbles are
 * found as well as the activity's own views.
 */
package com.lorlevik.thingx.cordova.plugin.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.DeviceTestRunner;
import com.lorlevik.thingbrowser.DeviceTestRunner.Device;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.Screen;
import com.lorlevik.thingbrowser.StandInRun;
import com.lorlevik.thingbrowser.WebViewDriver;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.vuforiaview.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Voice navigation on a device that reports itself as Dalvefen: the delegate registers the
 * commands of the shown screen with the speech service, and recognised phrases arrive as the
 * service's VOICE_COMMAND broadcast.
 */
@RunWith(DeviceTestRunner.class)
@Device(manufacturer = "Dalvefen")
public class DalvefenVoiceRecognitionDelegateTest {

    /**
     * Half a second of main-looper time lets the receiver handle the phrase, and lets any click or
     * popup it causes settle, before the caller asserts.
     */
    private static void recognise(String phrase) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.dalvefen.action.VOICE_COMMAND").putExtra("phrase", phrase));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void navigateBackActsAsBack() {
        MainActivity activity = AppHost.start().get();
        recognise("navigate back");
        // isFinishing is the check that the phrase acted as Back on the launched activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recognisedButtonLabelClicksThatButton() {
        String serverUrl = "https://experiences.example.com";
        // The deep link asks, in a dialog, whether to use this Experience Service.
        AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "vuforiaview://lorlevik.com/command/set-experience-service?url=" + serverUrl)));
        // The spoken phrase matches the label of the dialog's Yes button, and answering the dialog
        // is what stores the URL checked next.
        recognise("Yes");
        assertEquals(serverUrl, TGXSettingsProvider.getProvider().getExperienceServerUrl());
    }

    @Test
    public void showHelpNumbersTheViewsThatShareALabelAndSelectItemClicksOne() throws Exception {
        ExperienceServiceStandIn server = ExperienceServiceStandIn.start(0, StandInRun.CONTENT);
        try {
            MainActivity activity = AppHost.start().get();
            // Each project is loaded and then bookmarked through the overflow menu's Add bookmark
            // item. Its metadata script is answered before the next project loads.
            for (String project : new String[] {"pump-station", "engine-parts"}) {
                String url = server.url() + "/ExperienceService/content/projects/" + project + "/index.html";
                activity.loadUrl(url);
                WebViewDriver.loadRequestedPage(activity, url);
                activity.findViewById(R.id.custom_action_bar_overflow_menu).performClick();
                Screen.tapPopupMenuItem(activity.getString(R.string.add_bookmark));
                WebViewDriver.answerMetadataScript(activity);
            }
            // The experience's overflow button answers to the label that its help announces.
            recognise(activity.getString(R.string.more_options));
            // The last experience shown is already bookmarked, so finding Delete bookmark in the
            // menu shows that the phrase reached that experience's overflow button.
            String experienceMenu = Screen.popupMenuTitles();
            assertTrue(experienceMenu, experienceMenu.contains(activity.getString(R.string.delete_bookmark)));
            // The popup is dismissed before switching to the gallery tabs, so only the bookmarks
            // list is on screen for the help.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
            activity.findViewById(R.id.image_button_gallery_tabs).performClick();
            RecyclerView bookmarks = Screen.shownExperiencesList(activity);
            // waitUntil covers the rows being filled in; the extra looper time afterwards lets
            // them settle before the help is asked for.
            Screen.waitUntil("both bookmarks to be listed", () -> Screen.listedTitles(bookmarks).size() == 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

            // Both rows have a "More options" button: the second one is numbered.
            recognise("show help");
            TextView bubble = shownInWindows(activity, R.id.help_bubble_text);
            assertNotNull(bubble);
            // The bubble's text is the number that the contextual list then offers as Select item
            // 1.
            assertEquals("1", bubble.getText().toString());
            TextView global = shownInWindows(activity, R.id.global_commands);
            assertTrue(global.getText().toString().startsWith("Navigate back"));
            TextView contextual = shownInWindows(activity, R.id.contextual_commands);
            // The contextual commands are listed in this order, with the numbered entry last after
            // the label commands.
            assertEquals("More options\nRefresh\nShow as grid\nSelect item 1", contextual.getText().toString());

            // The numbered button opens its row's menu.
            recognise("Select item 1");
            String menu = Screen.popupMenuTitles();
            assertTrue(menu, menu.contains(activity.getString(R.string.rename_bookmark)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void leavingTheAppWhileItSpeaksKeepsVoiceNavigation() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The text is queued before the engine is ready; calling onInit by hand then reports the
        // engine as initialised.
        activity.getSpeaker().speak("Open the cover", null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The utterance starts, which pauses the recognizer, and the user leaves the app.
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause().stop();

        // Resuming must bring recognition back, although the pause came while speech had the
        // recognizer paused.
        controller.start().resume();
        recognise("navigate back");
        assertTrue(activity.isFinishing());
    }

    /** The shown view with the id in any of the app's windows, the help popups included. */
    private static TextView shownInWindows(MainActivity activity, int id) {
        // Each window is searched in turn and the first match that is shown wins; a view present
        // but hidden is skipped, and null means no window shows it.
        for (View window : VoiceNavigationHelper.getWindowDecorViews(activity)) {
            View view = window.findViewById(id);
            if (view != null && view.isShown()) {
                return (TextView) view;
            }
        }
        return null;
    }
}
