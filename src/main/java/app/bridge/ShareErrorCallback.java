/*
 * Runnable that reports a missing share parameter to the page by calling SailerCallback.onError in
 * the bridge's WebView. errorKind 0 names imgBase64 for shareImage, 1 names url for shareWebPage
 * and any other value names miniProgramAppId for shareMiniProgram.
 */
package app.bridge;

public final class ShareErrorCallback implements Runnable{
    public final int errorKind;
    public final WebBridge webView;

    public ShareErrorCallback(WebBridge webBridge, int errorKind) {
        this.errorKind = errorKind;
        this.webView = webBridge;
    }

    @Override
    public final void run() {
        // Run this on the UI thread; WebView methods must be called there.
        switch (errorKind) {
            case 0:
               try {
                   // The null callback ignores whatever the script returns; any exception is only
                   // printed.
                   webView.webView.evaluateJavascript("SailerCallback.onError('shareImage function parameter[imgBase64] is empty or none!');", null);
               } catch (Throwable e) {
                   e.printStackTrace();
               }
               break;
            case 1:
                try {
                    webView.webView.evaluateJavascript("SailerCallback.onError('shareWebPage function parameter[url] is empty or none!');", null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
            default:
                try {
                    webView.webView.evaluateJavascript("SailerCallback.onError('shareMiniProgram function parameter[miniProgramAppId] is empty or none!');", null);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
        }
    }

}
