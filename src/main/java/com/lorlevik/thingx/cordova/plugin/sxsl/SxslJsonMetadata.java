/*
 * Holds descriptive data for an sxsl procedure in memory: name, description, thumbnail and url
 * strings, unique and organization ids, and the procedure's URL. Every field is set once by the
 * constructor and read through getters only, with no setters.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import java.net.URL;

/*
   This class holds the metadata about the sxl procedure loaded into memory
 */

public class SxslJsonMetadata {

    private String name;
    private String description;
    private String url;
    private String thumbnailUrl;
    private String uniqueId;
    private String organizationId;
    private URL sxslURL;

    /**
     * Values are stored as given, with no validation or null checks. The url string and sxslURL
     * are separate fields and are never checked against each other.
     */
    public SxslJsonMetadata(String name, String description, String url, String thumbnailUrl,  String uniqueId, String organizationId, URL sxslURL) {
        this.name = name;
        this.description = description;
        this.url = url;
        this.thumbnailUrl = thumbnailUrl;
        this.uniqueId = uniqueId;
        this.organizationId = organizationId;
        this.sxslURL = sxslURL;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public String getUniqueId() {
        return uniqueId;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public URL getSxslURL() {
        return sxslURL;
    }
}
