/*
 * Stand-in for org.apache.cordova.allowedlist.AllowedlistPlugin, the allow-list plugin that
 * TGXIntentAndNavigationFilterPlugin extends. Cordova 10.1.1 ships the same plugin as
 * org.apache.cordova.AllowListPlugin, typed to its own AllowList; the filter plugin needs it typed
 * to the project's AllowedList (which it clones), so this stand-in does the same work on that
 * type. Only the members the filter plugin uses are here.
 */
package org.apache.cordova.allowedlist;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.filter.AllowedList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.xmlpull.v1.XmlPullParser;

/**
 * Answers the navigation, intent and request checks from three allow-lists filled from config.xml:
 * {@code <content src>} and {@code <allow-navigation href>} for navigations,
 * {@code <allow-intent href>} for external URLs, and {@code <access origin>} for requests. A listed
 * URL is allowed (TRUE); any other gets null, which leaves the decision to the other plugins and
 * Cordova's default policy.
 */
public class AllowedlistPlugin extends CordovaPlugin {

    private static final TGXLogger log = new TGXLogger(AllowedlistPlugin.class);

    private AllowedList allowedNavigations;
    private AllowedList allowedIntents;
    private AllowedList allowedRequests;

    /**
     * Used when the plugin manager creates the plugin; the lists are read from config.xml when the
     * plugin is initialized.
     */
    public AllowedlistPlugin() {
    }

    /**
     * Reads the lists from the given config.xml parser. Requests for file and data URLs are allowed
     * besides the listed ones.
     */
    public AllowedlistPlugin(XmlPullParser xmlParser) {
        allowedNavigations = new AllowedList();
        allowedIntents = new AllowedList();
        allowedRequests = new AllowedList();
        allowedRequests.addAllowedListEntry("file:///*", false);
        allowedRequests.addAllowedListEntry("data:*", false);
        new CustomConfigXmlParser().parse(xmlParser);
    }

    @Override
    public void pluginInitialize() {
        if (allowedNavigations == null) {
            allowedNavigations = new AllowedList();
            allowedIntents = new AllowedList();
            allowedRequests = new AllowedList();
            new CustomConfigXmlParser().parse(webView.getContext());
        }
    }

    private class CustomConfigXmlParser extends ConfigXmlParser {

        @Override
        public void handleStartTag(XmlPullParser xml) {
            switch (xml.getName()) {
                case "content":
                    allowedNavigations.addAllowedListEntry(xml.getAttributeValue(null, "src"), false);
                    break;
                case "allow-navigation": {
                    String origin = xml.getAttributeValue(null, "href");
                    // "*" stands for every web and data URL, not for everything.
                    if ("*".equals(origin)) {
                        allowedNavigations.addAllowedListEntry("http://*/*", false);
                        allowedNavigations.addAllowedListEntry("https://*/*", false);
                        allowedNavigations.addAllowedListEntry("data:*", false);
                    } else {
                        allowedNavigations.addAllowedListEntry(origin, false);
                    }
                    break;
                }
                case "allow-intent":
                    allowedIntents.addAllowedListEntry(xml.getAttributeValue(null, "href"), false);
                    break;
                case "access": {
                    String origin = xml.getAttributeValue(null, "origin");
                    if ("*".equals(origin)) {
                        log.d("Unlimited access to network resources");
                        allowedRequests.addAllowedListEntry("http://*/*", false);
                        allowedRequests.addAllowedListEntry("https://*/*", false);
                    } else if (origin != null) {
                        String subdomains = xml.getAttributeValue(null, "subdomains");
                        allowedRequests.addAllowedListEntry(origin, "true".equalsIgnoreCase(subdomains));
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void handleEndTag(XmlPullParser xml) {
        }
    }

    @Override
    public Boolean shouldAllowNavigation(String url) {
        return allowedNavigations.isUrlinAllowedList(url) ? Boolean.TRUE : null;
    }

    /**
     * Anything allowed as a navigation may also be requested.
     */
    @Override
    public Boolean shouldAllowRequest(String url) {
        if (Boolean.TRUE.equals(shouldAllowNavigation(url)) || allowedRequests.isUrlinAllowedList(url)) {
            return Boolean.TRUE;
        }
        return null;
    }

    @Override
    public Boolean shouldOpenExternalUrl(String url) {
        return allowedIntents.isUrlinAllowedList(url) ? Boolean.TRUE : null;
    }

    public AllowedList getAllowedNavigations() {
        return allowedNavigations;
    }

    public void setAllowedNavigations(AllowedList allowedNavigations) {
        this.allowedNavigations = allowedNavigations;
    }

    public AllowedList getAllowedIntents() {
        return allowedIntents;
    }

    public void setAllowedIntents(AllowedList allowedIntents) {
        this.allowedIntents = allowedIntents;
    }
}
