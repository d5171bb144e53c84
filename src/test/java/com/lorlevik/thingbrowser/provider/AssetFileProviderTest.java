package com.lorlevik.thingbrowser.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.vuforiaview.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Queries the app's asset content provider through the ContentResolver for three kinds of path.
 * assertServed checks a URI's display name and size from the query cursor, its MIME type, and its
 * full content against expected bytes. A bundled web asset is checked only for name and type. The
 * brochure URI is checked in full against a raw resource. A path below the brochure must get no
 * cursor and the default type, and opening a missing asset must throw FileNotFoundException.
 */
@RunWith(FreshProcessTestRunner.class)
public class AssetFileProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Reads the stream to its end and closes it, even when reading fails.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private void assertServed(Uri uri, String name, String type, byte[] content) throws IOException {
        // try-with-resources closes the cursor after both columns are read.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(name, cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // The size column must equal the expected byte count, so for the brochure it matches
            // the raw resource's length.
            assertEquals(content.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        assertEquals(type, resolver.getType(uri));
        assertArrayEquals(content, read(resolver.openInputStream(uri)));
    }

    @Test
    public void anAssetIsServedWithItsNameAndType() {
        // The build stores the assets compressed, which an asset file descriptor cannot give
        // (size and content): only what needs no descriptor is checked here.
        Uri asset = Uri.parse("content://com.lorlevik.vuforiaview.provider.asset/android_asset/www/ScanningExperience/index.html");
        // Only DISPLAY_NAME is asked for, so it is column 0 of the cursor.
        try (Cursor cursor = resolver.query(asset, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("index.html", cursor.getString(0));
        }
        assertEquals("text/html", resolver.getType(asset));
    }

    @Test
    public void theBrochureIsServedUnderItsDisplayName() throws IOException {
        // The expected name is a string resource plus .pdf, and the expected bytes come from the
        // raw PDF resource.
        assertServed(Uri.parse("content://com.lorlevik.vuforiaview.provider.asset/pdfBrochure"),
                app.getString(R.string.get_thingmark_brochure_display_filename_no_extension) + ".pdf", "application/pdf",
                read(app.getResources().openRawResource(R.raw.get_the_gallery_thingmark_pdf)));
    }

    @Test
    public void otherPathsAreNotServed() throws IOException {
        // One more segment after pdfBrochure makes the path unknown to the provider.
        Uri other = Uri.parse("content://com.lorlevik.vuforiaview.provider.asset/pdfBrochure/x");
        assertNull(resolver.query(other, null, null, null, null));
        // An unknown path still gets the default MIME type rather than null.
        assertEquals(ContentResolver.MIME_TYPE_DEFAULT, resolver.getType(other));
        try {
            // close() is reached only if a stream was opened, and fail then ends the test.
            resolver.openInputStream(Uri.parse("content://com.lorlevik.vuforiaview.provider.asset/android_asset/www/missing.js")).close();
            fail("A missing asset was served");
        } catch (FileNotFoundException expected) {
        }
    }
}
