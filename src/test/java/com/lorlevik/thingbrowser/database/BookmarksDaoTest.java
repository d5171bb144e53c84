/*
 * Checks how the bookmarks DAO matches URLs. An update by page URL reaches every bookmark of that
 * page, whatever its fragment, while a delete matches only the exact URL, fragment included.
 * Stored URLs read back with the escaped colon decoded (a:b), yet lookups given %3A still match
 * them.
 */
package com.lorlevik.thingbrowser.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItemBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshProcessTestRunner.class)
public class BookmarksDaoTest {
    /**
     * The query has a percent-escaped colon, and the stored URLs show it decoded.
     */
    private static final String PAGE = "http://example.test/pump/index.html?thing=a%3Ab";
    private final BookmarksDao dao = new BookmarksDao();

    private void add(String url, String thumbnailUrl) {
        dao.insert(new ExperienceItemBuilder().setUrl(url).setTitle(url).setThumbnailUrl(thumbnailUrl).build());
    }

    /**
     * Keyed by URL, so two bookmarks with the same URL would collapse into one entry; the URLs in
     * the test are all distinct.
     */
    private Map<String, String> thumbnailsByUrl() {
        Map<String, String> thumbnails = new HashMap<>();
        for (ExperienceItem item : dao.getAll()) {
            thumbnails.put(item.getUrl(), item.getThumbnailUrl());
        }
        return thumbnails;
    }

    @Test
    public void aPageUpdatesItsBookmarksWhateverTheirFragmentButDeletesOnlyTheExactUrl() {
        add(PAGE + "#one", "http://example.test/t1.png");
        add(PAGE + "#two", "http://example.test/t1.png");
        add("http://example.test/other.html", "http://example.test/t2.png");

        // Returns the thumbnail URLs it replaced. Both page bookmarks had t1.png, so the set holds
        // that value once, and other.html keeps t2.png.
        assertEquals(Collections.singleton("http://example.test/t1.png"),
                dao.updateBookmarksByUrl(PAGE + "#three", "new", "http://example.test/t3.png"));
        Map<String, String> thumbnails = thumbnailsByUrl();
        assertEquals("http://example.test/t3.png", thumbnails.get("http://example.test/pump/index.html?thing=a:b#one"));
        assertEquals("http://example.test/t3.png", thumbnails.get("http://example.test/pump/index.html?thing=a:b#two"));
        assertEquals("http://example.test/t2.png", thumbnails.get("http://example.test/other.html"));

        // Both #one and #two hold t3.png after the update, yet only the final delete of #two
        // returns it, after #one is gone.
        assertEquals(Collections.emptySet(), dao.deleteBookmarksByUrl(PAGE + "#one"));
        assertFalse(dao.hasBookmarkUrl(PAGE + "#one"));
        // The decoded spelling matches as well, so lookups normalize the same way inserts do.
        assertTrue(dao.hasBookmarkUrl("http://example.test/pump/index.html?thing=a:b#two"));
        // The bare page URL without a fragment deletes nothing.
        assertEquals(Collections.emptySet(), dao.deleteBookmarksByUrl(PAGE));
        assertEquals(Collections.singleton("http://example.test/t3.png"), dao.deleteBookmarksByUrl(PAGE + "#two"));
        assertEquals(Collections.singleton("http://example.test/other.html"), thumbnailsByUrl().keySet());
    }
}
