package com.lorlevik.thingbrowser.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingbrowser.Screen;
import com.lorlevik.thingbrowser.StandInRun;
import com.lorlevik.thingbrowser.database.BookmarksHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The Gallery tab, the first tab at the app's start: the gallery ThingMark's experiences from the
 * fixed gallery host, sorted as the app sorts them, new ones marked until opened.
 */
@RunWith(FreshProcessTestRunner.class)
@Config(qualifiers = "w1280dp-h1600dp")
public class GalleryFragmentTest {
    private static final String BROCHURE = "Get the Gallery ThingMark";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File content;
    private ExperienceServiceStandIn standIn;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void startOnTheGallery() throws Exception {
        // A per-test copy lets publish add projects without touching the shared content under
        // stubs/server/content.
        content = StandInRun.copyOfContent(folder.newFolder("content"));
        // Serves the copy on a free port and on 443 for the app's fixed hosts.
        standIn = StandInRun.start(content);
        activity = AppHost.start().get();
        list = Screen.shownExperiencesList(activity);
        // Five titles are the brochure, the welcome experience and the service's three
        // experiences, as the first test lists them.
        StandInRun.waitFor("the gallery list", () -> Screen.listedTitles(list).size() == 5);
    }

    @After
    public void stop() {
        standIn.stop();
    }

    private TextView counter() {
        return activity.findViewById(R.id.new_gallery_exp_indicator);
    }

    /** A new experience for the gallery ThingMark, published on the service. */
    private void publish(String project, String title) throws Exception {
        // The project lives under content/projects/<project>, the path the service serves it from,
        // as the URL awaited in the first test shows.
        File dir = new File(content, "projects/" + project);
        Files.createDirectories(new File(dir, "WEB-INF").toPath());
        Files.write(new File(dir, "index.html").toPath(), ("<html><head><title>" + title + "</title></head></html>").getBytes());
        // The metadata names index.html as the entry point and gives the English title the list
        // shows.
        Files.write(new File(dir, "WEB-INF/metadata.json").toPath(), ("{\"experiences\":[{\"entryPoint\":\"index.html\","
                + "\"title\":{\"en\":\"" + title + "\"},\"keys\":[\"urn:vuforia:vumark:2:0\"]}]}").getBytes());
    }

    @Test
    public void newExperienceComesFirstMarkedAndCountedUntilOpened() throws Exception {
        // On the first start every experience counts as seen: the brochure, then the welcome
        // experience, then the service's order.
        assertEquals(Arrays.asList(BROCHURE, "Welcome to ThingMarks", "Conveyor Line", "Engine Parts", "Welcome Tour"),
                Screen.listedTitles(list));
        assertTrue(counter().getVisibility() != View.VISIBLE);

        publish("yard-crane", "Yard Crane");
        // Calls the refresh listener directly, since Robolectric's layout never reaches it.
        StandInRun.pullToRefresh(list);
        // A new row's title is the experience title, three spaces, then the app's newInAllCaps
        // string.
        String newTitle = "Yard Crane   " + activity.getString(R.string.newInAllCaps);
        Screen.waitUntil("the new experience", () -> Screen.listedTitles(list).size() == 6);
        assertEquals(Arrays.asList(newTitle, BROCHURE, "Welcome to ThingMarks", "Conveyor Line", "Engine Parts", "Welcome Tour"),
                Screen.listedTitles(list));
        assertEquals(View.VISIBLE, counter().getVisibility());
        assertEquals("1", counter().getText().toString());

        Screen.listedRow(list, newTitle).findViewById(R.id.experience_thumbnail).performClick();
        // Once opened, the row loses its marker and moves from index 0 to index 5, after Welcome
        // Tour.
        Screen.waitUntil("the opened experience in its place", () -> Screen.listedTitles(list).get(5).equals("Yard Crane"));
        assertTrue(counter().getVisibility() != View.VISIBLE);
        // Opening the row asks the WebView for the project's index.html on the fixed gallery host.
        StandInRun.awaitLoad(activity, "https://experience.example/ExperienceService/content/projects/yard-crane/index.html", "Yard Crane");
    }

    @Test
    public void experienceIsSharedAsDeepLinkAndBookmarked() {
        String url = "https://experience.example/ExperienceService/content/projects/engine-parts/index.html";
        View row = Screen.listedRow(list, "Engine Parts");

        row.findViewById(R.id.share_gallery_experience).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Engine Parts\n\n"));
        // The link is the share text's last line, after the title and a blank line.
        Uri link = Uri.parse(text.substring(text.lastIndexOf('\n') + 1));
        assertEquals("/command/view-experience", link.getPath());
        assertEquals(url, link.getQueryParameter("url"));

        row.findViewById(R.id.bookmark_gallery_experience).performClick();
        // The bookmark is not checked at once but polled through BookmarksHelper until it appears.
        Screen.waitUntil("the bookmark", () -> BookmarksHelper.getInstance(activity).hasBookmark(url));
    }
}
