/*
 * Collects experience fields through chained setters and builds an ExperienceItem from them. The
 * local URL is recomputed whenever the URL or the directory name changes, so the two setters can
 * be called in either order and the result reflects both. Fields left unset stay null, or 0 for id
 * and lastUpdated.
 */
package com.lorlevik.thingbrowser.fragments.experience;

import android.net.Uri;

import com.lorlevik.thingbrowser.database.OfflineExperiencesHelper;

import java.io.File;

/**
 * Utility for constructing {@code ExperienceItem} structures, including the local URL
 * if a local directory name is known.
 */
public class ExperienceItemBuilder {
    private int id;
    private String description;
    private String url;
    private String localUrl;
    private String title;
    private String thumbnailUrl;
    private String localDirectoryName;
    private int lastUpdated;

    public ExperienceItemBuilder setId(int id) {
        this.id = id;
        return this;
    }

    public ExperienceItemBuilder setDescription(final String description) {
        this.description = description;
        return this;
    }

    public ExperienceItemBuilder setUrl(final String url) {
        this.url = url;
        updateLocalUrl();
        return this;
    }

    public ExperienceItemBuilder setDirectoryName(final String localDirectoryName) {
        this.localDirectoryName = localDirectoryName;
        updateLocalUrl();
        return this;
    }

    private void updateLocalUrl() {
        if (localDirectoryName == null || url == null) {
            localUrl = null;
            return;
        }

        File outputDir = new File(OfflineExperiencesHelper.getInstance(null).getOfflineProjectsDir(), localDirectoryName);

        // Parse the URL to extract relevant components.
        final Uri parsed = Uri.parse(url);

        // Resolve local URL: the entry point file name is appended to the local directory,
        // keeping the original query and fragment.
        this.localUrl = Uri.parse(outputDir.toURI().toString()).buildUpon()
                .appendPath(parsed.getLastPathSegment())
                .encodedQuery(parsed.getEncodedQuery())
                .encodedFragment(parsed.getEncodedFragment())
                .build()
                .toString();
    }

    public ExperienceItemBuilder setTitle(final String title) {
        this.title = title;
        return this;
    }

    public ExperienceItemBuilder setThumbnailUrl(final String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
        return this;
    }

    public ExperienceItemBuilder setLastUpdated(int lastUpdated) {
        this.lastUpdated = lastUpdated;
        return this;
    }

    public ExperienceItem build() {
        return new ExperienceItem(id, description, url, localUrl, title,
               thumbnailUrl, localDirectoryName, lastUpdated);
    }
}
