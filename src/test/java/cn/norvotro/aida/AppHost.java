package cn.norvotro.aida;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, its host, and prints what it did (README: "Start the app").
 * Not one of the tests: run it with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        MainActivity activity = host.launch(new Intent(Intent.ACTION_MAIN));
        File assets = new File(activity.getFilesDir(), "assets");
        System.out.println("== assets unpacked: " + assets + " " + Arrays.toString(assets.list())
                + ", version " + MainActivity.readVersion(assets));
        System.out.println("== URL loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("== Sailer bridge: " + shadowOf(activity.webView).getJavascriptInterface("Sailer"));
        System.out.println("== services started: " + host.services.keySet());
        ShadowLog.getLogsForTag("network").forEach(log -> System.out.println("== version answer: " + log.msg));
    }
}
