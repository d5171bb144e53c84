/*
 * Names the threads that TGXThreadChecker registers and checks against.
 */
package com.lorlevik.thingx.cordova.plugin.threads;

public enum TGXThreadLabel {
    MAIN_UI_THREAD,
    CORDOVA_THREAD,
    GL_THREAD
}
