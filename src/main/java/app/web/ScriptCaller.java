package app.web;

import android.webkit.WebView;

/**
 * Holds the web view that scripts are called on.
 */
public final class ScriptCaller {
    public final WebView webView;

    public ScriptCaller(WebView webView) {
        this.webView = webView;
    }
}
