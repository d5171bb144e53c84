/*
 * Checks that loading a bookmarked page refreshes its bookmark from the page's metadata and
 * replaces its saved thumbnail file. The bookmark starts with an old description and another
 * project's thumbnail. Once that thumbnail is on disk, the activity loads the page, and
 * WebViewDriver plays the web view so the app's metadata script gets the page's tags.
 */
package com.lorlevik.thingbrowser.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.Screen;
import com.lorlevik.thingbrowser.WebViewDriver;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItemBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshProcessTestRunner.class)
public class BookmarksHelperTest {

    @Test
    public void aBookmarkedPageRefreshesItsBookmarkWhenItLoads() throws Exception {
        ExperienceServiceStandIn server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
        try {
            String projects = server.url() + "/ExperienceService/content/projects/";
            String page = projects + "engine-parts/index.html";
            MainActivity activity = AppHost.start().get();
            BookmarksHelper bookmarks = BookmarksHelper.getInstance(activity);
            bookmarks.addBookmark(new ExperienceItemBuilder().setUrl(page + "#parts").setTitle("Engine")
                    .setDescription("old").setThumbnailUrl(projects + "welcome-tour/thumbnail.png").build());
            File thumbnails = activity.getDir("thumbnails", 0);
            // Thumbnails are written later into the activity's thumbnails directory, so the test
            // waits for the first one and keeps its name to compare against afterwards.
            Screen.waitUntil("the first thumbnail to be saved", () -> thumbnails.list().length == 1);
            String oldThumbnailFile = thumbnails.list()[0];

            // loadUrl only asks the web view. loadRequestedPage waits for that request, then
            // drives the page callbacks and answers the metadata script, and that answer is what
            // updates the bookmark.
            activity.loadUrl(page + "#parts");
            WebViewDriver.loadRequestedPage(activity, page + "#parts");

            List<ExperienceItem> all = bookmarks.getAllBookmarks();
            // The description comes from the page's description meta tag, and the thumbnail comes
            // from its link resolved against the page URL, here engine-parts/thumbnail.png.
            assertEquals("Exploded view of the engine parts.", all.get(0).getDescription());
            assertEquals(projects + "engine-parts/thumbnail.png", all.get(0).getThumbnailUrl());
            // Exactly one file, and not the old name: the new thumbnail replaced the old one
            // rather than being added beside it.
            Screen.waitUntil("the new thumbnail to replace the old one",
                    () -> thumbnails.list().length == 1 && !Arrays.asList(thumbnails.list()).contains(oldThumbnailFile));
        } finally {
            server.stop();
        }
    }
}
