package app.bridge2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.bridge.ResponseHandler;

import api.ApiResult;

import I.e_2;

import java.io.File;
import java.util.ArrayList;

import m.u_2;
import m.z_2;

import n1.n_2;
import n1.o_2;
import n1.p_2;
import n1.t_2;

import org.json.JSONObject;

import r1.i_2;

/**
 * Uploads a whole file in one multipart request with its metadata and hands the parsed reply to
 * callback. Any failure becomes a failed ApiResult with the exception message.
 */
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
            n_2 mt = null;
            try {
                mt = z_2.i("application/octet-stream");
            } catch (IllegalArgumentException ignored) {
                // an unparsable type leaves the body without a content type
            }
            t_2 fileBody = new t_2(mt, fUploadFile);
            ApiRequest builder = new ApiRequest(8);
            builder.setType(p_2.g);
            builder.addField("extra", fExtra);
            builder.addField("sid", fSid);
            builder.addField("size", String.valueOf(fSize));
            builder.addField("params", fParams);
            builder.addField("name", fName);
            // Sent as "true" or an empty string, never "false".
            builder.addField("to_wav", toWav ? "true" : "");
            // Unlike a segment upload, this part's filename is the file name.
            o_2 filePart = z_2.f("file", fName, fileBody);
            ((ArrayList) builder.parts).add(filePart);
            p_2 body = builder.build();
            SharedPreferences pref = ac.context.getSharedPreferences("demo.mix", Context.MODE_PRIVATE);
            e_2 requestBuilder = new e_2();
            // The session is read from preferences on every run; with none stored the header is
            // just "session=".
            requestBuilder.h("Cookie", "session=" + pref.getString("session", ""));
            requestBuilder.n(fUrl);
            requestBuilder.i("POST", body);
            u_2 request = requestBuilder.a();
            String resp = new i_2(ac.httpClient, request).c().g.q().h();
            Log.d("network", fUrl + " response: " + resp);

            JSONObject jo = new JSONObject(resp);
            // getBoolean throws when "ok" is absent, which sends control to the catch; "data" and
            // "msg" may be missing.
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
