package app.callbacks;

import cn.norvotro.aida.MainActivity;

import org.json.JSONObject;

/**
 * Kind 1: tells the page that a recording session was recovered.
 */
public final class WebCallbackTask implements Runnable {
    public final MainActivity activity;
    public final String name;
    public final String extra;
    public final int kind;

    public WebCallbackTask(MainActivity activity, String name, String extra, int kind) {
        this.activity = activity;
        this.name = name;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.activity.webView.evaluateJavascript("SailerCallback.onRecordSessionRecover(" + JSONObject.quote(this.name) + "," + JSONObject.quote(this.extra) + ");", null);
    }
}
