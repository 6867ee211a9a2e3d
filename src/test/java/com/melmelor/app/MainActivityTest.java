/*
 * Robolectric tests for how MainActivity runs its hub process and what its WebView shows. Each
 * test points the app's nativeLibraryDir at a directory and builds the Activity through an
 * ActivityController. The tests then read MainActivity's static proc field by reflection and
 * inspect the WebView through its shadow. Tests cover startup, reuse across recreation, shutdown
 * on finish, restart on resume and a missing hub.
 */
package com.melmelor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Resolved against the test JVM's working directory, so it depends on where the tests run
     * from.
     */
    private static final String STUBS = new File("stubs").getAbsolutePath();

    private ActivityController<MainActivity> controller;

    /** Does the installer's part, putting the hub in nativeLibraryDir, and starts the Activity. */
    private MainActivity launch(String nativeLibraryDir) {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = nativeLibraryDir;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static Process hub() throws Exception {
        // proc is static, so get(null) reads it with no instance; the value is null when no
        // process was recorded.
        Field f = MainActivity.class.getDeclaredField("proc");
        f.setAccessible(true);
        return (Process) f.get(null);
    }

    private static ShadowWebView web(MainActivity a) {
        // Casts the content view to WebView, so this only works while the Activity's content view
        // is a WebView.
        return shadowOf((WebView) shadowOf(a).getContentView());
    }

    /** The hub is static and its port fixed: stop it after each test. */
    @After
    public void stopHub() throws Exception {
        Process p = hub();
        if (p != null) {
            p.destroy();
            // Waiting for exit frees port 8765 before the next test starts its own hub.
            p.waitFor();
        }
    }

    @Test
    public void launchStartsTheHubAndShowsThePlaceholder() throws Exception {
        MainActivity a = launch(STUBS);
        assertEquals(0xFF111214, web(a).getBackgroundColor());
        assertEquals(0xFF111214, a.getWindow().getStatusBarColor());
        assertNull(a.getActionBar());
        assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("'http://127.0.0.1:8765/'"));

        int code = 0;
        // Polls up to 100 times, sleeping 100 ms after each try, so about 10 seconds in all; an
        // IOException means nothing is listening yet and code stays 0.
        for (int i = 0; i < 100 && code != 200; i++, Thread.sleep(100)) {
            try {
                code = ((HttpURLConnection) new URL("http://127.0.0.1:8765/icon-192.png")
                    .openConnection()).getResponseCode();
            } catch (java.io.IOException notYet) {
            }
        }
        assertEquals(200, code);
        String log = new String(Files.readAllBytes(new File(a.getFilesDir(), "hub.log").toPath()));
        assertTrue(log, log.contains("data " + a.getFilesDir() + ", listen 127.0.0.1:8765"));
    }

    @Test
    public void rotationAndASecondInstanceKeepTheOneHub() throws Exception {
        launch(STUBS);
        Process p = hub();
        // Recreation and then a separate second Activity must both find the existing process
        // instead of starting another.
        controller.recreate();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(p, hub());
        assertTrue(p.isAlive());
    }

    @Test
    public void finishingStopsTheHub() throws Exception {
        // finish() comes before the teardown, so destroy runs on a finishing Activity, unlike the
        // recreate case above.
        launch(STUBS).finish();
        Process p = hub();
        controller.pause().stop().destroy();
        assertTrue(p.waitFor(5, TimeUnit.SECONDS));
    }

    @Test
    public void resumeRestartsAnExitedHubAndReloads() throws Exception {
        MainActivity a = launch(STUBS);
        Process p = hub();
        // Kills the hub to simulate an exit; before is compared by identity to prove resume issued
        // a new load.
        p.destroy();
        p.waitFor();
        Object before = web(a).getLastLoadDataWithBaseURL();
        controller.pause().resume();
        assertTrue(hub() != p && hub().isAlive());
        assertNotSame(before, web(a).getLastLoadDataWithBaseURL());
    }

    @Test
    public void noHubStillOpensThePlaceholder() {
        // Points at a path that holds no hub, so starting it fails and only the placeholder's
        // error text can appear.
        MainActivity a = launch(new File("target/none").getAbsolutePath());
        assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("The hub did not start."));
    }
}
