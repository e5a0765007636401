/*
 * Covers startup and small parts of the app: unpacking and loading the bundled page, the version
 * check against the stub server, WebView settings, back handling, logging and toasts from the
 * bridge, the data binding mapper and IntentSenderRequest parceling. Each test uses a Host, and
 * tearDown stops the server, which only the first test starts.
 */
package cn.norvotro.aida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.webkit.WebSettings;

import app.bridge.WebBridge;
import app.result.IntentSenderRequest;

import cn.norvotro.aida.util.UploadService;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void firstLaunchUnpacksLoadsAndChecksTheVersionAndASecondKeepsTheAssets() throws Exception {
        host.withServer();
        // Built directly rather than with Host.launch, so the first started service is still
        // queued for inspection before settle runs it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = shadowOf(host.app).peekNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        assertEquals(3, service.getIntExtra("action_type", 0));
        host.settle();
        File assets = new File(activity.getFilesDir(), "assets");
        File index = new File(assets, "index.html");
        // After settling, the assets sit under filesDir/assets and the WebView has loaded their
        // index.html as a file URI.
        assertEquals("1.0.0", MainActivity.readVersion(assets));
        assertEquals(index.toURI().toString(), shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Sailer") instanceof WebBridge);
        // the page, updated from the server, reaches no other file's origin and no insecure content
        WebSettings settings = activity.webView.getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // The version request reached the stub server and logged a JSON response beginning with ok
        // true.
        assertTrue(ShadowLog.getLogsForTag("network").stream().anyMatch(log -> log.msg.contains("/assets/version response: {\"ok\":true")));

        // Overwriting index.html and launching again shows a later launch does not unpack over
        // existing assets.
        Files.write(index.toPath(), "kept".getBytes());
        host.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("kept", new String(Files.readAllBytes(index.toPath())));
    }

    @Test
    public void backGoesBackInThePageElseLeaves() throws Exception {
        MainActivity activity = host.launch(new Intent(Intent.ACTION_MAIN));
        ShadowWebView webView = shadowOf(activity.webView);
        // With history the back press goes back in the page and the activity stays; without it no
        // further goBack happens and the activity finishes.
        webView.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        webView.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sailerLogsAndToasts() throws Exception {
        MainActivity activity = host.launch(new Intent(Intent.ACTION_MAIN));
        WebBridge sailer = (WebBridge) shadowOf(activity.webView).getJavascriptInterface("Sailer");
        sailer.log("from the page");
        sailer.toast("hello");
        // Page logs go to the "console.log" tag.
        assertTrue(ShadowLog.getLogsForTag("console.log").stream().anyMatch(log -> log.msg.equals("from the page")));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataBindingListsTheBaseAdaptersAndIntentSenderRequestParcels() {
        assertTrue(new DataBinderMapperImpl().getDependencies().get(0)
                instanceof androidx.databinding.library.baseAdapters.DataBinderMapperImpl);

        Intent fillIn = new Intent("fill");
        Parcel parcel = Parcel.obtain();
        // Round trip through a Parcel: rewinding to position 0 lets CREATOR read from the start,
        // and the null sender, the fill-in intent's action and both flag values must survive.
        new IntentSenderRequest(null, fillIn, 3, 5).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        IntentSenderRequest read = IntentSenderRequest.CREATOR.createFromParcel(parcel);
        assertEquals(null, read.sender);
        assertEquals("fill", read.intent.getAction());
        assertEquals(3, read.flagsMask);
        assertEquals(5, read.flagsValues);
    }
}
