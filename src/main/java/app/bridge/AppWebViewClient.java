/*
 * Logs WebView navigation and adds two hooks. When a URL containing index.html finishes loading
 * while MainActivity's shared firstLaunch flag is set, it reads the .session file that sorts first
 * in the audio directory. It merges that file's stored list into one recording and posts a
 * WebCallbackTask carrying the recording's name and extra, then clears firstLaunch. For requests
 * containing /user/my, it copies the session cookie of base_url into SharedPreferences.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.callbacks.WebCallbackTask;
import app.recording.AudioRecorder;
import app.recording.NewestFirstComparator;
import app.recording.SessionFileFilter;

import cn.norvotro.aida.MainActivity;
import cn.norvotro.aida.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * WebViewClient — logs page/resource events and, on the home page's
 * first load, recovers any .session file left by a recording.
 */
public final class AppWebViewClient extends WebViewClient {

    public final MainActivity activity;
    public final CookieManager cookieManager;

    public AppWebViewClient(MainActivity activity, CookieManager cookieManager) {
        this.activity = activity;
        this.cookieManager = cookieManager;
    }

    @Override
    public final void onLoadResource(WebView webView, final String str) {
        int i = MainActivity.DEFAULT_FLAGS;
        Log.d("cn.norvotro.aida.MainActivity", "res start:" + str);
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        final MainActivity activity = this.activity;
        int i = MainActivity.DEFAULT_FLAGS;
        Log.d("cn.norvotro.aida.MainActivity", str);
        // firstLaunch is cleared at the end of this block even when recovery fails, so a later
        // reload of index.html never repeats it.
        if (str.contains("index.html") && activity.firstLaunch) {
            Log.d("cn.norvotro.aida.MainActivity", "index.html first loaded, check local record session file.");
            JSONObject session = null;

            AudioRecorder.getInstance();
            File audioDir = activity.audioDir;
            File[] sessionFiles = audioDir.listFiles(new SessionFileFilter());
            // listFiles gives null for a missing or unreadable directory, which skips recovery
            // just like an empty one.
            if (sessionFiles != null && sessionFiles.length != 0) {
                Arrays.sort(sessionFiles, new NewestFirstComparator(1));
                File latest = sessionFiles[0];

                // keep only the first file after sorting
                for (int i2 = 1; i2 < sessionFiles.length; i2++) {
                    File oldFile = sessionFiles[i2];
                    Log.i("h", "Deleting old .session file: " + oldFile.getName());
                    if (oldFile.delete()) {
                        Log.i("h", "Successfully deleted: " + oldFile.getName());
                    } else {
                        Log.e("h", "Failed to delete: " + oldFile.getName());
                    }
                }
                // The file has a fixed layout: the recording path (UTF), then the extra string
                // (UTF), then a serialized List that is merged into that path. Any failure is
                // logged and leaves session null, so no callback is posted.
                try (ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(latest))) {
                    File recording = new File(objectInputStream.readUTF());
                    String extra = objectInputStream.readUTF();
                    AudioRecorder.mergeFiles(recording, (List) objectInputStream.readObject());
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("name", recording.getName());
                    jSONObject.put("extra", extra);
                    session = jSONObject;
                } catch (Throwable th) {
                    Log.e("h", th.getMessage(), th);
                }
            }

            if (session != null) {
                try {
                    String name = session.getString("name");
                    String extra = session.getString("extra");
                    // post defers the task to the UI-thread queue, so it runs after this method
                    // returns.
                    activity.webView.post(new WebCallbackTask(activity, name, extra, 1));
                    Log.e("cn.norvotro.aida.MainActivity", "send SailerCallback.onRecordSessionRecover " + name + " extra: " + extra);
                } catch (Throwable th2) {
                    th2.printStackTrace();
                }
            }
            activity.firstLaunch = false;
        }
        int i3 = MainActivity.DEFAULT_FLAGS;
        Log.d("cn.norvotro.aida.MainActivity", "page finished:".concat(str));
    }

    @Override
    public final void onPageStarted(WebView webView, final String str, final Bitmap bitmap) {
        int i = MainActivity.DEFAULT_FLAGS;
        Log.d("cn.norvotro.aida.MainActivity", "page start:" + str);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, final String str) {
        int i = MainActivity.DEFAULT_FLAGS;
        Log.d("cn.norvotro.aida.MainActivity", "request: " + str);
        if (!str.contains("/user/my")) {
            return null;
        }
        Context context = this.activity;
        String string = context.getString(R.string.base_url);
        String cookie = this.cookieManager.getCookie(string);
        String sessionId = null;
        // The first ';' part containing "session" wins, and its value is whatever follows the
        // first '='. For example, "lang=en; session=ab12" gives "ab12", "session=a=b" gives "a",
        // and a part without '=' gives null.
        if (cookie != null) {
            String[] parts = cookie.split(";");
            int length = parts.length;
            int i2 = 0;
            while (true) {
                if (i2 >= length) {
                    break;
                }
                String part = parts[i2];
                if (part.contains("session")) {
                    String[] pair = part.split("=");
                    sessionId = pair.length > 1 ? pair[1] : null;
                    break;
                }
                i2++;
            }
        }
        // store the session only if it is not blank
        if (sessionId != null) {
            // The value is stored untrimmed as soon as one non-whitespace code point is found, so
            // " ab" stays " ab". An empty or all-whitespace value ends the loop with sessionId
            // null and writes nothing.
            int length2 = sessionId.length();
            int i3 = 0;
            while (true) {
                if (i3 >= length2) {
                    sessionId = null;
                    break;
                }
                int codePoint = sessionId.codePointAt(i3);
                if (!Character.isWhitespace(codePoint)) {
                    // The value goes into the private "demo.mix" preferences of the application
                    // context under key "session"; apply() replaces any earlier value
                    // asynchronously.
                    SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("demo.mix", 0).edit();
                    edit.putString("session", sessionId);
                    edit.apply();
                    break;
                }
                i3 += Character.charCount(codePoint);
            }
        }
        return null;
    }
}
