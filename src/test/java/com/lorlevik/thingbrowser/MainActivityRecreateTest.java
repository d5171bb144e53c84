package com.lorlevik.thingbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

@RunWith(FreshProcessTestRunner.class)
public class MainActivityRecreateTest {

    @Test
    public void theShownExperienceIsLoadedAgainWhenTheActivityIsRecreated() throws Exception {
        ExperienceServiceStandIn server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
        try {
            String page = server.url() + "/ExperienceService/content/projects/engine-parts/index.html#parts";
            ActivityController<MainActivity> controller = AppHost.start();
            controller.get().loadUrl(page);
            WebViewDriver.loadRequestedPage(controller.get(), page);

            MainActivity before = controller.get();
            controller.recreate();
            MainActivity recreated = controller.get();
            assertNotSame(before, recreated);
            WebViewDriver.loadRequestedPage(recreated, page);
            assertEquals(page, recreated.getCurrentURL().toString());
        } finally {
            server.stop();
        }
    }
}
