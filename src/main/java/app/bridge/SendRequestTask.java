/*
 * Sends a multipart POST that carries only the upload's metadata fields (sid, size, extra, name
 * and to_wav) with no file data, then reports the JSON reply to an UploadCallback. It uses the
 * shared client and the session cookie saved in the "demo.mix" preferences, and maps the reply's
 * ok, data and msg fields into an ApiResult. Any exception becomes a failed result with the
 * exception message, so the callback hears back whether or not the request succeeds.
 */
package app.bridge;

import app.api.ApiResult;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import okhttp3.MultipartBody;
import okhttp3.Request;

import org.json.JSONObject;

public final class SendRequestTask implements Runnable {

    public final ApiClient client;
    public final String sessionId;
    public final long fileSize;
    public final String extra;
    public final String fileName;
    public final boolean toWav;
    public final String url;
    public final UploadCallback callback;

    public SendRequestTask(ApiClient apiClient, String sid, long size, String extra, String name, boolean toWav,
                    String url, UploadCallback callback) {
        this.client = apiClient;
        this.sessionId = sid;
        this.fileSize = size;
        this.extra = extra;
        this.fileName = name;
        this.toWav = toWav;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String sid = sessionId;
        long fSize = fileSize;
        String fExtra = extra;
        String fName = fileName;
        boolean fToWav = toWav;
        String fUrl = url;
        UploadCallback fCallback = callback;

        ApiClient ac = client;

        try {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("sid", sid);
            builder.addFormDataPart("size", String.valueOf(fSize));
            builder.addFormDataPart("extra", fExtra);
            builder.addFormDataPart("name", fName);
            // An unset flag is sent as an empty field rather than left out.
            builder.addFormDataPart("to_wav", fToWav ? "true" : "");
            MultipartBody body = builder.build();
            SharedPreferences pref = ac.context.getSharedPreferences("demo.mix", Context.MODE_PRIVATE);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.header("Cookie", "session=" + pref.getString("session", ""));
            requestBuilder.url(fUrl);
            requestBuilder.method("POST", body);
            Request request = requestBuilder.build();
            // Blocks until the server replies; keep it off the main thread.
            String respStr = ac.httpClient.newCall(request).execute().body().string();
            Log.d("network", fUrl + " response: " + respStr);

            JSONObject jo = new JSONObject(respStr);
            // Success comes only from the JSON ok field; the HTTP status code is not checked.
            boolean ok = jo.getBoolean("ok");
            Object data = jo.opt("data");
            // msg becomes an empty string when absent, so error is not null on this path.
            String error = jo.optString("msg");
            ApiResult result = new ApiResult(ok, data, error);
            fCallback.onResult(result);
        } catch (Throwable t) {
            t.printStackTrace();
            fCallback.onResult(new ApiResult(false, null, t.getMessage()));
        }
    }
}
