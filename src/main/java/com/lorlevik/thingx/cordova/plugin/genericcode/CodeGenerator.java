/*
 * Runs a JavaScript engine script from the app's assets in a fresh V8 runtime and returns the text
 * result of its execute function. Any exception is logged and turned into null, so callers get
 * null on failure as well as when the script returns nothing.
 */
package com.lorlevik.thingx.cordova.plugin.genericcode;

import android.content.Context;
import android.util.Log;

import com.eclipsesource.v8.V8;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.util.Objects;

public class CodeGenerator {

    private final static TGXLogger log = new TGXLogger(CodeGenerator.class);

    public String execute(final String paramMap, final Context context) {
        String result = null;

        // The runtime is closed by try-with-resources after each call, so no script state carries
        // over from one call to the next.
        try (final V8 runtime = V8.createV8Runtime()) {
            result = executeFunctionInJSWithParam(paramMap, runtime, context);
        } catch (Exception e1) {
            log.log(Log.ERROR, e1, "Exception while parsing generic code");
            result = null;
        }
        return result;
    }

    /*
     * Runs the "execute" function of the generic code engine script with the
     * given parameter and returns its result as a string.
     */
    private String executeFunctionInJSWithParam(final String paramMap, final V8 runtime, final Context context) {
        String result = null;

        final String script = TGXUtils.readAssetFile("generic_code_engine.js", context);
        // If the asset can't be read, nothing runs and the result stays null.
        if (script != null) {
            runtime.executeScript(script);
            final Object rsult = runtime.executeJSFunction("execute", paramMap);
            // A result that is null or prints as "undefined" counts as no result, leaving null.
            if (rsult != null && !Objects.equals(rsult.toString(), "undefined")) {
                result = rsult.toString();
            }
        }
        return result;
    }
}
