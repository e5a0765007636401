/*
 * Runnable doing two independent steps in order: a JavaScript notification on the WebView carrying
 * recordId, then an upload of the finished audio file through UploadService with the activity as
 * context. Each step has its own try block, so a failed script call does not stop the upload.
 */
package app.bridge;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import cn.norvotro.aida.MainActivity;
import cn.norvotro.aida.util.UploadService;

import java.io.File;

/**
 * Record-finish handler: calls SailerCallback.onRecordFinished and starts
 * an upload of the finished file via UploadService.startUpload().
 */
public final class RecordFinishHandler implements Runnable {

    public final WebView webView;
    public final long recordId;
    public final File recordFile;
    public final String fileName;
    public final String extra;
    public final MainActivity activity;

    public RecordFinishHandler(WebView webView, long recordId, File recordFile,
                               String fileName, String extra, MainActivity activity) {
        this.webView = webView;
        this.recordId = recordId;
        this.recordFile = recordFile;
        this.fileName = fileName;
        this.extra = extra;
        this.activity = activity;
    }

    @Override
    public final void run() {
        WebView webView = this.webView;
        long recordId = this.recordId;
        File recordFile = this.recordFile;
        String fileName = this.fileName;
        String extra = this.extra;
        MainActivity activity = this.activity;
        // trigger record finished
        try {
            // evaluateJavascript must be called on the WebView's thread, so this task is meant to
            // be posted there.
            webView.evaluateJavascript("SailerCallback.onRecordFinished(" + recordId + ");", null);
            Log.d("r0.a", "trigger SailerCallback.onRecordFinished " + recordId);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // start upload of finished file
        try {
            Uri fromFile = Uri.fromFile(new File(recordFile, fileName));
            Log.d("r0.a", "record done, start upload, extra: " + extra + " uri: " + fromFile);
            UploadService.startUpload(activity, fromFile, extra, true);
        } catch (Throwable th2) {
            th2.printStackTrace();
        }
    }
}
