/*
 * Runs one of three jobs picked by mode, reusing the four Object fields and casting them per mode.
 * Mode 0 forwards a recording error to the page's JavaScript. Mode 1 posts {"version": payload} to
 * a URL and turns the JSON reply into an ApiResult for a ResponseHandler. Any other mode streams a
 * URL into a file and hands it to an UpdateInstaller; ResponseHandler submits this download mode
 * to ApiClient's executor. Both HTTP modes block on execute(), so they belong off the UI thread.
 */
package app.bridge;

import android.util.Log;
import android.webkit.WebView;

import app.api.ApiResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Background task. Mode {@code 0} reports a recording error to the page
 * via SailerCallback.onRecordError; mode {@code 1} posts a version check
 * and hands the parsed result to a ResponseHandler; any other mode
 * downloads a URL into a file and hands the result to an UpdateInstaller.
 */
public final class NetworkTask implements Runnable {

    /**
     * Selects the branch in run(). A mode that does not match the field types makes the casts
     * there throw ClassCastException, outside each branch's try block.
     */
    public final int mode;
    /** Mode 0: WebView. Otherwise: ApiClient. */
    public final Object target;
    /** Mode 0: error message. Mode 1: version. Otherwise: download URL. */
    public final String payload;
    /** Mode 0: name. Mode 1: request URL. Otherwise: target File. */
    public final Object arg;
    /** Mode 0: extra. Mode 1: ResponseHandler. Otherwise: UpdateInstaller. */
    public final Object callback;

    public NetworkTask(Object target, String payload, Object arg, Object callback, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.arg = arg;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object callback = this.callback;
        Object arg = this.arg;
        String payload = this.payload;
        Object target = this.target;
        switch (mode) {
            case 0: {
                WebView webView = (WebView) target;
                String name = (String) arg;
                String extra = (String) callback;
                try {
                    // JSONObject.quote turns the message into a valid JS string literal, so say
                    // "hi" becomes "say \"hi\"" and quotes or newlines cannot break the script.
                    // evaluateJavascript needs the WebView's thread, so this mode is meant to run
                    // there.
                    webView.evaluateJavascript("SailerCallback.onRecordError(" + JSONObject.quote(payload) + ");", null);
                    Log.d("r0.a", "trigger SailerCallback.onRecordError name=" + name + " extra=" + extra + " error=" + payload);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                return;
            }
            case 1: {
                ApiClient client = (ApiClient) target;
                String url = (String) arg;
                ResponseHandler responseHandler = (ResponseHandler) callback;
                try {
                    JSONObject requestJson = new JSONObject();
                    requestJson.put("version", payload);
                    RequestBody body = RequestBody.create(requestJson.toString(), ApiClient.jsonMediaType);
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    builder.method("POST", body);
                    Request request = builder.build();
                    OkHttpClient httpClient = client.httpClient;
                    String response = httpClient.newCall(request).execute().body().string();
                    Log.d("network", url + " response: " + response);
                    // "ok" is required (getBoolean throws if it is absent), while "data" may be
                    // null and "msg" defaults to empty. Any network or parse failure is only
                    // printed, and the handler is never called.
                    JSONObject json = new JSONObject(response);
                    responseHandler.handleResponse(new ApiResult(json.getBoolean("ok"), json.opt("data"), json.optString("msg")));
                } catch (Throwable th2) {
                    th2.printStackTrace();
                }
                return;
            }
            default: {
                ApiClient client2 = (ApiClient) target;
                File file = (File) arg;
                UpdateInstaller updateInstaller = (UpdateInstaller) callback;
                try {
                    Request.Builder builder2 = new Request.Builder();
                    builder2.url(payload);
                    Request request2 = builder2.build();
                    OkHttpClient httpClient2 = client2.httpClient;
                    ResponseBody body2 = httpClient2.newCall(request2).execute().body();
                    // OkHttp reports -1 when the length is unknown, which makes the success flag
                    // below false even for a complete download.
                    long contentLength = body2.contentLength();
                    InputStream inputStream = body2.byteStream();
                    long bytesRead = 0;
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                         BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                        byte[] buffer = new byte[client2.bufferSize];
                        int count;
                        while (-1 != (count = bufferedInputStream.read(buffer))) {
                            bytesRead += (long) count;
                            fileOutputStream.write(buffer, 0, count);
                        }
                    }
                    Log.d("network", payload + " response: " + ((double) bytesRead));
                    // Success means the bytes read equal the declared length, for example 5000 of
                    // 5000; the installer is called either way with this flag. An exception thrown
                    // by installUpdate also lands in the catch below, which deletes the file.
                    updateInstaller.installUpdate(new ApiResult((double) contentLength == ((double) bytesRead), file, null));
                } catch (Throwable th3) {
                    th3.printStackTrace();
                    // a broken download is not kept
                    file.delete();
                }
                return;
            }
        }
    }
}
