package com.lorlevik.thingx.cordova.plugin.utils;

/**
 *  This class contains list of error codes used by JS APIs to be passed as error to the listeners,
 */
public class ErrorConstants {

    // Fields that will be passed in error JSON object in case of errors
    public static final String EXCEPTION_CLASS = "exceptionClass"; // argument exception class name

    public static final String MESSAGE = "message"; // argument exception message

    public static final String ERROR_CODE = "errorCode"; // thingx error code

    public static final String HTTP_STATUS_CODE = "httpStatusCode"; // in case of exception being generated due to failure on server

    // Error codes
    public static final String UNKNOWN_ERROR = "twx-dt-UNKNOWN_ERROR";

    /**
     * These strings reach JS listeners as they are, so changing a value changes what listeners
     * receive and can match against.
     */
    public static final String PLUGIN_API_ARGUMENTS_ERROR = "twx-dt-PLUGIN_API_ARGUMENTS_ERROR";

    public static final String LOAD_CANCELED_NODE_RETAINED = "twx-dt-LOAD_CANCELED_NODE_RETAINED";

    public static final String OTHER_HTTP_ERROR = "twx-dt-OTHER_HTTP_ERROR";

    public static final String OTHER_DOWNLOAD_ERROR = "twx-dt-OTHER_DOWNLOAD_ERROR";

    public static final String SERVER_ERROR_JSON_INVALID = "twx-dt-SERVER_ERROR_JSON_INVALID";


}
