/*
 * The two library sections the container spinner switches between.
 */
package com.lorlevik.thingbrowser.fragments;

public enum LibraryTab {
    STUDIO_EXPERIENCES,
    PROCEDURES
}
