package com.melmelor.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * One fullscreen WebView showing the hub's page. The hub is a bundled native
 * binary (libmarvelhub.so) started from nativeLibraryDir and served on loopback.
 */
public class MainActivity extends Activity {

    // Static so the running hub is shared across activity instances; it is
    // stopped in onDestroy when the activity is finishing.
    private static Process proc;

    private WebView web;

    @SuppressWarnings("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Dark system bars and background; avoid a white flash behind the page.
        Window window = getWindow();
        window.setStatusBarColor(0xFF111214);
        window.setNavigationBarColor(0xFF111214);

        web = new WebView(this);
        web.setBackgroundColor(0xFF111214);

        final WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Without a WebViewClient, the placeholder's location.replace would hand the hub URL to an
        // external browser instead of staying in this view.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);

        boot();
    }

    /** Start the server if it is not already up, then show its page. */
    private void boot() {
        if (!bridgeAlive()) {
            startBridge();
        }
        // Load a placeholder instead of the hub URL directly: it probes the hub's
        // icon every 250 ms and navigates to the hub once the probe succeeds. After
        // 60 failed probes it shows an error message instead.
        web.loadDataWithBaseURL(null,
            "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>"
            + "<body style=\"margin:0;height:100vh;display:flex;align-items:center;justify-content:center;"
            + "background:#0e1220;color:#8e96ad;font:15px sans-serif;text-align:center;padding:0 24px\">"
            + "<div id=\"m\">Starting Marvel Controller...</div>"
            + "<script>var U='http://127.0.0.1:8765/',n=0;"
            + "function go(){var i=new Image();"
            + "i.onload=function(){location.replace(U)};"
            + "i.onerror=function(){if(++n>60){document.getElementById('m').textContent="
            + "'The hub did not start. Close the app completely and open it again.'}"
            + "else{setTimeout(go,250)}};"
            + "i.src=U+'icon-192.png?'+Date.now()}go();</script>"
            + "</body></html>",
            "text/html", "utf-8", null);
    }

    /** True while the bridge process is still running. */
    private static boolean bridgeAlive() {
        return proc != null && proc.isAlive();
    }

    private void startBridge() {
        try {
            final String bin = getApplicationInfo().nativeLibraryDir + "/libmarvelhub.so";
            final File data = getFilesDir();
            // The listen address must match the URL the placeholder page probes and loads; change
            // both together.
            final String[] cmd = {bin, "-data", data.getAbsolutePath(),
                "-listen", "127.0.0.1:8765", "-app"};

            final ProcessBuilder pb = new ProcessBuilder(cmd);
            // The hub's stderr goes into the same log as its stdout.
            pb.redirectErrorStream(true);
            // Each start overwrites hub.log, so it only holds output from the latest run.
            pb.redirectOutput(new File(data, "hub.log"));

            proc = pb.start();
        } catch (Exception ignored) {
            // The placeholder page reports a hub that does not come up.
        }
    }

    /**
     * Stop the server when the user ends the app.
     *
     * Gated on isFinishing() because onDestroy also runs for configuration changes
     * (rotation), which must not stop the server.
     */
    @Override
    protected void onDestroy() {
        if (isFinishing() && proc != null) {
            proc.destroy();
            // Clearing proc makes bridgeAlive false, so a later boot starts a fresh hub.
            proc = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restart the server and reload the page if it has exited.
        if (!bridgeAlive()) {
            // On a first launch onResume follows onCreate, but the hub started there is already
            // alive, so the page is not loaded twice. It is loaded twice only when the start
            // failed and proc stayed null.
            boot();
        }
    }
}
