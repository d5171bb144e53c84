/*
 * Serves bundled app files read-only to other apps through content URIs: one fixed brochure path
 * maps to a single raw resource, and paths under /android_asset/ map to files in the APK assets.
 * Each entry point (query, getType, openAssetFile) first sorts the incoming URI with getUriType,
 * then turns it into an internal file-style URI whose first path segment picks assets or raw
 * resources. getAssetFileDescriptor resolves that internal URI to a descriptor, which query also
 * uses to report the size, while getType derives a MIME type from the file extension. Writes do
 * nothing: delete and update return 0 and insert returns null.
 */
package com.lorlevik.thingbrowser.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorlevik.thingbrowser.R;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AssetFileProvider extends ContentProvider {
    private static final TGXLogger log = new TGXLogger(AssetFileProvider.class);

    /**
     * Incoming URIs whose authority differs from this value are rejected by getUriType.
     */
    public static final String AUTHORITY =
            "com.lorlevik.vuforiaview.provider.asset";

    /**
     * The bare directory names are matched against the first path segment in
     * getAssetFileDescriptor, while the slash-wrapped prefixes are matched against whole paths.
     */
    private static final String androidAssetDirName = "android_asset";
    private static final String androidAssetPrefix = "/" + androidAssetDirName + "/";
    private static final String rawResourceDirName = "raw";
    private static final String rawResourcePrefix = "/" + rawResourceDirName + "/";
    /**
     * Must match the whole path exactly; a trailing segment makes the URI unsupported.
     */
    public static final String PDF_BROCHURE_PATH = "/pdfBrochure";

    /**
     * Return codes of getUriType, which uses -1 for any unsupported URI.
     */
    private static final int ASSETS_URI_TYPE = 1;
    private static final int PDF_BROCHURE_FILE_URI_TYPE = 2;
    /**
     * Default projection when a caller passes none.
     */
    private static final String[] COLUMNS = {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
    };

    /**
     * Internal URI of the brochure; getRawResourceName converts its file name, so the raw resource
     * must carry that converted name.
     */
    private static final Uri PDF_BROCHURE_FILE_URI = Uri.parse(rawResourcePrefix + "Get the Gallery ThingMark.pdf");

    @Override
    public boolean onCreate() {
        // Nothing is prepared up front; each call resolves its file on demand.
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        if (projection == null) {
            projection = COLUMNS;
        }
        int uriType = getUriType(uri);
        switch (uriType) {
            case PDF_BROCHURE_FILE_URI_TYPE:
                // The brochure's display name comes from a string resource with .pdf appended, not
                // from the raw file name that getCursorData would otherwise use.
                String fileName = TGXUtils.getString(getContext(), R.string.get_thingmark_brochure_display_filename_no_extension) + ".pdf";
                return getCursorData(PDF_BROCHURE_FILE_URI, fileName, projection);
            case ASSETS_URI_TYPE:
                // Asset URIs are rewritten to the internal file form so the size can be looked up;
                // a null display name makes getCursorData use the last path segment.
                Uri fileUri = getAssetFileUriFromContentUri(uri);
                return getCursorData(fileUri, null, projection);
            default:
                log.log(Log.ERROR, "Uri not supported: %s", uri);
        }
        // Unsupported URIs yield a null cursor rather than an exception.
        return null;
    }

    /**
     * Determines which kind of content this provider serves for the given uri.
     * @param uri the incoming content provider uri which has the source asset location
     * @return the type of uri eg PDF_BROCHURE_FILE_URI_TYPE, or -1 if not supported
     */
    private static int getUriType(Uri uri) {
        if (!AUTHORITY.equals(uri.getAuthority())) {
            return -1;
        }
        String path = uri.getPath();
        if (path == null) {
            return -1;
        }
        if (PDF_BROCHURE_PATH.equals(path)) {
            return PDF_BROCHURE_FILE_URI_TYPE;
        } else if (path.startsWith(androidAssetPrefix)) {
            return ASSETS_URI_TYPE;
        }
        return -1;
    }

    private static Uri getAssetFileUriFromContentUri(Uri providerUri) {
        return providerUri.buildUpon().authority(null).scheme("file").build();
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        int uriType = getUriType(uri);
        switch (uriType) {
            case PDF_BROCHURE_FILE_URI_TYPE:
                return getFileType(PDF_BROCHURE_FILE_URI);
            case ASSETS_URI_TYPE:
                return getFileType(getAssetFileUriFromContentUri(uri));
            default:
                log.e("Uri not supported");
        }
        // Unsupported URIs get the generic binary type instead of null.
        return ContentResolver.MIME_TYPE_DEFAULT;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Nullable
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // The requested mode is not consulted; supported URIs open from the same source whatever
        // the mode.
        int uriType = getUriType(uri);
        switch (uriType) {
            case PDF_BROCHURE_FILE_URI_TYPE:
                return getAssetFileDescriptor(PDF_BROCHURE_FILE_URI);
            case ASSETS_URI_TYPE:
                Uri fileUri = getAssetFileUriFromContentUri(uri);
                return getAssetFileDescriptor(fileUri);
            default:
                log.e("Uri not supported");
        }
        // Unsupported URIs return null rather than throwing FileNotFoundException.
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    private MatrixCursor getCursorData(Uri parsedUri, String displayName, String[] projection) {
        // Zero also marks the length as not yet read, which the catch uses to tell a failed close
        // from a failed lookup.
        long fileSize = 0;
        // try-with-resources closes the descriptor right after its length is read; only the size
        // is kept.
        try (AssetFileDescriptor assetFileDescriptor = getAssetFileDescriptor(parsedUri)) {
            fileSize = assetFileDescriptor.getLength();
        } catch (IOException e) {
            // a known size means only closing the descriptor failed
            if (fileSize != 0) {
                log.d("Could not close asset file descriptor for " + parsedUri, e);
            } else {
                log.e("Could not get length of " + parsedUri, e);
            }
            TGXUtils.interruptThreadIfAppropriate(e);
        }
        // Example: with no display name, /android_asset/docs/a.pdf is shown as a.pdf.
        if (displayName == null) {
            displayName = parsedUri.getLastPathSegment();
        }
        List<String> columnNames = new ArrayList<>(projection.length);
        List<Object> row = new ArrayList<>(projection.length);
        // Column names and row values are built side by side so they stay aligned; null and
        // unknown columns are dropped, e.g. projection {_size, title} yields the single column
        // _size.
        for (String column : projection) {
            if (column == null) {
                continue;
            }
            switch (column) {
                case OpenableColumns.DISPLAY_NAME:
                    row.add(displayName);
                    break;
                case OpenableColumns.SIZE:
                    row.add(fileSize);
                    break;
                default:
                    // continue skips the columnNames.add below, keeping unknown columns out of the
                    // cursor.
                    continue;
            }
            columnNames.add(column);
        }
        // Exactly one row is returned, and it is empty if no requested column is supported.
        MatrixCursor result = new MatrixCursor(columnNames.toArray(new String[columnNames.size()]), 1);
        result.addRow(row.toArray(new Object[columnNames.size()]));
        return result;
    }

    private AssetFileDescriptor getAssetFileDescriptor(Uri parsedUri) throws FileNotFoundException {
        // Null or path-less URIs raise the same exception type as a missing file.
        if (parsedUri == null) {
            throw new FileNotFoundException();
        }
        String path = parsedUri.getPath();
        if (path == null) {
            throw new FileNotFoundException(parsedUri.toString());
        }
        Context context = getContext();
        // The first path segment picks the storage: android_asset for APK assets, raw for raw
        // resources; anything else falls through to the final throw.
        String fileDirPrefix = parsedUri.getPathSegments().get(0);
        switch (fileDirPrefix) {
            case androidAssetDirName:
                String assetPath = getAssetPath(path);
                if (assetPath != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the APK; any
                        // IOException is rethrown as FileNotFoundException with the cause
                        // attached.
                        return context.getAssets().openFd(assetPath);
                    } catch (IOException e) {
                        log.e("Could not open asset: " + assetPath, e);
                        TGXUtils.interruptThreadIfAppropriate(e);
                        throw (FileNotFoundException) new FileNotFoundException(path).initCause(e);
                    }
                }
                break;
            case rawResourceDirName:
                String resourceName = getRawResourceName(path);
                if (resourceName != null) {
                    Resources resources = context.getResources();
                    try {
                        // getIdentifier returns 0 when no raw resource has this name, and
                        // openRawResourceFd then throws NotFoundException, converted below.
                        int resId = resources.getIdentifier(resourceName, rawResourceDirName, context.getPackageName());
                        return resources.openRawResourceFd(resId);
                    } catch (Resources.NotFoundException e) {
                        log.e("Could not open raw resource: " + resourceName, e);
                        throw (FileNotFoundException) new FileNotFoundException(path).initCause(e);
                    }
                }
                break;
        }
        // Reached for an unknown first segment or when a name helper returns null.
        throw new FileNotFoundException(parsedUri.toString());
    }

    /**
     *
     * @param path path of a raw resource
     * @return the resource name with spaces and dots replaced by underscores, converted to lowercase,
     * or null if it's not a raw resource path.
     */
    private static String getRawResourceName(String path) {
        // Example: /raw/My File.pdf gives my_file_pdf.
        if (path.startsWith(rawResourcePrefix)) {
            String resourceName = path.substring(rawResourcePrefix.length());
            return resourceName.replace(' ', '_').replace('.', '_').toLowerCase();
        }
        return null;
    }

    /**
     *
     * @param path the path of an asset
     * @return the path to the asset relative to the application's assets.
     * Returns null if not an asset path.
     */
    private static String getAssetPath(String path) {
        // Example: /android_asset/docs/a.pdf gives docs/a.pdf, the relative form
        // AssetManager.openFd takes.
        if (path.startsWith(androidAssetPrefix)) {
            return path.substring(androidAssetPrefix.length());
        }
        return null;
    }

    private static String getFileType(Uri uri) {
        String lastPathSegment = uri.getLastPathSegment();
        // Takes the text after the last dot, e.g. pdf from a.pdf; a name with no dot, or an
        // extension MimeTypeMap does not know, falls back to the generic binary type.
        int extensionStart = lastPathSegment.lastIndexOf('.');
        if (extensionStart >= 0) {
            String extension = lastPathSegment.substring(extensionStart + 1);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        return ContentResolver.MIME_TYPE_DEFAULT;
    }
}
