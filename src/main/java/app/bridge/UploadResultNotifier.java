/*
 * Runnable that takes the activity from the receiver holder and reports one upload outcome to the
 * page's JavaScript; script failures are only printed.
 */
package app.bridge;

import android.util.Log;

import app.receiver.WeChatRefreshReceiver;

import cn.norvotro.aida.MainActivity;

import org.json.JSONObject;

/**
 * Upload-result notifier. Calls either SailerCallback.onUploadError
 * or SailerCallback.onUploadDone depending on whether an error was
 * passed.
 */
public final class UploadResultNotifier implements Runnable {

    public final WeChatRefreshReceiver holder;
    public final String error;
    public final long uploadId;
    public final String fileName;

    public UploadResultNotifier(WeChatRefreshReceiver holder, String error,
                                long uploadId, String fileName) {
        this.holder = holder;
        this.error = error;
        this.uploadId = uploadId;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        // holder.activity must be a MainActivity, or the cast throws before the try block.
        MainActivity activity = (MainActivity) this.holder.activity;
        String error = this.error;
        long uploadId = this.uploadId;
        String fileName = this.fileName;
        try {
            // The error path needs both conditions. Error "timeout" with id -1 calls
            // onUploadError("a.wav","timeout"), while a null error with id 42 calls
            // onUploadDone("a.wav",42). A non-null error with any other id still reports done.
            if (error != null && uploadId == -1) {
                activity.webView.evaluateJavascript("SailerCallback.onUploadError(" + JSONObject.quote(fileName) + "," + JSONObject.quote(error) + ");", null);
                int i2 = MainActivity.DEFAULT_FLAGS;
                Log.e("cn.norvotro.aida.MainActivity", "trigger SailerCallback.onUploadError " + fileName + " error: " + error);
            } else {
                activity.webView.evaluateJavascript("SailerCallback.onUploadDone(" + JSONObject.quote(fileName) + "," + uploadId + ");", null);
                int i3 = MainActivity.DEFAULT_FLAGS;
                Log.e("cn.norvotro.aida.MainActivity", "trigger SailerCallback.onUploadDone " + fileName + " id: " + uploadId);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
