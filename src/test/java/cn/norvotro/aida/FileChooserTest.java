package cn.norvotro.aida;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    final Host host = new Host();
    final List<Uri[]> picked = new ArrayList<>();
    MainActivity activity;
    WebChromeClient client;

    @Before
    public void setUp() throws Exception {
        activity = host.launch(new Intent(Intent.ACTION_MAIN));
        client = shadowOf(activity.webView).getWebChromeClient();
    }

    static final WebChromeClient.FileChooserParams PARAMS = new WebChromeClient.FileChooserParams() {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"audio/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    };

    /** Opens the chooser as the WebView does and returns the intent started for a result. */
    Intent choose() {
        assertTrue(client.onShowFileChooser(activity.webView, picked::add, PARAMS));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent get = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        return started;
    }

    void deliver(Intent started, int code, Intent data) throws Exception {
        shadowOf(activity).receiveResult(started, code, data);
        host.settle();
    }

    @Test
    public void pickedUrisOrNullReachThePageOnce() throws Exception {
        Uri a = Uri.parse("content://media/a"), b = Uri.parse("content://media/b");
        Intent two = new Intent();
        two.setClipData(new ClipData("", new String[]{"*/*"}, new ClipData.Item(a)));
        two.getClipData().addItem(new ClipData.Item(b));
        deliver(choose(), Activity.RESULT_OK, two);
        assertArrayEquals(new Uri[]{a, b}, picked.get(0));
        assertNull(activity.fileChooser.filePathCallback);

        deliver(choose(), Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, picked.get(1));

        deliver(choose(), Activity.RESULT_CANCELED, null);
        assertNull(picked.get(2));
        assertEquals(3, picked.size());
        assertNull(activity.fileChooser.filePathCallback);
    }

    @Test
    public void resultWhileStoppedIsDeliveredOnStart() throws Exception {
        Intent started = choose();
        host.controller.pause().stop();
        Uri a = Uri.parse("content://media/a");
        deliver(started, Activity.RESULT_OK, new Intent().setData(a));
        assertTrue(picked.isEmpty());
        host.controller.start();
        host.settle();
        assertArrayEquals(new Uri[]{a}, picked.get(0));
    }

    @Test
    public void pagePermissionRequestIsGrantedOnTheUiThread() throws Exception {
        List<String[]> granted = new ArrayList<>();
        String[] mic = {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("file:///index.html"); }
            public String[] getResources() { return mic; }
            public void grant(String[] r) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                granted.add(r);
            }
            public void deny() { fail(); }
        };
        client.onPermissionRequest(request);
        host.settle();
        assertArrayEquals(mic, granted.get(0));
    }
}
