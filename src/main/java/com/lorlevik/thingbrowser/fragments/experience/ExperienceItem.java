/*
 * Holds one entry of the experience list. Its identity and content fields are fixed at
 * construction, while display state such as title, bookmark, new, expanded details and thumbnail
 * flags can change. ExperienceItemBuilder supplies the local URL derived from the directory name.
 * getThumbnailStatus folds the failure flag and the thumbnail URL into one status. equalsItem
 * compares content and display state field by field, leaving out the cached Uri, the original
 * index and the force-refresh flag.
 */
package com.lorlevik.thingbrowser.fragments.experience;

import android.net.Uri;

import java.util.Objects;

/**
 * An item (model) for the {@code ExperienceFragment} experience list.
 *
 * This covers both experiences identified by a URL, and local ("offline") experiences
 * identified by a stored local directory name as well as an associated URL.
 */
public class ExperienceItem {
    /**
     * Computed by getThumbnailStatus; OTHER covers every item that has a thumbnail URL and no
     * recorded load failure.
     */
    public enum ThumbnailStatus {
        MISSING,
        ERROR,
        OTHER
    }

    private final int id;
    private final String description;
    private final String url;
    private final String localUrl;
    private final String thumbnailUrl;
    private final String localDirectoryName;
    private final int lastUpdated;
    private String title;
    private boolean moreDetailsVisible;
    private boolean isBookmarked;
    private boolean isNew;
    private boolean thumbnailLoadFailed;
    private boolean forceThumbnailRefresh;
    /**
     * Parsed lazily by getUri; because url is final, the cached value never goes stale.
     */
    private Uri uri; // Cached version of the above URL.
    /**
     * Not set by the constructor, so it is 0 until setOriginalIndex is called.
     */
    private int originalIndex; // allows to keep track of the original index in the dataset before any sort/filter operation.

    /**
     * Package-private, so only classes in this package, such as ExperienceItemBuilder, can call
     * it.
     */
    ExperienceItem(int id, String description, String url, String localUrl, String title,
    String thumbnailUrl, String localDirectoryName, int lastUpdated) {
        this.id = id;
        this.description = description;
        this.url = url;
        this.localUrl = localUrl;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.localDirectoryName = localDirectoryName;
        this.lastUpdated = lastUpdated;
    }

    public int getOriginalIndex() {
        return originalIndex;
    }

    public void setOriginalIndex(int originalIndex) {
        this.originalIndex = originalIndex;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns null when url is null; otherwise it parses once and reuses that result on later
     * calls.
     */
    public Uri getUri() {
        if (uri == null && url != null) {
            uri = Uri.parse(url);
        }
        return uri;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getLocalDirectoryName() {
        return localDirectoryName;
    }

    public boolean isMoreDetailsVisible() {
        return moreDetailsVisible;
    }

    public void setMoreDetailsVisible(boolean moreDetailsVisible) {
        this.moreDetailsVisible = moreDetailsVisible;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) { this.isNew = isNew; }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailLoadFailed(boolean thumbnailLoadFailed) {
        this.thumbnailLoadFailed = thumbnailLoadFailed;
    }

    public int getLastUpdated() {
        return lastUpdated;
    }

    public boolean isForceThumbnailRefresh() {
        return forceThumbnailRefresh;
    }

    public void setForceThumbnailRefresh(boolean forceThumbnailRefresh) {
        this.forceThumbnailRefresh = forceThumbnailRefresh;
    }

    /**
     * A recorded load failure takes precedence: an item with no thumbnail URL whose load was
     * flagged as failed reports ERROR, not MISSING.
     */
    public ThumbnailStatus getThumbnailStatus() {
        if (thumbnailLoadFailed) {
            return ThumbnailStatus.ERROR;
        } else if (thumbnailUrl == null) {
            return ThumbnailStatus.MISSING;
        }
        return ThumbnailStatus.OTHER;
    }

    /**
     * Throws NullPointerException if experienceItem is null. Objects.equals boxes lastUpdated but
     * compares it like ==.
     */
    public boolean equalsItem(ExperienceItem experienceItem){

        return this.id == experienceItem.id &&
                this.isBookmarked == experienceItem.isBookmarked &&
                this.isNew == experienceItem.isNew &&
                this.thumbnailLoadFailed == experienceItem.thumbnailLoadFailed &&
                this.moreDetailsVisible == experienceItem.moreDetailsVisible &&
                Objects.equals(this.url, experienceItem.url)
                && Objects.equals(this.title, experienceItem.title)
                && Objects.equals(this.description, experienceItem.description)
                && Objects.equals(this.localUrl, experienceItem.localUrl)
                && Objects.equals(this.thumbnailUrl, experienceItem.thumbnailUrl)
                && Objects.equals(this.localDirectoryName, experienceItem.localDirectoryName)
                && Objects.equals(this.lastUpdated, experienceItem.lastUpdated);
    }
}
