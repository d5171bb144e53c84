package com.lorlevik.thingbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.stubs.print.ShadowSpoolingPrintManager;
import com.lorlevik.vuforiaview.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test gets a new app process, so the gallery's database and settings singletons start empty.
 * The print manager shadow keeps spooled jobs in memory, where the print test reads them back.
 */
@RunWith(FreshProcessTestRunner.class)
@Config(shadows = ShadowSpoolingPrintManager.class)
public class BrochureViewerActivityTest {

    /**
     * Reads the stream to its end and closes it, even when the read throws. Resources and
     * responses are compared as whole byte arrays.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** What a WebView asks its client for a URL the page needs. */
    private static WebResourceRequest request(String url) {
        // Only the URL changes from call to call. Every request is a main-frame GET with no
        // gesture, redirect or headers, so shouldInterceptRequest can only decide by the URL.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Opens the brochure from the Gallery's brochure item, as the user does. */
    private BrochureViewerActivity openBrochureFromGallery() {
        MainActivity main = AppHost.start().get();
        RecyclerView gallery = Screen.shownExperiencesList(main);
        // The gallery fills its list asynchronously. Opening the row before its title is listed
        // would find no row to tap.
        Screen.waitUntil("the gallery to list the brochure", () -> Screen.listedTitles(gallery).contains(main.getString(R.string.built_in_bookmarks_get_thingmark_title)));
        Screen.openListedRow(gallery, main.getString(R.string.built_in_bookmarks_get_thingmark_title));
        // The row tap goes through startActivity. The shadow keeps that Intent, so the test can
        // check its target and then build the viewer with the exact extras the app passed.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BrochureViewerActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume, so the WebView has already loaded its first URL
        // when the activity is returned.
        ActivityController<BrochureViewerActivity> brochure = Robolectric.buildActivity(BrochureViewerActivity.class, started).setup();
        return brochure.get();
    }

    @Test
    public void theGalleryBrochureItemShowsTheBrochurePageFromRawResources() throws IOException {
        BrochureViewerActivity brochure = openBrochureFromGallery();
        ShadowWebView webView = shadowOf((WebView) brochure.findViewById(R.id.pdf_viewer_web_view));
        assertEquals("file:///raw/get_the_gallery_thingmark_html.html", webView.getLastLoadedUrl());

        // The view argument is null because the client is called directly, not by a WebView.
        // Passing the last loaded URL checks that the page resolves to the raw HTML resource.
        WebResourceResponse page = webView.getWebViewClient().shouldInterceptRequest(null, request(webView.getLastLoadedUrl()));
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        // Comparing the whole resource with the whole response stream makes a truncated or wrong
        // response fail, not just a wrong MIME type.
        assertArrayEquals(read(brochure.getResources().openRawResource(R.raw.get_the_gallery_thingmark_html)), read(page.getData()));
        WebResourceResponse pdf = webView.getWebViewClient().shouldInterceptRequest(null, request(BrochureViewerActivity.pdfUrl));
        assertEquals("application/pdf", pdf.getMimeType());
        // The PDF response carries a MIME type but no text encoding.
        assertNull(pdf.getEncoding());
        // A URL outside the app's own content gets null, which leaves the fetch to the WebView
        // itself.
        assertNull(webView.getWebViewClient().shouldInterceptRequest(null, request("https://example.test/page.html")));
    }

    @Test
    public void theBrochurePdfIsSharedThroughTheFileProviderAndPrinted() throws Exception {
        // An app that takes PDFs is installed.
        ComponentName mailer = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
        sends.addDataType("application/pdf");
        // The activity has to be known before an intent filter can be added for it. Together, the
        // two calls give an ACTION_SEND for application/pdf a receiver on this device.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailer);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailer, sends);
        BrochureViewerActivity brochure = openBrochureFromGallery();
        // Both the share and the print are compared against these same raw PDF bytes.
        byte[] pdf = read(brochure.getResources().openRawResource(R.raw.get_the_gallery_thingmark_pdf));

        shadowOf(brochure).clickMenuItem(R.id.share_brochure);
        // Skips any other activities the viewer started and takes the first chooser.
        Intent chooser = Screen.nextStartedActivity(brochure, Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // The file provider serves the brochure under documents/Downloads/, named after the
        // display name plus .pdf. Uri.encode turns a space in that name into %20, for example.
        assertEquals("content://com.lorlevik.vuforiaview.provider.file/documents/Downloads/"
                + Uri.encode(brochure.getString(R.string.get_thingmark_brochure_display_filename_no_extension)) + ".pdf", shared.toString());
        // Reading through the ContentResolver goes through the file provider. So this proves the
        // file was written where the provider's path reaches, with the full PDF in it.
        assertArrayEquals(pdf, read(brochure.getContentResolver().openInputStream(shared)));

        shadowOf(brochure).clickMenuItem(R.id.print_brochure);
        // Takes the first job spooled in this test, the one the print item just started. Its name
        // must be the display name without the extension.
        ShadowSpoolingPrintManager.SpooledJob job = ShadowSpoolingPrintManager.getJobs().get(0);
        assertEquals(brochure.getString(R.string.get_thingmark_brochure_display_filename_no_extension), job.name);
        assertArrayEquals(pdf, job.document);
    }
}
