// Stand-in for com.eclipsesource.v8.utils.V8Runnable of J2V8 (served only with Android native
// libraries that do not load here); part of the plain J2V8 replacement in com.eclipsesource.v8
// that runs scripts on the pure-Java engine Mozilla Rhino. Only the members the app calls.
package com.eclipsesource.v8.utils;

import com.eclipsesource.v8.V8;

/**
 * Work to run with a runtime.
 */
public interface V8Runnable {

    void run(V8 runtime);
}
