/*
 * Tests how a tapped link to a PDF on the experience server is stored and offered to another app.
 * Setup copies a project's page and thumbnail into a temporary content folder, writes a small
 * manual.pdf beside them, serves that folder with ExperienceServiceStandIn, registers an activity
 * that views application/pdf, starts the app and loads the project's page. tapManualLink plays the
 * web view asking its client whether to take over the manual's URL, then waits for the ACTION_VIEW
 * intent the app starts. The tests check the provider URI, the read grant, the bytes read back
 * through it, and how a second version of the same file name is stored.
 */
package com.lorlevik.thingx.cordova.plugin.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.Screen;
import com.lorlevik.thingbrowser.WebViewDriver;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(FreshProcessTestRunner.class)
public class WebViewDownloadHandlerTest {
    /**
     * Prefix of the content URIs the file provider gives for stored downloads; tests append the
     * expected file name.
     */
    private static final String OFFERED = "content://com.lorlevik.vuforiaview.provider.file/documents/Downloads/";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File manual;
    private ExperienceServiceStandIn server;
    private MainActivity activity;

    @Before
    public void openAPageThatLinksAManual() throws Exception {
        File project = new File(temp.newFolder("content"), "projects/engine-parts");
        project.mkdirs();
        for (String name : new String[]{"index.html", "thumbnail.png"}) {
            Files.copy(new File("stubs/server/content/projects/engine-parts", name).toPath(), new File(project, name).toPath());
        }
        manual = new File(project, "manual.pdf");
        Files.write(manual.toPath(), "%PDF-1.4 first edition".getBytes(StandardCharsets.US_ASCII));
        // The server's root is the temporary "content" folder, two levels above the project
        // folder.
        server = ExperienceServiceStandIn.start(0, project.getParentFile().getParentFile());

        // A PDF viewer is installed.
        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.Viewer");
        IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
        views.addDataType("application/pdf");
        // Registers the activity and its filter with Robolectric's package manager, so an
        // ACTION_VIEW for application/pdf has an activity to resolve to.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, views);

        activity = AppHost.start().get();
        String page = server.url() + "/ExperienceService/content/projects/engine-parts/index.html";
        activity.loadUrl(page);
        WebViewDriver.loadRequestedPage(activity, page);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The user taps the page's link to the manual; returns what the app offers to other apps. */
    private Intent tapManualLink() {
        // Empties the queue of activities started earlier, so the search below only finds what
        // this tap starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the app started before
        }
        WebView webView = activity.getCordovaWebView();
        Uri url = Uri.parse(server.url() + "/ExperienceService/content/projects/engine-parts/manual.pdf");
        // A hand-built request for the main frame with a user gesture, as a tap on a link would
        // give.
        boolean handledByApp = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        // True means the app takes over this URL rather than letting the web view load it.
        assertTrue(handledByApp);
        Intent[] offered = new Intent[1];
        // The intent appears only after the download finishes, so this polls; the lambda keeps the
        // found intent in the array because it can't assign a local.
        Screen.waitUntil("the manual to be offered", () -> (offered[0] = Screen.nextStartedActivity(activity, Intent.ACTION_VIEW)) != null);
        return offered[0];
    }

    private byte[] read(Uri uri) throws Exception {
        // Reads through the content resolver, the way the viewing app would get the file.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aPageDownloadIsStoredAndOfferedThroughTheFileProvider() throws Exception {
        Intent view = tapManualLink();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(OFFERED + "manual.pdf", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(manual.toPath()), read(view.getData()));
    }

    @Test
    public void aChangedFileOfTheSameNameIsKeptBesideTheFirst() throws Exception {
        assertEquals(OFFERED + "manual.pdf", tapManualLink().getData().toString());
        // The server now serves different bytes under the same file name.
        Files.write(manual.toPath(), "%PDF-1.4 second edition".getBytes(StandardCharsets.US_ASCII));
        Intent second = tapManualLink();
        // The second version is stored under a numbered name rather than overwriting the first.
        assertEquals(OFFERED + "manual-1.pdf", second.getData().toString());
        assertArrayEquals(Files.readAllBytes(manual.toPath()), read(second.getData()));
        // The same file again is not stored twice.
        assertEquals(OFFERED + "manual-1.pdf", tapManualLink().getData().toString());
    }
}
