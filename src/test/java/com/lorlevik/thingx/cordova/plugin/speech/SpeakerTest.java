/*
 * Drives the AR plugin's speak and stopSpeaking actions through a Cordova page bridge and checks
 * how each call is answered. Setup opens the app on the scan tab, loads the requested page and
 * opens its bridge, and creates the AR surface. It also looks up the plugin's service name among
 * the plugin manager's entries so that exec can address it. On the default device the test acts as
 * the TextToSpeech engine by calling its init and utterance listeners. With the manufacturer set
 * by the Device annotation, speech goes out as a TTS broadcast and is answered when a TTS_FINISHED
 * broadcast with the same tts_id arrives.
 */
package com.lorlevik.thingx.cordova.plugin.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.DeviceTestRunner;
import com.lorlevik.thingbrowser.DeviceTestRunner.Device;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.fragments.MainTab;
import com.lorlevik.thingx.cordova.plugin.cordova.CordovaPage;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.vuforia.ArView;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXVuforiaPlugin;

import java.util.List;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * A page asks the app to speak through the AR plugin's speak and stopSpeaking actions, which the
 * base activity's Speaker carries out.
 */
@RunWith(DeviceTestRunner.class)
public class SpeakerTest {

    private MainActivity main;
    private CordovaPage page;
    private String arService;

    @Before
    public void startOnTheScanTab() {
        TGXSettingsProvider.getProvider().setFirstTabOnAppLaunch(MainTab.ScanTab);
        main = AppHost.start().get();
        page = new CordovaPage(main).loadRequested().openBridge();
        ArView.createSurface(main);
        // The AR plugin's service as res/xml/config.xml names it.
        for (PluginEntry entry : main.getAppView().getPluginManager().getPluginEntries()) {
            if (TGXVuforiaPlugin.class.getName().equals(entry.pluginClass)) {
                arService = entry.service;
            }
        }
    }

    @Test
    public void speakIsAnsweredWhenTheTextToSpeechEngineHasSpokenIt() throws InterruptedException {
        String speak = page.exec(arService, "speak", "[\"Open the cover\"]");
        // The engine binds asynchronously; the first text is spoken once it reports itself ready.
        TextToSpeech engine = awaitEngine();
        // The sleep gives the call time to be answered early if it were going to be; a null answer
        // means the speak is still pending while the engine is not ready.
        Thread.sleep(200);
        assertNull(page.answerTo(speak));
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals(PluginResult.Status.OK, page.await(speak).status);
        assertEquals("Open the cover", shadowOf(engine).getLastSpokenText());

        // stopSpeaking is answered OK on this engine, and the shadow records that stop was called.
        assertEquals(PluginResult.Status.OK, page.await(page.exec(arService, "stopSpeaking", "[]")).status);
        assertEquals(true, shadowOf(engine).isStopped());
    }

    @Test
    public void speakStoppedBeforeItEndsIsAnsweredAsStopped() {
        String speak = page.exec(arService, "speak", "[\"Open the cover\"]");
        TextToSpeech engine = awaitEngine();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // A stop or the next request's flush: the engine reports the first utterance through
        // onStop instead of onDone.
        shadowOf(engine).getUtteranceProgressListener().onStop("1", true);
        assertEquals(PluginResult.Status.ERROR, page.await(speak).status);
    }

    @Test
    @Device(manufacturer = "RealWear inc.")
    public void speakOnRealWearIsAnsweredWhenItsTtsServiceReportsTheUtteranceFinished() {
        String speak = page.exec(arService, "speak", "[\"Open the cover\"]");
        Intent request = awaitBroadcast("com.realwear.ttsservice.intent.action.TTS");
        assertEquals("Open the cover", request.getStringExtra("text_to_speak"));
        // Sending the broadcast alone does not answer the call; it stays pending until the
        // finished broadcast arrives.
        assertNull(page.answerTo(speak));

        // The finished broadcast carries back the tts_id taken from the request so it matches this
        // speak; 0 is only getIntExtra's default if the extra were absent.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.realwear.ttsservice.intent.action.TTS_FINISHED")
                .putExtra("tts_id", request.getIntExtra("tts_id", 0)));
        assertEquals(PluginResult.Status.OK, page.await(speak).status);

        // The RealWear service cannot stop an utterance.
        assertEquals(PluginResult.Status.ERROR, page.await(page.exec(arService, "stopSpeaking", "[]")).status);
    }

    private static TextToSpeech awaitEngine() {
        // Polls until Robolectric has recorded a TextToSpeech instance, since the engine is
        // created asynchronously after the speak reaches the plugin.
        com.lorlevik.thingbrowser.StandInRun.waitFor("a TextToSpeech engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private static Intent awaitBroadcast(String action) {
        // The one-element array lets the lambda hand its result out; each poll rescans every
        // broadcast, keeps the latest match and returns true once there is one.
        Intent[] found = new Intent[1];
        com.lorlevik.thingbrowser.StandInRun.waitFor(action, () -> {
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            for (Intent intent : sent) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
