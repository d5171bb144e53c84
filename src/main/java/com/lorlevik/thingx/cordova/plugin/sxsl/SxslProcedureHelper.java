/*
 * Turns sxsl procedure sources into metadata for offline use and listing.
 * getOfflineProcedureMetadata blocks on two futures from SXSLProcedure and merges the
 * last-modified date into the returned metadata. hasProcedureJsonContents sends a HEAD request and
 * reports whether the response carries the experience JSON content type.
 * extractProcedureConfigMetaData parses an experience JSON string, resolves its procedure and
 * thumbnail URLs against the tenant URL, and builds an SxslJsonMetadata. The first two methods
 * return null or false in place of a result where they cannot produce one, and the last returns
 * null when a required field is missing.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SxslProcedureHelper {

    private final static TGXLogger log = new TGXLogger(SxslProcedureHelper.class);

    /**
     * Filled once by getInstance; every later caller gets this object holding the activity passed
     * on the first call.
     */
    private static SxslProcedureHelper sxslProcedureHelper;
    private TGXCordovaPluginActivity activity;

    public SxslProcedureHelper(TGXCordovaPluginActivity activity) {
        this.activity = activity;
    }

    /**
     * Lazily creates the shared helper without synchronization; the activity argument is ignored
     * once an instance exists.
     */
    public static SxslProcedureHelper getInstance(TGXCordovaPluginActivity activity) {
        if(sxslProcedureHelper == null) {
            sxslProcedureHelper = new SxslProcedureHelper(activity);
        }
        return sxslProcedureHelper;
    }

    public SXSLProcedure.OfflineProcedureMetadata getOfflineProcedureMetadata(URL sxslUrl) {
        SXSLProcedure sxslProcedure = new SXSLProcedure(activity, sxslUrl);
        try {
            // Both get() calls block the calling thread, first for the metadata and then for the
            // last-modified date, which is copied into the metadata before it is returned.
            SXSLProcedure.OfflineProcedureMetadata offlineProcedureMetadata = sxslProcedure.getOfflineProcedureMetadata().get();
            offlineProcedureMetadata.setLastModifiedDate(sxslProcedure.getLastModifiedDate().get());
            return offlineProcedureMetadata;
        } catch (InterruptedException interruptedException) {
            // An interrupted wait falls through to the null return below, as does an execution
            // failure, so callers must handle null.
            log.log(Log.INFO, "Ignoring completion of %s ", "getOfflineProcedureMetadata");
        } catch (ExecutionException executionException) {
            log.log(Log.ERROR, executionException, "Error while executing %s ", "getOfflineProcedureMetadata");
        }

        return null;
    }

    public boolean hasProcedureJsonContents(String procedureUrlString) throws IOException {
        // file: URLs short-circuit to false without opening any connection.
        if(procedureUrlString.startsWith("file:")) {
            // file URLs are not checked
            return false;
        }

        URL procedureUrl = new URL(procedureUrlString);
        URLConnection connection = TGXUtils.openConnection(procedureUrl, urlConnection -> {
            // HEAD is set only for HTTP connections, so only the headers are fetched; other URL
            // schemes keep their default request.
            if(urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection)urlConnection).setRequestMethod("HEAD");
            }
            TGXUtils.adjustURLConnection(urlConnection, false);
        });
        TGXUtils.throwOnNonSuccessResponse(connection);

        String contentType = connection.getHeaderField("Content-Type");
        // The match is exact: a missing header (null) gives false, and so does the same type
        // followed by parameters such as a charset.
        return Objects.equals("application/vnd.ptc.experience+json", contentType);
    }

    public SxslJsonMetadata extractProcedureConfigMetaData(String tenantUrl, String jsonString) {
        String procedureUuid = null;
        JSONObject responseObject;
        try {
            responseObject = new JSONObject(jsonString);
        } catch (JSONException jsonException) {
            log.log(Log.ERROR, "Error while converting String to JSON: [ %s ]", jsonString);
            return null;
        }
        // optString yields an empty string for a missing key, so a missing experienceType fails
        // this check just like a wrong one.
        if (!Objects.equals(responseObject.optString("experienceType"), "singleProcedure")) {
            log.log(Log.ERROR, "JSON is missing correct experience Type: [ %s ]", jsonString);
            return null;
        }
        String procedureUrlString = responseObject.optString("procedure");
        if (procedureUrlString.isEmpty()) {
            log.log(Log.ERROR, "JSON is missing procedure aka. sxsl url: [ %s ]", jsonString);
            return null;
        }
        URL procedureUrl;
        try {
            // A relative procedure path is resolved against the tenant URL, while an absolute one
            // replaces it; a malformed tenant URL also ends here with null.
            procedureUrl = new URL(new URL(tenantUrl), procedureUrlString);
        } catch (MalformedURLException e) {
            log.log(Log.ERROR, "Error while extracting sxsl procedure url: [ %s ]", jsonString);
            return null;
        }

        JSONObject metadataObject = responseObject.optJSONObject("metadata");
        if (metadataObject == null) {
            log.log(Log.ERROR, "JSON is missing proper metadata: [ %s ]", jsonString);
            return null;
        }
        String title = metadataObject.optString("title");
        if (title.isEmpty()) {
            log.log(Log.ERROR, "JSON metadata is missing title: [ %s ]", jsonString);
            return null;
        }

        // The thumbnail is optional: when it is absent or malformed, thumbnailUrl stays null and
        // the metadata is still built.
        String thumbnail = metadataObject.optString("thumbnail");
        URL thumbnailUrl = null;
        if (!thumbnail.isEmpty()) {
            try {
                thumbnailUrl = new URL(new URL(tenantUrl), thumbnail);
            } catch (MalformedURLException e) {
                log.log(Log.ERROR, e, "Error while processing procedure thumbnail url: [ %s ]", jsonString);
            }
        } else {
            log.log(Log.VERBOSE, "JSON metadata is missing thumbnail: [ %s ]", jsonString);
        }

        // The uuid comes from the name of the first procedures entry only; a missing list, a
        // non-object entry or an empty name leaves procedureUuid null without aborting.
        JSONArray proceduresArray = responseObject.optJSONArray("procedures");
        if (proceduresArray != null && proceduresArray.length() > 0) {
            JSONObject procedureObject = proceduresArray.optJSONObject(0);
            String procedureNameFromArray = procedureObject != null ? procedureObject.optString("name") : "";
            if (!procedureNameFromArray.isEmpty()) {
                procedureUuid = procedureNameFromArray;
            } else {
                log.log(Log.ERROR, "Procedure in list does not have an id");
            }
        } else {
            log.log(Log.ERROR, "JSON metadata does not have a valid list of procedures");
        }

        String sxslId = "";
        // The leading slash yields an empty first element, so "/a/b/c" splits into ["", "a", "b",
        // "c"] and sxslId becomes "b", the second path segment; "/a" gives only two elements, so
        // sxslId stays empty.
        String[] splitUrl = procedureUrl.getPath().split("/");
        if (splitUrl.length < 3) {
            log.log(Log.WARN,"sxslURL is of unexpected format");
        }
        else {
            sxslId = splitUrl[2];
        }
        return new SxslJsonMetadata(title, "", tenantUrl, thumbnailUrl == null ? null : thumbnailUrl.toString(), procedureUuid, sxslId, procedureUrl);
    }

}
