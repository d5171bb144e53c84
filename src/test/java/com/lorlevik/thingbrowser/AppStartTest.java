/*
 * Checks a launcher start step by step. The splash screen, opened from the launcher intent, must
 * start MainActivity and finish itself. MainActivity, built from that intent, must then show the
 * Experiences panel in its content view.
 */
package com.lorlevik.thingbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlevik.vuforiaview.R;

import android.app.Fragment;
import android.content.Intent;

import com.lorlevik.thingbrowser.fragments.ExperiencesPanelFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsMainActivityOnItsDefaultFirstTab() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, AppHost.launcherIntent()).setup().get();
        Intent next = AppHost.waitForNextStartedActivity(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building from the captured intent rather than calling AppHost.start lets the splash
        // screen's finishing state be checked first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Fragment shown = null;
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            // Only a visible fragment in the content view counts; if several matched, the last one
            // listed would be the one checked.
            if (fragment.isVisible() && fragment.getId() == R.id.content_view) {
                shown = fragment;
            }
        }
        // Without a stored choice the Experiences panel is the first tab.
        assertTrue(String.valueOf(shown), shown instanceof ExperiencesPanelFragment);
    }
}
