/*
 * Robolectric tests of the check for newer web assets that runs when MainActivity starts. When the
 * server advertises a newer version, the test expects the downloaded page in files/assets, the
 * bundled 1.0.0 copy kept under files/1.0.0, a cleared WebView cache and a reload of the new
 * index.html. When the versions match, or no server is started, nothing is downloaded and the
 * bundled page stays loaded. Each test drives the app through a Host and stops it in tearDown.
 */
package cn.norvotro.aida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.bridge.ApiClient;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets a fresh Host.
     */
    final Host host = new Host();

    @After
    public void tearDown() {
        // Runs after every test, including failing ones, so no test leaves a Host running for the
        // next.
        host.stop();
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    String url(File dir) {
        // The file: URI of dir/index.html, which is what the WebView is expected to have loaded
        // last.
        return new File(dir, "index.html").toURI().toString();
    }

    @Test
    public void newerServerVersionIsInstalledAndLoaded() throws Exception {
        host.withServer();
        // 1.1.0 differs from the bundled 1.0.0, so the version check must report an update.
        Files.write(new File(host.serverAssets, "version.txt").toPath(), "1.1.0\n".getBytes());
        Files.write(new File(host.serverAssets, "index.html").toPath(), "<p>new page</p>".getBytes());
        // hold the app's background work until the first page load is over, to see the reload
        ApiClient.instance = new ApiClient(host.app);
        CountDownLatch gate = new CountDownLatch(1);
        // Occupies the executor with a task that blocks on the gate until countDown below.
        ApiClient.instance.executor.submit(() -> { gate.await(); return null; });
        host.controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = host.controller.get();
        // Overwrites the URL of the first load, so an assets URL found after settle can only come
        // from the reload.
        activity.webView.loadUrl("about:blank");
        gate.countDown();
        host.settle();

        File files = activity.getFilesDir();
        File assets = new File(files, "assets");
        assertEquals("1.1.0", MainActivity.readVersion(assets));
        assertEquals("<p>new page</p>", read(new File(assets, "index.html")));
        // The previous assets are kept under a folder named after their version, while the new
        // version gets no folder of its own.
        assertEquals("1.0.0", MainActivity.readVersion(new File(files, "1.0.0")));
        assertTrue(read(new File(files, "1.0.0/index.html")).contains("version 1.0.0"));
        assertFalse(new File(files, "1.1.0").exists());
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        assertEquals(url(assets), shadowOf(activity.webView).getLastLoadedUrl());
    }

    /** Launches the app and checks it runs on its own page, nothing downloaded. */
    void launchKeepsOwnAssets() throws Exception {
        MainActivity activity = host.launch(new Intent(Intent.ACTION_MAIN));
        File files = activity.getFilesDir();
        File assets = new File(files, "assets");
        // Neither a downloaded archive nor a backup folder may appear when no update happens.
        assertFalse(new File(files, "html.zip").exists());
        assertFalse(new File(files, "1.0.0").exists());
        assertEquals("1.0.0", MainActivity.readVersion(assets));
        assertTrue(read(new File(assets, "index.html")).contains("version 1.0.0"));
        assertEquals(url(assets), shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void sameVersionDownloadsNothing() throws Exception {
        host.withServer();
        // Same checks as the unreachable case, but with the stub server running, so a matching
        // version must not start a download.
        launchKeepsOwnAssets();
    }

    @Test
    public void unreachableServerStillStartsWithOwnAssets() throws Exception {
        // withServer is never called here, so the version check fails and the launch must still
        // show the bundled page.
        launchKeepsOwnAssets();
    }
}
