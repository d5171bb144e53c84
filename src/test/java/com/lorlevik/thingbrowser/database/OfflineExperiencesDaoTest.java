/*
 * Checks that the project-number counter outlives both the DAO object and the process: two new
 * DAOs give 1 and 2, and after a simulated restart the next number is 3, not 1 again.
 */
package com.lorlevik.thingbrowser.database;

import static org.junit.Assert.assertEquals;

import com.lorlevik.thingbrowser.FreshProcessTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(FreshProcessTestRunner.class)
public class OfflineExperiencesDaoTest {

    @Test
    public void projectNumbersCountUpFromOneAcrossAppStarts() throws Exception {
        assertEquals(1, new OfflineExperiencesDao().incrementAndGetNextProjectNumber());
        assertEquals(2, new OfflineExperiencesDao().incrementAndGetNextProjectNumber());
        FreshProcessTestRunner.restartAppProcess();
        assertEquals(3, new OfflineExperiencesDao().incrementAndGetNextProjectNumber());
    }
}
