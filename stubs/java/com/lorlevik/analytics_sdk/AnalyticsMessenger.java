// Stand-in for com.lorlevik.analytics_sdk.AnalyticsMessenger, the maker's own analytics SDK (not
// served by any registry). It has only the members the app calls. Attributes are staged per event
// under their "/a/b" paths; sendEvent writes the event with its staged attributes to the Android
// log and sends nothing anywhere. The event schema is only remembered by name, nothing is
// validated.
package com.lorlevik.analytics_sdk;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsMessenger {

    private static final String TAG = "AnalyticsMessenger";

    public enum AnalyticsEndpoints {
        PRODUCTION,
        TESTA
    }

    private static final Map<String, JSONObject> stagedEvents = new HashMap<>();

    private static String appName;
    private static String eventSchemaName;
    private static boolean onDefaultProcedureServer;
    private static AnalyticsEndpoints endpoint = AnalyticsEndpoints.PRODUCTION;
    private static String correlationUUID = UUID.randomUUID().toString();

    private AnalyticsMessenger() {
    }

    public static synchronized void init(Context context, String appName, boolean isOnDefaultProcedureServer, String eventSchemaName) {
        AnalyticsMessenger.appName = appName;
        AnalyticsMessenger.eventSchemaName = eventSchemaName;
        AnalyticsMessenger.onDefaultProcedureServer = isOnDefaultProcedureServer;
        correlationUUID = UUID.randomUUID().toString();
        Log.i(TAG, "init: app " + appName + ", schema " + eventSchemaName + ", default procedure server " + isOnDefaultProcedureServer);
    }

    public static synchronized void addAttributeToEvent(String event, String path, Object value) {
        JSONObject staged = stagedEvents.get(event);
        if (staged == null) {
            staged = new JSONObject();
            stagedEvents.put(event, staged);
        }
        String[] names = splitPath(path);
        JSONObject parent = staged;
        try {
            for (int i = 0; i < names.length - 1; i++) {
                JSONObject child = parent.optJSONObject(names[i]);
                if (child == null) {
                    child = new JSONObject();
                    parent.put(names[i], child);
                }
                parent = child;
            }
            parent.put(names[names.length - 1], value);
        } catch (JSONException e) {
            Log.w(TAG, "Cannot stage " + path + " on " + event, e);
        }
    }

    public static void addAttributeToEvents(List<String> events, String path, Object value) {
        for (String event : events) {
            addAttributeToEvent(event, path, value);
        }
    }

    public static synchronized void flushAttributeFromEvent(String event, String path) {
        String[] names = splitPath(path);
        JSONObject parent = stagedEvents.get(event);
        for (int i = 0; parent != null && i < names.length - 1; i++) {
            parent = parent.optJSONObject(names[i]);
        }
        if (parent != null) {
            parent.remove(names[names.length - 1]);
        }
    }

    public static void flushAttributeFromEvents(List<String> events, String path) {
        for (String event : events) {
            flushAttributeFromEvent(event, path);
        }
    }

    /**
     * A copy of the attributes staged on the event (empty if none).
     */
    public static synchronized JSONObject getEvent(String event) {
        JSONObject staged = stagedEvents.get(event);
        try {
            return staged == null ? new JSONObject() : new JSONObject(staged.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs the event with its staged attributes. The staged attributes stay for the next send of
     * the same event unless flushAttributesAfterSending is set.
     */
    public static synchronized void sendEvent(String event, boolean flushAttributesAfterSending) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("event", event);
            payload.put("app", appName);
            payload.put("schema", eventSchemaName);
            payload.put("defaultProcedureServer", onDefaultProcedureServer);
            payload.put("endpoint", endpoint.name());
            payload.put("correlationId", correlationUUID);
            payload.put("time", System.currentTimeMillis());
            payload.put("attributes", getEvent(event));
        } catch (JSONException e) {
            Log.w(TAG, "Cannot build event " + event, e);
        }
        Log.i(TAG, "Event not sent (stand-in): " + payload);
        if (flushAttributesAfterSending) {
            stagedEvents.remove(event);
        }
    }

    public static synchronized void switchToServer(AnalyticsEndpoints newEndpoint) {
        endpoint = newEndpoint;
        Log.i(TAG, "Endpoint switched to " + newEndpoint);
    }

    public static synchronized String getCorrelationUUID() {
        return correlationUUID;
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes; null for null.
     */
    public static String getSha256Hash(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] splitPath(String path) {
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        return trimmed.split("/");
    }
}
