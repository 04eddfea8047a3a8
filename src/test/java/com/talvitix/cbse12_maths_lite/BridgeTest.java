/*
 * Tests the JsBridge object that the activity registers on its WebView as "Local", calling its
 * storage, sync and module_id methods directly as page scripts would. Before each test, start()
 * builds a fresh activity, takes the bridge from the WebView shadow and deletes RECEIVED. The sync
 * tests launch SyncServer.java as a separate JVM that appends every entry it receives to RECEIVED,
 * so a test can compare the lines in that file with what it sent. stopStandIn ends that process
 * after each test, so the next test can bind port 443 again.
 */
package com.talvitix.cbse12_maths_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The bridge "Local" as the activity registered it on the WebView, called as page scripts do. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * SyncServer appends one "code:data" line here per entry it receives; deleting it in start()
     * means readAllLines sees only the current test's posts.
     */
    private static final Path RECEIVED = Paths.get("target/sync-test-received.txt");
    /**
     * Matches the prefix of one history entry: six dash-separated digit groups of lengths 2, 2, 4,
     * 2, 2 and 2, then a colon. The tests follow it with the concept's n, s and m values joined by
     * spaces and use matches(), so the whole stored history must be that one entry.
     */
    private static final String HISTORY = "\\d\\d-\\d\\d-\\d{4}-\\d\\d-\\d\\d-\\d\\d:";

    private FullscreenActivity activity;
    private FullscreenActivity.JsBridge local;
    private Process standIn;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        // Returns the object the activity added under the name "Local"; the cast makes the test
        // fail at once if the registered object is not a JsBridge.
        local = (FullscreenActivity.JsBridge) shadowOf(webView).getJavascriptInterface("Local");
        Files.deleteIfExists(RECEIVED);
    }

    @After
    public void stopStandIn() throws Exception {
        // Only the sync tests start the process, so the field is null in the others; waitFor makes
        // sure the port is released before the next test starts a new server.
        if (standIn != null) {
            standIn.destroy();
            standIn.waitFor();
            standIn = null;
        }
    }

    /** Starts stubs/sync/SyncServer.java as the README says and waits until it listens. */
    private void startStandIn() throws Exception {
        // Runs SyncServer.java in source-file mode with the same JVM as the tests, passing the
        // port and RECEIVED. Standard error is merged into the output, so a startup exception
        // becomes the first line and serves as the failure message below.
        standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/sync/SyncServer.java", "443", RECEIVED.toString()).redirectErrorStream(true).start();
        // Blocks until the server prints its banner, which it does only after server.start(), so
        // no sync can reach a port that is not listening yet.
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        assertTrue(line, line.startsWith("sync stand-in on"));
    }

    /**
     * Builds the data URL a page passes to sync. NO_WRAP keeps the base64 on one line, so each
     * entry stays one line in RECEIVED and in the queue string.
     */
    private static String payload(String json) {
        return "data:application/json;base64,"
                + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Pending sync entries live in the "Queue" preferences under "cstat-queue"; the tests expect
     * "" after a successful send and null if nothing was ever written.
     */
    private String queue() {
        return activity.getSharedPreferences("Queue", Context.MODE_PRIVATE).getString("cstat-queue", null);
    }

    @Test
    public void storageKeepsValuesAndIgnoresEmptyOnes() {
        // An empty value does not overwrite "C7", and a removed or cleared key reads back as ""
        // rather than null.
        local.setItem("admin_code", "C7");
        local.setItem("other", "x");
        assertEquals("C7", local.getItem("admin_code"));
        local.setItem("admin_code", "");
        assertEquals("C7", local.getItem("admin_code"));
        local.removeItem("admin_code");
        assertEquals("", local.getItem("admin_code"));
        assertEquals("x", local.getItem("other"));
        local.clear();
        assertEquals("", local.getItem("other"));
    }

    @Test
    public void syncPostsToTheStandInAndKeepsEachConceptsOwnHistory() throws Exception {
        startStandIn();
        String data = payload("{\"201\":{\"n\":1,\"s\":1,\"m\":2},\"202\":{\"n\":2,\"s\":0,\"m\":0}}");
        // A class code with a plus sign and a non-ASCII letter reaches the server unchanged.
        local.sync(data, "Klasse 12+Ü");

        // The server URL-decodes the body as UTF-8, so the line matches only if the bridge encoded
        // the code in a way that keeps "+" from decoding to a space and "Ü" intact; exactly one
        // line proves one entry was sent.
        assertEquals(Collections.singletonList("Klasse 12+Ü:" + data), Files.readAllLines(RECEIVED));
        assertEquals("", queue());
        // Each key of the payload gets its own history, holding that concept's n, s and m values:
        // "201" gets "1 1 2" and "202" gets "2 0 0".
        assertTrue(local.get_concept_history("201"), local.get_concept_history("201").matches(HISTORY + "1 1 2"));
        assertTrue(local.get_concept_history("202"), local.get_concept_history("202").matches(HISTORY + "2 0 0"));
    }

    @Test
    public void syncKeepsTheQueueWhileTheStandInIsDownAndSendsItLater() throws Exception {
        // No server is running yet, so the send fails and the entry stays queued as code, colon,
        // data; with an empty code that is ":" + first. The history is written anyway.
        String first = payload("{\"101\":{\"n\":1,\"s\":0,\"m\":0}}");
        local.sync(first, "");
        assertEquals(":" + first, queue());
        assertTrue(local.get_concept_history("101").matches(HISTORY + "1 0 0"));

        startStandIn();
        String second = payload("{\"102\":{\"n\":1,\"s\":1,\"m\":2}}");
        // Once the server is up, the next sync also sends the entry queued earlier, ahead of the
        // new one, and then empties the queue.
        local.sync(second, "C7");
        List<String> received = Files.readAllLines(RECEIVED);
        assertEquals(Arrays.asList(":" + first, "C7:" + second), received);
        assertEquals("", queue());
    }

    @Test
    public void syncOfAPayloadThatIsNotJsonShowsTheErrorAndWritesNoHistory() {
        // The base64 decodes fine but the text is not JSON; the toast must name JSONException, and
        // no concept-history preference may be written.
        local.sync(payload("not json"), "C7");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("JSONException"));
        assertTrue(activity.getSharedPreferences("concept-history", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void moduleIdIsTheAppLabelWithUnderscores() {
        // The expected value is the app label with spaces turned into underscores.
        assertEquals("CBSE_12_Maths_Lite", local.module_id());
    }
}
