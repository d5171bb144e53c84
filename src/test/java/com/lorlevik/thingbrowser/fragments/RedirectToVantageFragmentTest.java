/*
 * Checks that a procedure deep link opened on a device the runner does not mark as RealWear ends
 * on the redirect page instead of the procedure. The test serves the stub content from the project
 * folder and builds the link from the procedure's experience.json URL with the app's own
 * viewExperience command. It then starts MainActivity with that link and waits for the Play store
 * button. A toast with the not-supported message must come with the page, and tapping the button
 * must start an activity for the store's market URL.
 */
package com.lorlevik.thingbrowser.fragments;

import static com.lorlevik.thingbrowser.ProcedureHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.ProcedureHost;
import com.lorlevik.vuforiaview.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Procedures on a device that is not a RealWear headset. */
@RunWith(FreshProcessTestRunner.class)
public class RedirectToVantageFragmentTest {

    private ExperienceServiceStandIn server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void procedureLinkOnAPhoneShowsTheRedirectPage() throws Exception {
        ProcedureHost.newProcess();
        // The relative path resolves against the working directory the tests run in.
        server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
        String procedure = server.url() + "/ExperienceService/org-7f3a/procedures/filter-change/experience.json";
        // The procedure's link, as its QR code gives it, opened on a phone.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(
                MainActivity.AppLinkCommand.viewExperience.computeDeepLinkUrl(procedure)));

        MainActivity activity = AppHost.start(link).get();

        // The redirect page counts as shown once its Play store button can be found.
        idleUntil("the redirect page", () -> ProcedureHost.shown(activity, R.id.google_play_image_button) != null);
        assertEquals(activity.getString(R.string.procedure_not_supported_message), ShadowToast.getTextOfLatestToast());
        ProcedureHost.tap(activity, R.id.google_play_image_button);
        // Robolectric records started activities instead of launching them, and this takes the
        // next one recorded.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("market://details?id=com.lorlevik.frontline", store.getDataString());
    }
}
