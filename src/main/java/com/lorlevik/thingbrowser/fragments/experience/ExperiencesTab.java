package com.lorlevik.thingbrowser.fragments.experience;

/**
 * Enum for the different tabs displayed above the experience list view.
 */
public enum ExperiencesTab {
    /**
     * Code that relies on ordinal() depends on this declaration order.
     */
    GalleryTab,
    BookmarkTab,
    DownloadTab,
    LibraryTab,
    RedirectToVantageTab
}
