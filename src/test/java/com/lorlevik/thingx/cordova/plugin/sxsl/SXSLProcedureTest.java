/*
 * Exercises SXSLProcedure, which loads a procedure document from a URL and answers step queries
 * and navigation through CompletableFutures. load() writes the document to a temporary file and
 * keeps the procedure so that @After destroys it. await bounds each future at 20 seconds, so a
 * hang fails the test instead of blocking. Tests cover the bounds of step navigation, destroy
 * returning while the script thread may be ending, the offline copy's asset mapping and JSON
 * rewrite, and the load failure reaching requests when the file is missing.
 */
package com.lorlevik.thingx.cordova.plugin.sxsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The procedure model over a procedure document, run by the app's script bundle. */
@RunWith(RobolectricTestRunner.class)
public class SXSLProcedureTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SXSLProcedure procedure;

    @After
    public void destroy() {
        // A test that failed before any procedure was created leaves this null.
        if (procedure != null) {
            procedure.destroy();
        }
    }

    private SXSLProcedure load(String document) throws Exception {
        File file = folder.newFile("procedure.json");
        Files.write(file.toPath(), document.getBytes(StandardCharsets.UTF_8));
        procedure = new SXSLProcedure(RuntimeEnvironment.getApplication(), file.toURI().toURL());
        return procedure;
    }

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        // A hang ends as a TimeoutException, while a failure inside the procedure arrives wrapped
        // in an ExecutionException.
        return future.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void stepNavigationStaysWithinTheSteps() throws Exception {
        // Three steps give indices 0 to 2; -1 stands for the overview before the first step.
        SXSLProcedure p = load("{\"title\": \"T\", \"steps\": [{\"id\": \"one\"}, {\"id\": \"two\"}, {\"id\": \"three\"}]}");
        assertEquals(3, (int) await(p.getStepCount()));

        // From the overview, at -1, next moves to index 0, step one.
        assertEquals("one", await(p.gotoNextStep()).id);
        // Previous from the first step leaves the steps (to the overview).
        assertNull(await(p.gotoPreviousStep()));
        assertEquals(-1, (int) await(p.getCurrentStepIndex()));

        // gotoStep takes a zero-based index, so 2 is the third step.
        assertEquals("three", await(p.gotoStep(2)).id);
        // Next from the last step, or a step past the end, stays on the last step.
        assertNull(await(p.gotoNextStep()));
        assertEquals(2, (int) await(p.getCurrentStepIndex()));
        // Index 10 is past the end, so null is returned and the index stays at 2, the last step.
        assertNull(await(p.gotoStep(10)));
        assertEquals(2, (int) await(p.getCurrentStepIndex()));
        // From index 2, previous gives index 1, step two.
        assertEquals("two", await(p.gotoPreviousStep()).id);

        // A step before the first leaves the steps.
        assertNull(await(p.gotoStep(-3)));
        // The index becomes -1, not -3: any negative target ends on the overview.
        assertEquals(-1, (int) await(p.getCurrentStepIndex()));
    }

    @Test
    public void destroyingALoadedProcedureReturns() throws Exception {
        // Leaving a procedure destroys it on the UI thread, whenever its script thread happens to
        // be ending; each try here must return.
        File file = folder.newFile("short.json");
        Files.write(file.toPath(), "{\"title\": \"T\", \"steps\": [{\"id\": \"one\"}]}".getBytes(StandardCharsets.UTF_8));
        // A hundred rounds vary the moment destroy meets the script thread, so a blocking
        // interleaving is likely to show up.
        for (int i = 0; i < 100; i++) {
            SXSLProcedure p = new SXSLProcedure(RuntimeEnvironment.getApplication(), file.toURI().toURL());
            // Awaiting the step count makes sure destroy runs on a procedure that has loaded.
            await(p.getStepCount());
            Thread destroying = new Thread(p::destroy);
            // A daemon thread cannot keep the JVM alive if destroy blocks; after the 5-second
            // join, a thread still alive means destroy did not return.
            destroying.setDaemon(true);
            destroying.start();
            destroying.join(5000);
            assertFalse("destroy() did not return, try " + i, destroying.isAlive());
        }
    }

    @Test
    public void offlineCopyRefersToLocalFilesMappedFromTheirUrls() throws Exception {
        SXSLProcedure p = load("{\"title\": \"T\", \"thumbnail\": \"cover.png\", \"steps\": ["
                + "{\"media\": [{\"type\": \"image\", \"url\": \"img/a.png\", \"thumbnail\": \"img/a-small.png\"},"
                + "             {\"type\": \"video\", \"url\": \"http://media.example/v.mp4?size=2\"}]},"
                + "{\"media\": [{\"type\": \"image\", \"url\": \"img/a.png\"},"
                + "             {\"type\": \"image\", \"url\": \"data:image/png;base64,iVBORw0KGgo=\"}]}]}");

        SXSLProcedure.OfflineProcedureMetadata offline = await(p.getOfflineProcedureMetadata());

        // Remote URL as written -> local file name, one file per URL.
        Map<String, String> mapping = offline.assetMapping;
        // img/a.png appears twice but is one key, and the data: URL is no key, which leaves three
        // keys.
        assertEquals(new HashSet<>(Arrays.asList("cover.png", "img/a.png", "http://media.example/v.mp4?size=2")), mapping.keySet());
        // Three distinct values mean that no two URLs share a local file.
        assertEquals(3, new HashSet<>(mapping.values()).size());
        for (String local : mapping.values()) {
            // Local names contain no slash or question mark, so each is a flat file name.
            assertFalse(local, local.contains("/") || local.contains("?"));
        }
        JSONObject copy = new JSONObject(offline.updatedProcedureJSON);
        assertEquals(mapping.get("cover.png"), copy.getString("thumbnail"));
        JSONArray first = copy.getJSONArray("steps").getJSONObject(0).getJSONArray("media");
        assertEquals(mapping.get("img/a.png"), first.getJSONObject(0).getString("url"));
        // The first image's thumbnail field is dropped from the copy rather than mapped.
        assertFalse(first.getJSONObject(0).has("thumbnail"));
        assertEquals(mapping.get("http://media.example/v.mp4?size=2"), first.getJSONObject(1).getString("url"));
        JSONArray second = copy.getJSONArray("steps").getJSONObject(1).getJSONArray("media");
        // The second step's img/a.png maps to the same local file as the first step's.
        assertEquals(mapping.get("img/a.png"), second.getJSONObject(0).getString("url"));
        // What needs no download stays as it is.
        assertEquals("data:image/png;base64,iVBORw0KGgo=", second.getJSONObject(1).getString("url"));
    }

    @Test
    public void aStepOfAProcedureThatFailedToLoadEndsInTheFailure() throws Exception {
        // The file is never created, so the load fails.
        procedure = new SXSLProcedure(RuntimeEnvironment.getApplication(), new File(folder.getRoot(), "gone.json").toURI().toURL());
        // Each of three different requests must complete exceptionally with that failure.
        for (CompletableFuture<?> request : Arrays.asList(procedure.getStepCount(), procedure.gotoNextStep(), procedure.getStep(1))) {
            try {
                await(request);
                fail("A step of a procedure that did not load");
            } catch (ExecutionException expected) {
                // The load's failure, not a wait without end.
            }
        }
    }
}
