/*
 * Uses the inherited request-and-submit path with the procedure service URL from settings. The URL
 * is returned as is, without the autocorrectThingServerUrl step that the base class applies.
 */
package com.lorlevik.thingbrowser.loader;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.adapter.ExperiencesRecyclerAdapter;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;

public class ProceduresLoader extends ExperienceLoader {
    public ProceduresLoader(MainActivity mainActivity, ExperiencesRecyclerAdapter<?> recyclerViewAdapter) {
        super(mainActivity, recyclerViewAdapter);
    }

    @Override
    protected String getServerURL() {
        return TGXSettingsProvider.getProvider().getProcedureServiceUrl();
    }
}
