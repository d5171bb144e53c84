/*
 * Displays a bundled brochure as an HTML page in a WebView, and shares or prints the matching PDF.
 * A nested WebViewClient answers every request under the raw-resource URL prefix with a stream
 * that TGXUtils opens for that URL. The toolbar menu can share the PDF through the download
 * handler. It can also print the PDF, which copies the raw resource byte for byte into the print
 * framework's output file. A voice recognition delegate is created in onCreate, kept in step
 * through resume, pause, configuration changes and dialog show and dismiss, and destroyed in
 * onDestroy.
 */
package com.lorlevik.thingbrowser;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorlevik.thingx.cordova.plugin.cordova.WebViewDownloadHandler;
import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.speech.VoiceRecognitionDelegate;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class BrochureViewerActivity extends AppCompatActivity {
    private static final TGXLogger log = new TGXLogger(BrochureViewerActivity.class);
    /**
     * Every URL that starts with this prefix is intercepted by RawResourceLoadingWebViewClient, so
     * both the page and the PDF below are served through it rather than loaded directly by the
     * WebView.
     */
    private static final String rawResourceUrlPrefix = "file:///raw/";
    private static final String htmlUrl = rawResourceUrlPrefix + "get_the_gallery_thingmark_html.html";
    /**
     * The same name is used in pdfUrl and in the runtime getIdentifier lookup in printBrochure, so
     * a rename of the raw resource must be matched here for both sharing and printing.
     */
    public static final String pdfResourceName = "get_the_gallery_thingmark_pdf";
    public static final String pdfUrl = rawResourceUrlPrefix + pdfResourceName + ".pdf";

    /**
     * Set in onCreate and cleared in onDestroy, and shareBrochure dereferences it without a null
     * check, so sharing relies on being between those two calls.
     */
    private WebViewDownloadHandler downloadHandler;
    /**
     * The lifecycle callbacks check this for null because onDestroy clears it, but the print error
     * dialog's listeners call it without a check.
     */
    private VoiceRecognitionDelegate voiceRecognitionDelegate;

    // Lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer_layout);

        // Toolbar

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // setSupportActionBar has just installed the toolbar, so the action bar is dereferenced
        // without a null check.
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeActionContentDescription(R.string.return_button);

        // WebView for viewing the main body of the brochure

        downloadHandler = new WebViewDownloadHandler(this);

        WebView webView = findViewById(R.id.pdf_viewer_web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowUniversalAccessFromFileURLs(true); // lets the page read other file:///raw resources
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // With overview mode and a wide viewport, the page is laid out at its viewport width and
        // zoomed out to fit the screen; pinch zoom stays available while the on-screen zoom
        // buttons are hidden.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webView.setWebChromeClient(new WebChromeClient());
        // The client is installed before loadUrl so that the very first request, for htmlUrl
        // itself, is already intercepted.
        webView.setWebViewClient(new RawResourceLoadingWebViewClient(this));
        webView.loadUrl(htmlUrl);

        // Voice recognition

        voiceRecognitionDelegate = VoiceRecognitionDelegate.newInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(voiceRecognitionDelegate != null) voiceRecognitionDelegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(voiceRecognitionDelegate != null) voiceRecognitionDelegate.onPause();
    }

    @Override
    protected void onDestroy() {
        // The delegate is destroyed before super.onDestroy and the field nulled, so any later
        // callback skips it.
        if(voiceRecognitionDelegate != null) {
            voiceRecognitionDelegate.destroy();
            voiceRecognitionDelegate = null;
        }
        super.onDestroy();

        downloadHandler = null;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This is called only for configuration changes the activity handles itself, in which case
        // it is not recreated, so the voice commands are refreshed here instead.
        if(voiceRecognitionDelegate != null) voiceRecognitionDelegate.updateVoiceCommands();
    }

    // Toolbar overflow menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.brochure_overflow_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home: // toolbar back button
                finish();
                return true;
            case R.id.share_brochure:
                shareBrochure();
                return true;
            case R.id.print_brochure:
                printBrochure();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void shareBrochure() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        int displayFilenameStringID = R.string.get_thingmark_brochure_display_filename_no_extension;
        // The fourth argument is a Content-Disposition style value: the localized display name
        // plus ".pdf", wrapped in quotes.
        downloadHandler.sendUriIntent(
            sendIntent,
            pdfUrl,
            "application/pdf",
            "filename=\"" + getString(displayFilenameStringID) + ".pdf\"",
            getString(R.string.share_chooser_title),
            false);
    }

    private void printBrochure() {
        // getSystemService can return null. In that case the error is recorded and a dialog is
        // shown instead of printing.
        final PrintManager printManager = (PrintManager)getSystemService(Context.PRINT_SERVICE);
        if(printManager == null) {
            // The exception is created only to carry a message and stack trace to the log and
            // crash reporting; it is never thrown.
            final NullPointerException error = new NullPointerException(
                "Could not obtain print service");
            log.e(error.getMessage(), error);
            CrashlyticsWrapper.log(error.getMessage());
            CrashlyticsWrapper.logException(error);

            // The dialog cannot be cancelled, so only its button dismisses it; its show and
            // dismiss events let the voice delegate switch commands to and from the dialog.
            final AlertDialog alertDialog = new AlertDialog.Builder(BrochureViewerActivity.this, R.style.AppTheme_Dialog)
                .setTitle(getString(R.string.whoops))
                .setMessage(TGXUtils.getString(BrochureViewerActivity.this,
                    R.string.could_not_obtain_print_service))
                .setPositiveButton(getString(R.string.dialog_positive_button), null)
                .setOnDismissListener(dialog -> voiceRecognitionDelegate.updateVoiceCommandsOnDialogDismiss())
                .setCancelable(false)
                .create();
            // The show listener is added after create() because it needs the dialog instance
            // itself.
            alertDialog.setOnShowListener(
                dialogInterface -> voiceRecognitionDelegate.updateVoiceCommandsOnDialogShow(alertDialog));
            alertDialog.show();
            return;
        }

        // The job name also forms the document name, with ".pdf" appended in onLayout.
        final String jobName = getString(R.string.get_thingmark_brochure_display_filename_no_extension);
        printManager.print(jobName, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                if(cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                final PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName + ".pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build();
                // No page count is given, and passing true reports that the layout changed, so the
                // framework asks for a fresh write after each attribute change.
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
                if(cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }

                try {
                    // Copy the brochure PDF into the print destination
                    try(final InputStream input = getBrochureInputStream();
                        final OutputStream output = new FileOutputStream(
                            destination.getFileDescriptor())) {
                        final byte[] buffer = new byte[8096];
                        // read returns -1 at end of stream, which ends the loop. For example, a
                        // 20000-byte file is copied as chunks of 8096, 8096 and 3808 bytes.
                        for(int numRead; (numRead = input.read(buffer)) > 0;) {
                            // Cancellation is checked between chunks, so a copy can stop partway;
                            // returning here still closes both streams through try-with-resources.
                            if(cancellationSignal.isCanceled()) {
                                callback.onWriteCancelled();
                                return;
                            }
                            output.write(buffer, 0, numRead);
                        }
                    }

                    // The whole file is written whatever range was requested, so all pages are
                    // reported.
                    callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                } catch(Exception e) {
                    log.e("Print failure", e);
                    callback.onWriteFailed("Print failure: " + e.getMessage());
                }
            }

            private InputStream getBrochureInputStream() {
                final Resources resources = getResources();
                // getIdentifier returns 0 when no raw resource has that name, and openRawResource
                // then throws.
                final int id = resources.getIdentifier(pdfResourceName, "raw",
                    getPackageName());
                return resources.openRawResource(id);
            }
        }, null);
    }

    /**
     * Being a static nested class, it references only the Context passed in, not the enclosing
     * activity instance.
     */
    private static final class RawResourceLoadingWebViewClient extends WebViewClient {
        private static final TGXLogger log = new TGXLogger(RawResourceLoadingWebViewClient.class);

        private final Context context;

        RawResourceLoadingWebViewClient(Context context) {
            this.context = context;
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                WebResourceRequest request) {
            // WebView calls this off the UI thread. Returning null lets the WebView load the URL
            // itself, which happens for every other URL and for a failed open.
            String url = request.getUrl().toString();
            if(url.startsWith(rawResourceUrlPrefix)) {
                // We're attempting to load a raw resource
                try {
                    InputStream inputStream = TGXUtils.getInputStream(context, new URL(url));
                    // The MIME type comes from the extension alone, for example ".html" gives
                    // "text/html" with UTF-8, ".pdf" gives "application/pdf" with no encoding, and
                    // an unknown extension leaves both null. Any "text/" type gets UTF-8.
                    String filenameExtension = WebViewDownloadHandler.getFileExtensionFromUrl(url);
                    String mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(filenameExtension);
                    String encoding = "text/html".equals(mimeType) ||
                        (mimeType != null && mimeType.startsWith("text/")) ?
                            "UTF-8" : null;
                    log.log(Log.DEBUG, "Loading raw resource: %s; mimeType=%s, encoding=%s", url,
                        mimeType, encoding);
                    return new WebResourceResponse(mimeType, encoding, inputStream);
                } catch(IOException ioe) {
                    log.e("Failed to open raw resource stream", ioe);
                    return null;
                }
            } else {
                return null;
            }
        }
    }
}
