/*
 * Holds the shared pieces the upload tasks use: a context for reading the saved session cookie, a
 * one-thread executor and one OkHttp client with long timeouts. The upload tasks read its context
 * and HTTP client fields directly.
 */
package app.bridge;

import android.content.ContextWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public final class ApiClient {
    public static volatile ApiClient instance;
    public static final MediaType jsonMediaType = MediaType.get("application/json;charset=UTF-8");

    public final ContextWrapper context;
    public final ExecutorService executor;
    public final OkHttpClient httpClient;
    public final int bufferSize;

    public ApiClient(ContextWrapper context) {
        // One worker thread, so tasks submitted here run one at a time in submission order.
        this.executor = Executors.newFixedThreadPool(1);
        this.bufferSize = 8192;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // timeouts given in minutes
        builder.connectTimeout(30L, TimeUnit.MINUTES);
        builder.readTimeout(15L, TimeUnit.MINUTES);
        builder.writeTimeout(60L, TimeUnit.MINUTES);
        this.httpClient = builder.build();
        this.context = context;
    }

}
