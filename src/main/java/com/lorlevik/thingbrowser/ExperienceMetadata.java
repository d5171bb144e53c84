package com.lorlevik.thingbrowser;

/**
 * What the page of an experience tells about it in its link and meta tags, as read by
 * ExperienceMetadataProvider. Without such tags: no description, thumbnail or project zip, no
 * offline download, and an empty entry point URL (the page itself).
 */
public class ExperienceMetadata {

    private String description;
    private String thumbnailUrl;
    private String projectZipUrl;
    private boolean supportsOfflineDownload;
    private String entryPointRelativeUrl = "";

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getProjectZipUrl() {
        return projectZipUrl;
    }

    public void setProjectZipUrl(String projectZipUrl) {
        this.projectZipUrl = projectZipUrl;
    }

    public boolean getSupportsOfflineDownload() {
        return supportsOfflineDownload;
    }

    public void setSupportsOfflineDownload(boolean supportsOfflineDownload) {
        this.supportsOfflineDownload = supportsOfflineDownload;
    }

    public String getEntryPointRelativeUrl() {
        return entryPointRelativeUrl;
    }

    public void setEntryPointRelativeUrl(String entryPointRelativeUrl) {
        this.entryPointRelativeUrl = entryPointRelativeUrl;
    }
}
