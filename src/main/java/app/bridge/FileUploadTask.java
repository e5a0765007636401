/*
 * Uploads one whole file in a single multipart POST and reports the outcome to a ResponseHandler.
 * run() sends the metadata fields and the file as form parts, adds the session cookie saved in the
 * "demo.mix" preferences, blocks until the server answers, then turns the JSON reply into an
 * ApiResult. Success or failure is decided only by the reply's ok field; the HTTP status code is
 * not read. A network error or an unreadable reply still reaches the callback as a failed result
 * carrying the exception message.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;


import app.api.ApiResult;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class FileUploadTask implements Runnable {

    public final ApiClient client;
    public final File file;
    public final String extra;
    public final String sessionId;
    public final long fileSize;
    public final String params;
    public final String fileName;
    public final boolean toWav;
    public final String url;
    public final ResponseHandler callback;

    public FileUploadTask(ApiClient apiClient, File file, String extra, String sid, long size,
                   String params, String name, boolean toWav, String url, ResponseHandler callback) {
        this.client = apiClient;
        this.file = file;
        this.extra = extra;
        this.sessionId = sid;
        this.fileSize = size;
        this.params = params;
        this.fileName = name;
        this.toWav = toWav;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        File fUploadFile = file;
        String fExtra = extra;
        String fSid = sessionId;
        long fSize = fileSize;
        String fParams = params;
        String fName = fileName;
        String fUrl = url;
        ResponseHandler fCallback = callback;

        ApiClient ac = client;

        try {
            MediaType mt = null;
            try {
                mt = MediaType.get("application/octet-stream");
            } catch (IllegalArgumentException ignored) {
                // an unparsable type leaves the body without a content type
            }
            // The part is backed by the file on disk and read when the request is written, not
            // loaded into memory here.
            RequestBody fileBody = RequestBody.create(fUploadFile, mt);
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("extra", fExtra);
            builder.addFormDataPart("sid", fSid);
            builder.addFormDataPart("size", String.valueOf(fSize));
            builder.addFormDataPart("params", fParams);
            builder.addFormDataPart("name", fName);
            // A false flag is sent as an empty string, not as "false".
            builder.addFormDataPart("to_wav", toWav ? "true" : "");
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", fName, fileBody);
            builder.addPart(filePart);
            MultipartBody body = builder.build();
            SharedPreferences pref = ac.context.getSharedPreferences("demo.mix", Context.MODE_PRIVATE);
            Request.Builder requestBuilder = new Request.Builder();
            // With no saved session the header is just "session=".
            requestBuilder.header("Cookie", "session=" + pref.getString("session", ""));
            requestBuilder.url(fUrl);
            requestBuilder.method("POST", body);
            Request request = requestBuilder.build();
            // execute() blocks the calling thread, so run() must not be called on Android's main
            // thread.
            String resp = ac.httpClient.newCall(request).execute().body().string();
            Log.d("network", fUrl + " response: " + resp);

            JSONObject jo = new JSONObject(resp);
            // getBoolean throws when ok is missing or not a boolean; the catch below turns that
            // into a failed result.
            boolean ok = jo.getBoolean("ok");
            Object data = jo.opt("data");
            String error = jo.optString("msg");
            ApiResult result = new ApiResult(ok, data, error);
            fCallback.handleResponse(result);
        } catch (Throwable t) {
            t.printStackTrace();
            fCallback.handleResponse(new ApiResult(false, null, t.getMessage()));
        }
    }
}
