/*
 * Drives bookmarks end to end against a local experience service serving stubs/server/content,
 * with the activity from AppHost.start. Two project pages are opened and bookmarked from the
 * action-bar overflow menu, and then the Bookmarks tab is used. The single test is one chain whose
 * steps depend on earlier ones. The list order relies on the two bookmarks falling in different
 * seconds. The share and delete steps look the row up by the title that the rename step gave it.
 * The last step removes the remaining bookmark from the page's own menu.
 */
package com.lorlevik.thingbrowser.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.Screen;
import com.lorlevik.thingbrowser.WebViewDriver;
import com.lorlevik.vuforiaview.R;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(FreshProcessTestRunner.class)
public class BookmarksFragmentTest {
    private ExperienceServiceStandIn server;
    private MainActivity activity;

    @Before
    public void startAppAndServer() throws Exception {
        server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
        activity = AppHost.start().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a project's page address under the service, e.g. "engine-parts" gives server.url() +
     * "/ExperienceService/content/projects/engine-parts/index.html"; the test compares the current
     * URL against this exact string.
     */
    private String projectUrl(String project) {
        return server.url() + "/ExperienceService/content/projects/" + project + "/index.html";
    }

    /**
     * loadUrl only requests the page, and WebViewDriver then completes the load of that same URL,
     * so that later menu actions act on it.
     */
    private void open(String url) {
        activity.loadUrl(url);
        WebViewDriver.loadRequestedPage(activity, url);
    }

    /**
     * The add action is followed by answering the metadata script that runs in the page, so the
     * answer has to come after the menu tap.
     */
    private void bookmarkShownExperience() {
        activity.findViewById(R.id.custom_action_bar_overflow_menu).performClick();
        Screen.tapPopupMenuItem(activity.getString(R.string.add_bookmark));
        WebViewDriver.answerMetadataScript(activity);
    }

    /**
     * Opens the tab strip and picks the Bookmarks tab. The test keeps the list from the first
     * call, so later calls are used only to bring the tab back.
     */
    private RecyclerView showBookmarksTab() {
        activity.findViewById(R.id.image_button_gallery_tabs).performClick();
        activity.findViewById(R.id.image_button_bookmark).performClick();
        return Screen.shownExperiencesList(activity);
    }

    @Test
    public void bookmarksAreAddedListedNewestFirstOpenedRenamedSharedAndDeleted() {
        open(projectUrl("engine-parts"));
        bookmarkShownExperience();
        // The add toast is checked at once, and the thumbnail file is awaited separately.
        assertEquals(activity.getString(R.string.add_to_bookmark_toast_message), ShadowToast.getTextOfLatestToast());
        // Each bookmark saves one thumbnail file in this app directory, and the count is checked
        // again after a deletion.
        File thumbnails = activity.getDir("thumbnails", 0);
        Screen.waitUntil("the bookmark's thumbnail to be saved", () -> thumbnails.list().length == 1);

        // The list runs newest first. Waiting until the clock is past the first bookmark's whole
        // second keeps the two from sharing a second (e.g. first at 1000, second at 1001 or
        // later), so their order cannot tie.
        long firstSecond = System.currentTimeMillis() / 1000;
        Screen.waitUntil("the clock to pass the second of the first bookmark", () -> System.currentTimeMillis() / 1000 > firstSecond);
        open(projectUrl("welcome-tour"));
        bookmarkShownExperience();

        Screen.waitUntil("the second thumbnail to be saved", () -> thumbnails.list().length == 2);
        RecyclerView list = showBookmarksTab();
        Screen.waitUntil("both bookmarks to be listed", () -> Screen.listedTitles(list).size() == 2);
        // The later welcome-tour bookmark leads.
        assertEquals(Arrays.asList("Welcome Tour", "Engine Parts"), Screen.listedTitles(list));

        Screen.openListedRow(list, "Engine Parts");
        // Tapping the row only requests the page, so the load is completed before the current URL
        // is checked.
        WebViewDriver.loadRequestedPage(activity, projectUrl("engine-parts"));
        assertEquals(projectUrl("engine-parts"), activity.getCurrentURL().toString());

        // The returned list is ignored because list still refers to the bookmarks RecyclerView.
        showBookmarksTab();
        Screen.listedRow(list, "Engine Parts").findViewById(R.id.experience_item_overflow_icon).performClick();
        Screen.tapPopupMenuItem(activity.getString(R.string.rename_bookmark));
        // The rename dialog holds the bookmark_name field that is set below.
        AlertDialog rename = (AlertDialog) Screen.shownDialog();
        ((EditText) rename.findViewById(R.id.bookmark_name)).setText("Engine");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // From here on the row is found by its new title "Engine".
        Screen.waitUntil("the renamed bookmark to be listed", () -> Screen.listedTitles(list).contains("Engine"));

        Screen.listedRow(list, "Engine").findViewById(R.id.experience_item_overflow_icon).performClick();
        Screen.tapPopupMenuItem(activity.getString(R.string.menu_share));
        Intent chooser = Screen.nextStartedActivity(activity, Intent.ACTION_CHOOSER);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text starts with the new name and a blank line. The text itself is the assert
        // message, so a failure shows it.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Engine\n\n"));

        Screen.listedRow(list, "Engine").findViewById(R.id.experience_item_overflow_icon).performClick();
        Screen.tapPopupMenuItem(activity.getString(R.string.delete_bookmark));
        // Only the welcome-tour bookmark should remain.
        Screen.waitUntil("the deleted bookmark to leave the list", () -> Screen.listedTitles(list).equals(Arrays.asList("Welcome Tour")));
        assertEquals(activity.getString(R.string.bookmark_deleted_toast_message), ShadowToast.getTextOfLatestToast());
        // Deleting the bookmark also removed its thumbnail, which leaves one file.
        assertEquals(1, thumbnails.list().length);

        // The shown experience's own menu removes its bookmark.
        open(projectUrl("welcome-tour"));
        // On a bookmarked page the overflow menu offers delete_bookmark.
        activity.findViewById(R.id.custom_action_bar_overflow_menu).performClick();
        Screen.tapPopupMenuItem(activity.getString(R.string.delete_bookmark));
        assertEquals(activity.getString(R.string.bookmark_deleted_toast_message), ShadowToast.getTextOfLatestToast());
        showBookmarksTab();
        // Polled because the tab's list updates after the deletion toast.
        Screen.waitUntil("the list to empty", () -> Screen.listedTitles(list).isEmpty());
    }
}
