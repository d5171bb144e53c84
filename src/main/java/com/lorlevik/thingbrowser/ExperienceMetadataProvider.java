/*
 * Reads metadata tags from the page currently loaded in a WebView and delivers them as an
 * ExperienceMetadata. An injected script collects the thumbnail, zip URL, description, offline
 * flag and entry point from link and meta elements. The WebView returns the script's object as a
 * JSON string, which is parsed field by field with per-field fallbacks. The callback is invoked
 * once per request: with an empty ExperienceMetadata when the result is null or not a JSON object,
 * otherwise with the parsed values.
 */
package com.lorlevik.thingbrowser;

import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceMetadataProvider {
    private static final TGXLogger log = new TGXLogger(ExperienceMetadataProvider.class);

    private static final String JSON_THUMBNAIL_FIELD_NAME = "thumbnail";
    private static final String JSON_EXPERIENCE_ZIP_FIELD_NAME = "experienceZipUrl";
    private static final String JSON_DESCRIPTION_FIELD_NAME = "description";
    private static final String JSON_OFFLINE_SUPPORT_FIELD_NAME = "offlineSupport";
    private static final String JSON_THINGX_ENTRY_POINT_FIELD_NAME = "entryPointUrl";

    /**
     * Each querySelector takes only the first matching element. The thumbnail href is made
     * absolute, but the zip href is returned exactly as written. experienceZipUrl is the only key
     * that is always present, null when its link is missing; every other key is left out when its
     * element is absent.
     */
    private static final String GET_EXPERIENCE_DATA_JS = new StringBuilder()
        .append("(function() {")

        // Retrieve thumbnail URL
        .append("  var result = {};")
        .append("  var thumbnailElement = document.querySelector('link[rel=ptc-thingx-thumbnail]');")
        .append("  var thumbnailHref = thumbnailElement ? thumbnailElement.getAttribute('href') : null;")

        // Resolve the href to an absolute URL through a temporary <a> element that is never
        // added to the page.
        .append("  if (thumbnailHref) {")
        .append("    var linkElement = document.createElement('a');")
        .append("    linkElement.href = thumbnailHref;")
        .append("    result.thumbnail = linkElement.protocol + '//' + linkElement.host + ")
        .append("        linkElement.pathname + linkElement.search + linkElement.hash;")
        .append("  }")

        // Retrieve project ZIP URL
        .append("  var experienceZipElement = document.querySelector('link[rel=ptc-thingx-experience-zip]');")
        .append("  result.experienceZipUrl = experienceZipElement ? experienceZipElement.getAttribute('href') : null;")

        // Retrieve description
        .append("  var description = document.querySelector('meta[name=description]');")
        .append("  if (description) {")
        .append("    result.description = description.content;")
        .append("  }")

        // Retrieve offline download support
        .append("  var offlineSupport = document.querySelector('meta[name=ptc-thingx-designed-for-offline]');")
        .append("  if (offlineSupport) {")
        .append("    result.offlineSupport = offlineSupport.content;")
        .append("  }")

        // Retrieve ThingX entry point
        .append("  var entryPointUrl = document.querySelector('meta[name=ptc-thingx-entry-point]');")
        .append("  if (entryPointUrl) {")
        .append("    result.entryPointUrl = entryPointUrl.content;")
        .append("  }")

        .append("  return result;")
        .append("})();")
        .toString();

    private final WebView webView;

    /**
     * Nothing is read here; each getExperienceData call queries whatever page the WebView shows at
     * that moment.
     */
    public ExperienceMetadataProvider(WebView webView) {
        this.webView = webView;
    }

    /**
     * evaluateJavascript must be called on the WebView's UI thread, and its result callback, and
     * so this callback, runs there too.
     */
    public void getExperienceData(@NonNull final GetExperienceMetadataCallback callback) {
        webView.evaluateJavascript(GET_EXPERIENCE_DATA_JS, (json) -> {
            if(json == null) {
                callback.onDataReceived(new ExperienceMetadata());
                return;
            }

            parseExperienceDataString(json, callback);
        });
    }

    private static void parseExperienceDataString(String json,
            @NonNull final GetExperienceMetadataCallback callback) {
        ExperienceMetadata metadata = new ExperienceMetadata();
        try {
            // Only this constructor can throw here, because the opt and isNull lookups below never
            // do. A failure leaves metadata with no fields set.
            JSONObject jsonObject = new JSONObject(json);
            metadata.setDescription(jsonObject.optString(JSON_DESCRIPTION_FIELD_NAME, null));
            metadata.setThumbnailUrl(jsonObject.optString(JSON_THUMBNAIL_FIELD_NAME, null));
            // Each field has its own fallback for a missing key. Description and thumbnail fall
            // back to null, the zip URL to "." (also when the script left it null), and the entry
            // point to an empty string.
            metadata.setProjectZipUrl(jsonObject.isNull(JSON_EXPERIENCE_ZIP_FIELD_NAME) ? "."
                : jsonObject.optString(JSON_EXPERIENCE_ZIP_FIELD_NAME, "."));
            // The script passes the meta content as a string, and optBoolean accepts the strings
            // "true" and "false" in any case. So content "True" gives true, while "yes" or a
            // missing tag gives false.
            metadata.setSupportsOfflineDownload(jsonObject.optBoolean(JSON_OFFLINE_SUPPORT_FIELD_NAME,
                false));
            metadata.setEntryPointRelativeUrl(jsonObject.optString(
                JSON_THINGX_ENTRY_POINT_FIELD_NAME, ""));
        } catch(JSONException jsone) {
            log.e("Failed to process JSON", jsone);
        }

        // This call sits outside the try, so the callback is reached on both success and parse
        // failure.
        callback.onDataReceived(metadata);
    }

    /**
     * Having one method lets callers pass a lambda.
     */
    @FunctionalInterface
    public interface GetExperienceMetadataCallback {
        void onDataReceived(@NonNull ExperienceMetadata metadata);
    }
}
