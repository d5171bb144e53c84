/*
 * Names analytics event types and the slash-separated paths to fields inside an event's JSON, plus
 * two lists that group related event names.
 */
package com.lorlevik.thingbrowser.utils;

import java.util.Arrays;
import java.util.List;

public class AnalyticsConstants {
    /**
     * Each path names a nested field in JSON Pointer style, e.g. SUBJECT_ORG_POINTER reaches the
     * "org" member inside "subject".
     */
    public static final String   EVENT_SESSION_POINTER        = "/event/session";
    public static final String   EVENT_RESULT_POINTER         = "/event/result";
    public static final String   TARGET_TYPE_POINTER          = "/custom/target/targetType";
    public static final String   SUBJECT_ORG_POINTER          = "/subject/org";
    public static final String   SUBJECT_ID_POINTER           = "/subject/id";
    public static final String   SUBJECT_TYPE_POINTER         = "/subject/type";
    public static final String   SERVICE_ID_POINTER           = "/service/id";
    public static final String   SERVICE_HOST_POINTER         = "/service/host";
    public static final String   USER_ID_POINTER              = "/user/id";
    public static final String   NAVIGATE_TYPE_POINTER        = "/custom/navigateType";
    public static final String   NAVIGATE_ORIGIN_POINTER      = "/custom/navigateOrigin";
    public static final String   TARGET_STEP_ID_POINTER       = "/custom/targetStepId";
    public static final String   EXPERIENCE_PUBLIC_POINTER    = "/custom/experience/public";

    /**
     * Event name strings, gathered into the lists below.
     */
    public static final String   START_VIEWING_PROCEDURE_EVENT    = "startViewingProcedure";
    public static final String   NAVIGATE_IN_PROCEDURE_EVENT      = "navigateInProcedure";
    public static final String   STOP_VIEWING_PROCEDURE_EVENT     = "stopViewingProcedure";
    public static final String   START_VIEWING_EXPERIENCE_EVENT   = "startViewingExperience";
    public static final String   DOWNLOAD_PROCEDURE_EVENT         = "downloadProcedure";
    public static final String   UPDATE_OFFLINE_PROCEDURE_EVENT   = "updateOfflineProcedure";
    public static final String   TARGET_LOADED_EVENT              = "targetLoaded";

    /**
     * Arrays.asList makes fixed-size lists: add or remove throws UnsupportedOperationException,
     * though set still replaces an element in place.
     */
    public static final List<String> PROCEDURE_VIEWING_EVENTS = Arrays.asList(
            START_VIEWING_PROCEDURE_EVENT, NAVIGATE_IN_PROCEDURE_EVENT, STOP_VIEWING_PROCEDURE_EVENT);
    /**
     * START_VIEWING_PROCEDURE_EVENT belongs to both lists.
     */
    public static final List<String> START_VIEWING_EVENTS = Arrays.asList(
            START_VIEWING_PROCEDURE_EVENT, START_VIEWING_EXPERIENCE_EVENT);
}
