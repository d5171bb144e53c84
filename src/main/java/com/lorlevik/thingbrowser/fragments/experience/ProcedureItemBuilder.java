/*
 * Gathers the values for one procedure list entry through chained setters, each returning this,
 * and passes them all to the ProcedureExperienceItem constructor in build. Setting the directory
 * name, and also setting the URL, recomputes localUrl. localUrl is the file URI of that directory
 * inside the offline projects directory, then '/' and the fixed JSON file name; it is null when no
 * directory name is set. Any setter not called leaves its field at null or 0 in the built item.
 */
package com.lorlevik.thingbrowser.fragments.experience;

import com.lorlevik.thingbrowser.database.OfflineProceduresDao;
import com.lorlevik.thingbrowser.database.OfflineProceduresHelper;

import java.io.File;

/**
 * Class responsible to build an item for the list in the
 * procedures view screen from the procedures list.
 */
public class ProcedureItemBuilder {
    /**
     * Name of the JSON file expected inside each procedure's local directory; getJSONFileName lets
     * other code build the same path.
     */
    private static final String LOCAL_JSON_FILE_NAME = "experienceConfigFile";

    private int id;
    private String description;
    private String url;
    private String localUrl;
    private String title;
    private String thumbnailUrl;
    private String localDirectoryName;
    private OfflineProceduresDao.ProcedureStatus procedureStatus;

    private String resourceId;
    private String organizationId;

    private int lastUpdated;

    public static String getJSONFileName() { return LOCAL_JSON_FILE_NAME; }

    /**
     * Reads localDirectoryName through its getter, so a subclass overriding getLocalDirectoryName
     * changes the path built here; a null name sets localUrl back to null.
     */
    protected void updateLocalUrl() {
        String localUrl = null;
        String localDirectoryName = getLocalDirectoryName();

        if (localDirectoryName != null) {
            File offlineDir = OfflineProceduresHelper.getInstance(null).getOfflineProjectsDir();
            String path = new File(offlineDir, localDirectoryName).toURI().toString() + '/' +
                    LOCAL_JSON_FILE_NAME;

            localUrl = path;
        }

        setLocalUrl(localUrl);
    }

    protected String getLocalDirectoryName() {
        return localDirectoryName;
    }

    protected void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public ProcedureItemBuilder setId(int id) {
        this.id = id;
        return this;
    }

    public ProcedureItemBuilder setDescription(final String description) {
        this.description = description;
        return this;
    }

    public ProcedureItemBuilder setResourceId (String resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public ProcedureItemBuilder setOrganizationId (String organizationId) {
        this.organizationId = organizationId;
        return this;
    }

    public ProcedureItemBuilder setUrl(final String url) {
        this.url = url;
        updateLocalUrl();
        return this;
    }

    /**
     * Must be called with a non-null name for the built item to get a localUrl; calling it again
     * with null clears localUrl.
     */
    public ProcedureItemBuilder setDirectoryName(final String localDirectoryName) {
        this.localDirectoryName = localDirectoryName;
        updateLocalUrl();
        return this;
    }

    public ProcedureItemBuilder setTitle(final String title) {
        this.title = title;
        return this;
    }

    public ProcedureItemBuilder setThumbnailUrl(final String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
        return this;
    }

    public ProcedureItemBuilder setProcedureStatus(final OfflineProceduresDao.ProcedureStatus procedureStatus) {
        this.procedureStatus = procedureStatus;
        return this;
    }

    public ProcedureItemBuilder setLastUpdated(final int lastUpdated) {
        this.lastUpdated = lastUpdated;
        return this;
    }

    /**
     * Argument order follows the constructor, not the field order: resourceId and organizationId
     * come last.
     */
    public ProcedureExperienceItem build() {
        return new ProcedureExperienceItem(id, description, url, localUrl, title, thumbnailUrl, localDirectoryName,
                procedureStatus, lastUpdated, resourceId, organizationId);
    }
}
