package app.bridge;

import android.util.Log;
import android.webkit.WebView;

import app.api.ApiResult;
import app.bridge2.ApiClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import m.z_2;

import n1.r_2;
import n1.u_2;
import n1.x_2;

import org.json.JSONObject;

/**
 * Background task. Mode {@code 0} reports a recording error to the page
 * via SailerCallback.onRecordError; mode {@code 1} posts a version check
 * and hands the parsed result to a ResponseHandler; any other mode
 * downloads a URL into a file and hands the result to an UpdateInstaller.
 */
public final class NetworkTask implements Runnable {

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
                    u_2 body = z_2.e(requestJson.toString(), ApiClient.jsonMediaType);
                    I.e_2 builder = new I.e_2();
                    builder.n(url);
                    builder.i("POST", body);
                    m.u_2 request = builder.a();
                    r_2 httpClient = client.httpClient;
                    String response = new r1.i_2(httpClient, request).c().g.q().h();
                    Log.d("network", url + " response: " + response);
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
                    I.e_2 builder2 = new I.e_2();
                    builder2.n(payload);
                    m.u_2 request2 = builder2.a();
                    r_2 httpClient2 = client2.httpClient;
                    x_2 body2 = new r1.i_2(httpClient2, request2).c().g;
                    long contentLength = body2.r();
                    InputStream inputStream = body2.s().p();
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
                    updateInstaller.installUpdate(new ApiResult((double) contentLength == ((double) bytesRead), file, null));
                } catch (Throwable th3) {
                    th3.printStackTrace();
                }
                return;
            }
        }
    }
}
