package app.bridge2;

import api.ApiResult;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import I.e_2;

import m.u_2;

import n1.p_2;

import org.json.JSONObject;

import r1.i_2;

/**
 * Posts upload metadata as a form body to url and hands the parsed reply to callback. Any failure,
 * including a non-JSON reply, becomes a failed ApiResult carrying the exception message.
 */
public final class SendRequestTask implements Runnable {

    public final ApiClient client;
    public final String sessionId;
    public final long fileSize;
    public final String extra;
    public final String fileName;
    public final boolean toWav;
    public final String url;
    public final ApiRequest callback;

    public SendRequestTask(ApiClient apiClient, String sid, long size, String extra, String name, boolean toWav,
                    String url, ApiRequest callback) {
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
        ApiRequest fCallback = callback;

        ApiClient ac = client;

        try {
            ApiRequest builder = new ApiRequest(8);
            builder.setType(p_2.g);
            builder.addField("sid", sid);
            builder.addField("size", String.valueOf(fSize));
            builder.addField("extra", fExtra);
            builder.addField("name", fName);
            // The flag goes out as "true" or an empty string, never "false".
            builder.addField("to_wav", fToWav ? "true" : "");
            p_2 body = builder.build();
            SharedPreferences pref = ac.context.getSharedPreferences("demo.mix", Context.MODE_PRIVATE);
            e_2 requestBuilder = new e_2();
            // The session is read from preferences on every run; with none stored the header is
            // just "session=".
            requestBuilder.h("Cookie", "session=" + pref.getString("session", ""));
            requestBuilder.n(fUrl);
            requestBuilder.i("POST", body);
            u_2 request = requestBuilder.a();
            String respStr = new i_2(ac.httpClient, request).c().g.q().h();
            Log.d("network", fUrl + " response: " + respStr);

            JSONObject jo = new JSONObject(respStr);
            // getBoolean throws when "ok" is absent, which sends control to the catch; "data" and
            // "msg" may be missing.
            boolean ok = jo.getBoolean("ok");
            Object data = jo.opt("data");
            String error = jo.optString("msg");
            ApiResult result = new ApiResult(ok, data, error);
            fCallback.onResult(result);
        } catch (Throwable t) {
            t.printStackTrace();
            fCallback.onResult(new ApiResult(false, null, t.getMessage()));
        }
    }
}
