package app.bridge;

import android.util.Log;
import android.webkit.WebView;

import app.util.FileNameUtil;

/**
 * Player state logger — logs {@code onStateChange}.
 */
public final class PlayerStateLogger {

    public final WebView webView;

    public PlayerStateLogger(WebView webView) {
        this.webView = webView;
    }

    // formats the state and logs it together with name and extra
    public static void logStateChange(String name, int state, String extra) {
        Log.i("r0.a", "onStateChange " + FileNameUtil.stateName(state) + " name=" + name + " extra=" + extra);
    }
}
