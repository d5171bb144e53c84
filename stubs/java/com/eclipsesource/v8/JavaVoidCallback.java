// Stand-in for com.eclipsesource.v8.JavaVoidCallback of J2V8 (served only with Android native
// libraries that do not load here); part of the plain J2V8 replacement in this package that runs
// scripts on the pure-Java engine Mozilla Rhino. Only the members the app calls.
package com.eclipsesource.v8;

/**
 * A Java method callable from script that returns undefined. The receiver and parameters are
 * released after the call.
 */
public interface JavaVoidCallback {

    void invoke(V8Object receiver, V8Array parameters);
}
