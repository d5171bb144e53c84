package com.lorlevik.thingbrowser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorlevik.thingx.cordova.plugin.cordova.WebViewDownloadHandler;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds the share and view Intents used across the app.
 */
public class IntentFactory {
    private static final String SHARE_EXPERIENCE_INTENT_TYPE = "text/plain";

    /**
     * Creates an Intent for sharing files via email, Google Drive, etc.
     *
     * @param context The Context from which the Intent will be created.
     * @param subject The subject of the message which should be included with the Intent.
     * @param files {@link File}s to be sent, as in {@link Intent#EXTRA_STREAM}.
     *              These files will be converted to content:// URIs where possible (using
     *              {@link WebViewDownloadHandler#getContentUri(Context, Uri)}).
     * @param mimeType The MIME type of the files. Passed into {@link Intent#setType(String)}.
     * @param chooserTitle The title of the sharing dialog.
     *
     * @return The share Intent.
     */
    @NonNull
    public static Intent createSendFilesIntent(@NonNull Context context, @Nullable String subject,
            @NonNull Collection<File> files, @NonNull String mimeType,
            @NonNull String chooserTitle) {
        final ArrayList<Uri> uris = new ArrayList<>(files.size());
        for(final File file : files) {
            final Uri uri = Uri.fromFile(file);
            final Uri contentUri = WebViewDownloadHandler.getContentUri(context, uri);
            uris.add(contentUri != null ? contentUri : uri);
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.setType(mimeType);
        // Uri is Parcelable, so the list is passed as a Parcelable ArrayList extra, which is
        // the form receivers of ACTION_SEND_MULTIPLE read EXTRA_STREAM in.
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        return Intent.createChooser(sendIntent, chooserTitle);
    }

    public static Intent createExperienceShareIntent(final String experienceName,
            final String experienceUrl, @NonNull final Context context) {
        // The message is the experience name, a blank line, then the deep link, for example
        // "Demo\n\n<deep link URL>".
        final String shareMessage = experienceName + "\n\n" +
            MainActivity.AppLinkCommand.viewExperience.computeDeepLinkUrl(experienceUrl);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            TGXUtils.getString(context, R.string.share_experience_subject,
                experienceName));
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sendIntent.setType(SHARE_EXPERIENCE_INTENT_TYPE);
        return Intent.createChooser(sendIntent,
            TGXUtils.getString(context, R.string.share_chooser_title));
    }

    public static Intent createBrochureViewIntent(Context context) {
        return new Intent(context, BrochureViewerActivity.class);
    }
}
