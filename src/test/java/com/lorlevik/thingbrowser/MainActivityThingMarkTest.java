package com.lorlevik.thingbrowser;

import static com.lorlevik.thingbrowser.StandInRun.SCANNING_EXPERIENCE;
import static com.lorlevik.thingbrowser.StandInRun.awaitDialog;
import static com.lorlevik.thingbrowser.StandInRun.awaitLoad;
import static com.lorlevik.thingbrowser.StandInRun.shownDialog;
import static com.lorlevik.thingbrowser.StandInRun.textOf;
import static com.lorlevik.thingbrowser.StandInRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.vuforia.ArView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

/** Scan mode: a recognised ThingMark (or a QR code naming one) is looked up in the experience service and its experiences offered. */
@RunWith(FreshProcessTestRunner.class)
public class MainActivityThingMarkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ExperienceServiceStandIn standIn;
    private MainActivity activity;

    @Before
    public void startInScanMode() throws Exception {
        standIn = StandInRun.start(StandInRun.CONTENT);
        TGXSettingsProvider.getProvider().setExperienceServerUrl(standIn.url());
        activity = AppHost.start().get();
        StandInRun.openScanMode(activity);
    }

    @After
    public void stop() {
        standIn.stop();
    }

    private String projectUrl(String name) {
        return standIn.url() + "/ExperienceService/content/projects/" + name + "/index.html";
    }

    @Test
    public void thingMarkWithSeveralExperiencesOffersThemAndCancelAsksAgain() {
        activity.trackingAcquired("1:7");
        AlertDialog list = (AlertDialog) awaitDialog("the related experiences");
        ListAdapter titles = list.getListView().getAdapter();
        assertEquals(2, titles.getCount());
        assertEquals("Conveyor Line", titles.getItem(0));
        assertEquals("Engine Parts", titles.getItem(1));

        list.cancel();
        waitFor("the query made again", () -> shownDialog() != null && shownDialog() != list);
        AlertDialog again = (AlertDialog) shownDialog();
        assertNotSame(list, again);
        assertEquals(2, again.getListView().getAdapter().getCount());

        again.getListView().performItemClick(null, 1, 1);
        awaitLoad(activity, projectUrl("engine-parts"), "Engine Parts");
        assertTrue(activity.isInAnExperience());
    }

    @Test
    public void thingMarkWithOneExperienceAsksOnceThenOpensIt() {
        activity.trackingAcquired("1:23");
        Dialog ask = awaitDialog("the question whether to open single results");
        assertTrue(textOf(ask.getWindow().getDecorView()).contains(activity.getString(R.string.auto_open_experience_dialog_title)));
        ((androidx.appcompat.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitLoad(activity, projectUrl("pump-station"), "Pump Station");

        activity.onBackPressed();
        StandInRun.pageLoads(activity, SCANNING_EXPERIENCE, "Scan");
        assertTrue(activity.isInScanningExperience());

        activity.trackingLost("1:23");
        activity.trackingAcquired("1:23");
        // Without asking again.
        awaitLoad(activity, projectUrl("pump-station"), "Pump Station");
        assertNull(shownDialog());
    }

    @Test
    public void qrCodeOfAThingMarkIdOffersItsExperiences() throws Exception {
        ArView.createSurface(activity);
        try {
            StandInRun.cameraSees("urn:vuforia:vumark:1:7", folder.newFile());
            AlertDialog list = (AlertDialog) awaitDialog("the related experiences");
            assertEquals(2, list.getListView().getAdapter().getCount());
        } finally {
            StandInRun.cameraSeesNothing();
        }
    }

    @Test
    public void thingMarkWithoutExperiencesShowsTheErrorCard() {
        activity.trackingAcquired("9:9");
        Dialog card = awaitDialog("the error card");
        String text = textOf(card.getWindow().getDecorView());
        assertTrue(text, text.contains(activity.getString(R.string.no_experiences_found)));
        assertTrue(text, text.contains(activity.getString(R.string.no_experiences_for_this_device, "9:9")));
    }
}
