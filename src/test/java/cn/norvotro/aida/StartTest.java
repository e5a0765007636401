package cn.norvotro.aida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void firstLaunchUnpacksThePageAndLoadsIt() throws Exception {
        host.withServer();
        MainActivity activity = host.launch(new Intent(Intent.ACTION_MAIN));
        File assets = new File(activity.getFilesDir(), "assets");
        assertEquals("1.0.0", MainActivity.readVersion(assets));
        assertEquals(new File(assets, "index.html").toURI().toString(), shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("Sailer"));
    }
}
