/*
 * Checks the bridge's share calls through the messaging Open SDK the app uses. setUp installs a
 * package with the signature and SDK version the SDK checks, so sends go out as started
 * activities; each test then calls a bridge method, settles, and rebuilds a SendMessageToWX
 * request from the captured Intent to inspect its message. Empty arguments must produce a page
 * error and no activity, and a refresh broadcast must make the app register again.
 */
package cn.norvotro.aida;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebView;

import app.bridge.WebBridge;

import com.tencent.mm.opensdk.modelmsg.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Base64;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    final Host host = new Host();
    WebBridge sailer;
    String appId;

    @Before
    public void setUp() throws Exception {
        // WeChat stood in for by a package with the signature the SDK checks
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        // The expected signature is a private SDK constant, read by reflection so the installed
        // package matches it.
        sig.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) sig.get(null))};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = wx.packageName;
        wx.applicationInfo.metaData = new Bundle();
        wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 638058496);
        shadowOf(host.app.getPackageManager()).installPackage(wx);
        MainActivity activity = host.launch(new Intent(Intent.ACTION_MAIN));
        sailer = (WebBridge) shadowOf(activity.webView).getJavascriptInterface("Sailer");
        // The app id comes from a string resource looked up by its numeric id; every request and
        // registration must carry it.
        appId = activity.getString(2131689500);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    WXMediaMessage sent() throws Exception {
        host.settle();
        // getNextStartedActivity consumes the intent, so each share is checked against its own
        // send only, and refused can expect none left.
        Intent i = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", i.getComponent().getClassName());
        assertEquals("weixin://sendreq?appid=" + appId, i.getStringExtra("_mmessage_content"));
        return new SendMessageToWX.Req(i.getExtras()).message;
    }

    static String png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap compressed to PNG and Base64-encoded, the form in which the page
        // passes image data.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void eachShareSendsItsRequestToWeChat() throws Exception {
        sailer.shareMsg("hi");
        assertEquals("hi", ((WXTextObject) sent().mediaObject).text);

        String thumb = png(20, 20);
        sailer.shareWebPage("https://example.com/a", "T", "D", thumb);
        WXMediaMessage m = sent();
        assertEquals("https://example.com/a", ((WXWebpageObject) m.mediaObject).webpageUrl);
        assertEquals("T D", m.title + " " + m.description);
        // A 20×20 thumbnail passes through unchanged.
        assertArrayEquals(Base64.getDecoder().decode(thumb), m.thumbData);

        sailer.shareImage(png(900, 600));
        m = sent();
        assertTrue(((WXImageObject) m.mediaObject).imageData.length > 0);
        // 0xFF 0xD8 is the JPEG start marker: for a shared image the bridge makes its own JPEG
        // thumbnail, scaling 900×600 down to fit within 300×300.
        assertEquals(0xFFD8, (m.thumbData[0] & 0xFF) << 8 | m.thumbData[1] & 0xFF); // JPEG
        Bitmap t = BitmapFactory.decodeByteArray(m.thumbData, 0, m.thumbData.length);
        assertTrue(t.getWidth() <= 300 && t.getHeight() <= 300);

        sailer.shareMiniProgram("gh_1", "pages/a", "T", "D", thumb);
        m = sent();
        WXMiniProgramObject mp = (WXMiniProgramObject) m.mediaObject;
        // The bridge appends "@app" to the id and ".html" to the path.
        assertEquals("gh_1@app", mp.userName);
        assertEquals("pages/a.html", mp.path);
        assertArrayEquals(Base64.getDecoder().decode(thumb), m.thumbData);
    }

    void refused(Runnable call, String param) throws Exception {
        call.run();
        host.settle();
        // The error names the share method and the empty parameter, and nothing is sent.
        assertTrue(shadowOf(sailer.webView).getLastEvaluatedJavascript()
                .matches("SailerCallback.onError\\('share\\w+ function parameter\\[" + param + "\\].*"));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void emptyArgumentsReportAnErrorAndSendNothing() throws Exception {
        refused(() -> sailer.shareWebPage("", "T", "D", null), "url");
        refused(() -> sailer.shareImage(""), "imgBase64");
        refused(() -> sailer.shareMiniProgram("", "p", "T", "D", null), "miniProgramAppId");
    }

    @Test
    public void refreshBroadcastRegistersTheAppAgain() throws Exception {
        shadowOf(host.app).clearBroadcastIntents();
        // Earlier broadcasts are cleared so the register broadcast found must come from this
        // refresh.
        host.app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        host.settle();
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i ->
                "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(i.getAction())
                && ("weixin://registerapp?appid=" + appId).equals(i.getStringExtra("_mmessage_content"))));
    }
}
