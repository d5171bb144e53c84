/*
 * Tests opening an experience from scan mode. Each test starts the local experience service and
 * the app in scan mode. The tests cover Back from a gallery-opened experience, which goes to the
 * gallery, and Back within the WebView's history, which goes to the previous page. A procedure URL
 * is not loaded but redirected to a panel. Load failures (a missing project, a forbidden
 * procedure, no network) name their cause in a dialog and leave the app in the scanning
 * experience.
 */
package com.lorlevik.thingbrowser;

import static com.lorlevik.thingbrowser.StandInRun.awaitDialog;
import static com.lorlevik.thingbrowser.StandInRun.awaitLoad;
import static com.lorlevik.thingbrowser.StandInRun.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.fragments.ExperiencesPanelFragment;
import com.lorlevik.thingbrowser.fragments.RedirectToVantageFragment;

import android.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Opening an experience: the HEAD check, the procedure check, the WebView load, its errors, Back. */
@RunWith(FreshProcessTestRunner.class)
public class MainActivityLoadUrlTest {
    private ExperienceServiceStandIn standIn;
    private MainActivity activity;

    @Before
    public void startInScanMode() throws Exception {
        standIn = StandInRun.start(StandInRun.CONTENT);
        activity = AppHost.start().get();
        StandInRun.openScanMode(activity);
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /**
     * Confirms the dialog after reading its text, so the next call can wait for a new error
     * dialog.
     */
    private String errorShownFor(String url) {
        activity.loadUrl(url);
        Dialog dialog = awaitDialog("the load error dialog");
        String text = textOf(dialog.getWindow().getDecorView());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text;
    }

    /** The Back key, as the window hands it to the activity. */
    private void pressBack() {
        // A down and an up event, as a real key press delivers them. idle lets the Back handling
        // finish before the checks.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screen.idle();
    }

    @Test
    public void backKeyReturnsToTheGalleryOrToThePreviousPage() {
        activity.findViewById(R.id.image_button_gallery_tabs).performClick();
        RecyclerView gallery = Screen.shownExperiencesList(activity);
        StandInRun.waitFor("the gallery list", () -> Screen.listedTitles(gallery).contains("Engine Parts"));
        Screen.openListedRow(gallery, "Engine Parts");
        // Finishes the load that the row requested, at that experience's URL on the gallery's
        // host.
        WebViewDriver.loadRequestedPage(activity, "https://experience.example/ExperienceService/content/projects/engine-parts/index.html");
        assertTrue(activity.isScanningViewVisible() && activity.isInAnExperience());
        // Back from an experience opened in the gallery returns to the gallery list and doesn't
        // finish the activity.
        pressBack();
        assertFalse(activity.isScanningViewVisible());
        assertTrue(Screen.shownExperiencesList(activity).isShown());
        assertFalse(activity.isFinishing());

        String url = standIn.url() + "/ExperienceService/content/projects/engine-parts/index.html";
        activity.loadUrl(url);
        awaitLoad(activity, url, "Engine Parts");
        assertTrue(activity.isInAnExperience());
        assertEquals("Engine Parts", ((TextView) activity.findViewById(R.id.custom_action_bar_title)).getText().toString());
        // Moves to a second page inside the WebView, so the history has an entry for Back to
        // return to.
        StandInRun.pageLoads(activity, standIn.url() + "/ExperienceService/content/projects/welcome-tour/index.html", "Welcome Tour");
        pressBack();
        // This time Back goes to the previous page, not to the gallery.
        assertEquals(url, activity.getCordovaWebView().getUrl());
        assertTrue(activity.isScanningViewVisible());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void procedureIsNotLoadedButRedirectedOnThisDevice() {
        // A procedure in the organisation the service allows. The forbidden case at the end of the
        // file uses another organisation.
        String procedure = standIn.url() + "/ExperienceService/org-7f3a/procedures/filter-change/experience.json";
        activity.loadUrl(procedure);
        // The toast is the sign that the redirect has happened.
        StandInRun.waitFor("the redirect page", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.procedure_not_supported_message), ShadowToast.getTextOfLatestToast());
        Fragment shown = null;
        // Keeps the last visible top-level fragment, which must be the experiences panel.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                shown = fragment;
            }
        }
        assertTrue(String.valueOf(shown), shown instanceof ExperiencesPanelFragment);
        boolean redirectShown = false;
        // The redirect fragment is a child of the panel, not a top-level fragment.
        for (Fragment child : shown.getChildFragmentManager().getFragments()) {
            redirectShown |= child instanceof RedirectToVantageFragment && child.isVisible();
        }
        assertTrue(redirectShown);
        // The WebView never loaded the procedure URL.
        assertFalse(procedure.equals(activity.getCordovaWebView().getUrl()));
    }

    @Test
    public void loadErrorsAreNamedInTheErrorDialog() {
        // A project that the service doesn't have.
        String missing = errorShownFor(standIn.url() + "/ExperienceService/content/projects/removed/index.html");
        assertTrue(missing, missing.contains(activity.getString(R.string.experience_not_found)));

        // A procedure in an organisation other than the one allowed.
        String forbidden = errorShownFor(standIn.url() + "/ExperienceService/org-other/procedures/filter-change/experience.json");
        assertTrue(forbidden, forbidden.contains(activity.getString(R.string.unauthorized_experience_message)));

        String url = standIn.url() + "/ExperienceService/content/projects/engine-parts/index.html";
        // With the service stopped and no active network, the load fails as offline.
        standIn.stop();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String offline = errorShownFor(url);
        assertTrue(offline, offline.contains(activity.getString(R.string.network_not_available)));
        // After confirming the error, the app is in the scanning experience.
        assertTrue(activity.isInScanningExperience());
    }
}
