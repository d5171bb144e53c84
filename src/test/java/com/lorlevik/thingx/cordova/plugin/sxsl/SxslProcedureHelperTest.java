/*
 * These tests check that extractProcedureConfigMetaData resolves the config's relative paths
 * against the directory of the config URL and takes the organisation from that URL's path. They
 * also check that it returns null for configs it cannot use. Every test goes through parse, which
 * builds the helper with a null argument and always passes the same CONFIG_URL.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading an experience config (the JSON a procedure's experience URL serves), as a download does. */
@RunWith(RobolectricTestRunner.class)
public class SxslProcedureHelperTest {

    private static final String CONFIG_URL = "https://procedures.example/ExperienceService/org-1/procedures/pump/experience.json";

    private static SxslJsonMetadata parse(String json) {
        return new SxslProcedureHelper(null).extractProcedureConfigMetaData(CONFIG_URL, json);
    }

    @Test
    public void configGivesTheProcedureItsOrganisationAndMetadata() {
        SxslJsonMetadata metadata = parse("{\"experienceType\": \"singleProcedure\", \"procedure\": \"doc/procedure.json\","
                + " \"metadata\": {\"title\": \"Pump\", \"thumbnail\": \"cover.png\"}, \"procedures\": [{\"name\": \"pump-7\"}]}");

        assertEquals("Pump", metadata.getName());
        // The relative "doc/procedure.json" replaces "experience.json", the last segment of
        // CONFIG_URL.
        assertEquals("https://procedures.example/ExperienceService/org-1/procedures/pump/doc/procedure.json", metadata.getSxslURL().toString());
        assertEquals("https://procedures.example/ExperienceService/org-1/procedures/pump/cover.png", metadata.getThumbnailUrl());
        // The unique id is the name of the procedures entry.
        assertEquals("pump-7", metadata.getUniqueId());
        // The JSON holds no organisation, so "org-1" comes from the URL segment after
        // ExperienceService.
        assertEquals("org-1", metadata.getOrganizationId());
        assertEquals(CONFIG_URL, metadata.getUrl());
    }

    @Test
    public void optionalPartsMayBeMissing() {
        SxslJsonMetadata metadata = parse("{\"experienceType\": \"singleProcedure\", \"procedure\": \"procedure.json\","
                + " \"metadata\": {\"title\": \"Pump\"}, \"procedures\": [\"pump-7\"]}");

        assertNull(metadata.getThumbnailUrl());
        // A bare string in procedures, instead of an object with a name, gives no unique id.
        assertNull(metadata.getUniqueId());
    }

    @Test
    public void configWithoutAProcedureIsRefused() {
        // The four refused inputs are: no procedure, metadata without a title, an experienceType
        // other than singleProcedure, and text that is not JSON; each gives null and no exception.
        assertNull(parse("{\"experienceType\": \"singleProcedure\", \"metadata\": {\"title\": \"Pump\"}}"));
        assertNull(parse("{\"experienceType\": \"singleProcedure\", \"procedure\": \"procedure.json\", \"metadata\": {}}"));
        assertNull(parse("{\"experienceType\": \"project\", \"procedure\": \"procedure.json\", \"metadata\": {\"title\": \"Pump\"}}"));
        assertNull(parse("not JSON"));
    }
}
