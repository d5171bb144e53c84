/*
 * Names the two main tabs: scanning and experiences.
 */
package com.lorlevik.thingbrowser.fragments;

public enum MainTab {
    ScanTab,
    ExperiencesTab
}
