package app.bridge2;

import android.content.ContextWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import m.z_2;

import n1.n_2;
import n1.q_2;
import n1.r_2;

import o1.b_2;

/**
 * Holds the context, executor and HTTP client shared by the request and upload tasks.
 */
public final class ApiClient {
    public static volatile ApiClient instance;
    public static final n_2 jsonMediaType = z_2.i("application/json;charset=UTF-8");

    public final ContextWrapper context;
    public final ExecutorService executor;
    public final r_2 httpClient;
    public final int bufferSize;

    public ApiClient(ContextWrapper context) {
        // A single thread, so submitted tasks run one at a time in submission order.
        this.executor = Executors.newFixedThreadPool(1);
        this.bufferSize = 8192;
        q_2 builder = new q_2();
        // timeouts given in minutes
        builder.t = b_2.b(30L);
        builder.u = b_2.b(15L);
        builder.r = b_2.b(60L);
        this.httpClient = new r_2(builder);
        this.context = context;
    }

}
