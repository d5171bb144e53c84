/*
 * Keeps the signed-in user's info as a parsed JSON object and answers questions about it: the user
 * id under "sub" and the organizations listed under "orgs". The first getInstance call creates the
 * singleton and starts a background thread that fetches the info from the user server. When the
 * response parses it is saved; otherwise the last saved response is parsed instead. Methods
 * touching userJsonData are synchronized on the instance, so getters wait while the load holds the
 * lock, and they return null until a parse succeeds.
 */
package com.lorlevik.thingbrowser.service;

import android.content.Context;
import android.util.Log;

import com.lorlevik.thingbrowser.Application;
import com.lorlevik.thingbrowser.fragments.experience.Organization;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoService {
    private static final TGXLogger log = new TGXLogger(UserInfoService.class);

    private static UserInfoService userInfoService = null;

    /**
     * Parsed user info; null until populateUserInfo succeeds, and left as it was when a later
     * parse fails.
     */
    private JSONObject userJsonData;

    public static UserInfoService getInstance() {
        if (userInfoService == null) {
            userInfoService = new UserInfoService();

            log.log(Log.INFO, "Creating new UserInfo instance");

            new Thread(() -> userInfoService.initializeUserInfo()).start();
        }

        return userInfoService;
    }

    private synchronized void initializeUserInfo() {
        // An empty stored value ends the load here with no fetch, so userJsonData stays null.
        if (Objects.equals(TGXSettingsProvider.getProvider().getUserInfo(), "")) {
            return;
        }

        Context context = Application.getContext();

        if (TGXUtils.isNetworkAvailable(context)) {
            String userInfoUrl = TGXSettingsProvider.getProvider().getUserServerUrl(null);
            try {
                // Try to update user info from the server
                // A fetch returns here only if populateUserInfo succeeded; otherwise it falls
                // through to the stored copy.
                if (refreshUserInfo(userInfoUrl, context)) {
                    return;
                }
            } catch (IOException e) {
                log.log(Log.ERROR, e, "Unable to update multi org user Info from %s", userInfoUrl);
            }
        }

        // Used when offline, after an IOException, or when the server response did not parse: the
        // last saved response is parsed instead.
        populateUserInfo(TGXSettingsProvider.getProvider().getUserInfo());
    }

    public synchronized boolean hasMultiProcedureOrgIds() {
        List<Organization> orgList = getLoggedInUserOrgIdList();
        // Both null (no data or unparseable orgs) and a single organization give false; only two
        // or more give true.
        return orgList != null && orgList.size() > 1;
    }

    public synchronized List<Organization> getLoggedInUserOrgIdList() {
        if (userJsonData == null) {
            return null;
        }

        List<Organization> orgIdList = new ArrayList<>();
        // optString turns the orgs array back into text, which is re-parsed; a missing key gives
        // an empty string, which fails to parse and ends in the null return below.
        String stringJsonArray = userJsonData.optString("orgs");
        try {
            JSONArray jsonArray = new JSONArray(stringJsonArray);
            for (int i = 0; i < jsonArray.length(); i++) {
                String orgId = jsonArray.getJSONObject(i).optString("id");
                String orgName = jsonArray.getJSONObject(i).optString("name");
                Organization organization = new Organization(orgId, orgName);
                orgIdList.add(organization);
            }
            // Sort alphabetically
            Collections.sort(orgIdList, (o1, o2) -> o1.name.compareTo(o2.name));
            return orgIdList;
        } catch (JSONException e) {
            log.log(Log.ERROR, e, "Error while fetching orgId list");
        }
        return null;
    }


    /**
     * Fetches on the calling thread and parses into userJsonData. Only a response that parses is
     * saved to settings, so the stored fallback copy is never replaced by unreadable text. A
     * malformed URL or failed read throws IOException before any state changes.
     */
    public synchronized boolean refreshUserInfo(String inUrlString, Context context) throws IOException {
        if (log.isLoggable(Log.DEBUG)) {
            Thread thread = Thread.currentThread();
            log.log(Log.DEBUG, "refreshUserInfo() starting on thread %d (%s) for %s ...",
                    thread.getId(), thread.getName(), inUrlString);
        }

        URL url = new URL(inUrlString);
        log.d("refreshUserInfo() full request URL: " + url);
        String userInfoResponse = TGXUtils.readAsUtf8String(context, url);

        boolean success = populateUserInfo(userInfoResponse);
        if (success) {
            TGXSettingsProvider.getProvider().setUserInfo(userInfoResponse);
        }
        return success;
    }

    /**
     * Returns true only when the string parses as a JSON object; null, empty or invalid input is
     * logged and leaves the previous userJsonData in place.
     */
    public synchronized boolean populateUserInfo(String userInfoString) {
        try {
            if (userInfoString != null && !userInfoString.isEmpty()) {
                userJsonData = new JSONObject(userInfoString);
                return true;
            } else {
                log.log(Log.WARN, "userInfoString is null or empty");
            }
        } catch (JSONException e) {
            log.log(Log.ERROR, e, "JSON Error while populating user info");
        }
        return false;

    }

    public synchronized String getLoggedInUserId() {
        // optString gives an empty string, not null, when data exists but lacks "sub".
        return userJsonData == null ? null : userJsonData.optString("sub");
    }

    public String getLoggedInUserId(String protocol, String host, Context context) throws IOException {
        String userInfoBase = String.format("%s://%s", protocol, host);
        String inUrlString = TGXSettingsProvider.getProvider().getUserServerUrl(userInfoBase);
        if (log.isLoggable(Log.DEBUG)) {
            Thread thread = Thread.currentThread();
            log.log(Log.DEBUG, "getOrgId() starting on thread %d (%s) for %s ...",
                    thread.getId(), thread.getName(), inUrlString);
        }
        URL url = new URL(inUrlString);
        log.d("getOrgId() full request URL: " + url);

        String userInfoResponse = TGXUtils.readAsUtf8String(context, url);
        try {
            if (!userInfoResponse.isEmpty()) {
                JSONObject jsonObject = new JSONObject(userInfoResponse);
                return jsonObject.optString("sub");
            }
        } catch (JSONException e) {
            log.log(Log.ERROR, e, "JSON Error while populating user info");
        }
        return null;
    }

}
