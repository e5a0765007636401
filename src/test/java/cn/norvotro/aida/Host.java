/*
 * Drives the app under Robolectric the way a device would. A test builds a Host, may start the
 * stub server with withServer, then calls launch, which builds MainActivity, patches its WebView's
 * Handler lookup and settles. settle delivers queued service starts to one cached instance per
 * service class, waits on the API executor and the upload thread, and drains the main looper. The
 * constructor clears two static singletons, so a Host is built before the activity.
 */
package cn.norvotro.aida;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import app.bridge.ApiClient;
import app.recording.AudioRecorder;

import cn.norvotro.aida.util.UploadService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

/** Runs the app as its host would: the activity, the services it starts and its background work. */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final HashMap<Class<?>, Service> services = new HashMap<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public StubServer server;
    public File serverAssets;
    public File serverStore;

    /**
     * Static singletons can outlive a test; clearing them keeps a test from seeing an ApiClient or
     * AudioRecorder from an earlier one.
     */
    public Host() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ApiClient.instance = null;
        AudioRecorder.instance = null;
    }

    /** Starts the stub server on the app's own port, serving a copy of the app's page. */
    public Host withServer() throws Exception {
        serverAssets = Files.createTempDirectory("assets").toFile();
        serverStore = Files.createTempDirectory("store").toFile();
        for (String name : new String[]{"index.html", "version.txt"}) {
            Files.copy(new File("src/main/web", name).toPath(), new File(serverAssets, name).toPath());
        }
        int port = Integer.parseInt(app.getString(R.string.base_url).replaceAll(".*:", ""));
        server = StubServer.start(port, serverAssets, serverStore);
        return this;
    }

    /**
     * The Handler lookup is patched before settling, since settling runs work the activity posted
     * during setup.
     */
    public MainActivity launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        chromiumHandler(activity.webView);
        settle();
        return activity;
    }

    /** Runs started services, the main looper and the background work until nothing is left. */
    public void settle() throws Exception {
        // A round is busy if it delivered a service start, met an upload thread or found looper
        // work; the first idle round returns, and 200 busy rounds fail the test.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // Services are created once per class and reused, so later starts reach the same
                // instance; the round number serves as the start id.
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Service service = services.get(type);
                if (service == null) {
                    service = (Service) Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                    services.put(type, service);
                }
                service.onStartCommand(intent, 0, round);
            }
            if (ApiClient.instance != null) {
                // Waits up to 60 s for an empty task submitted behind work already queued; this
                // wait alone does not mark the round busy.
                ApiClient.instance.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
            }
            UploadService upload = (UploadService) services.get(UploadService.class);
            Thread worker = upload == null ? null : upload.uploadThread;
            if (worker != null) {
                busy = true;
                worker.join(60000);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!busy) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /** Robolectric's WebView provider returns no Handler; Chromium's returns the view's own. */
    static void chromiumHandler(WebView w) {
        // Two dynamic proxies replace the provider: the outer forwards every call except
        // getViewDelegate, which returns the inner; the inner forwards to the old delegate except
        // getHandler, which returns the Handler passed to it.
        WebViewProvider p = ReflectionHelpers.getField(w, "mProvider");
        Object d = p.getViewDelegate();
        ClassLoader cl = w.getClass().getClassLoader();
        Object delegate = Proxy.newProxyInstance(cl, new Class<?>[]{WebViewProvider.ViewDelegate.class},
                (o, m, a) -> m.getName().equals("getHandler") ? a[0] : m.invoke(d, a));
        ReflectionHelpers.setField(w, "mProvider", Proxy.newProxyInstance(cl, new Class<?>[]{WebViewProvider.class},
                (o, m, a) -> m.getName().equals("getViewDelegate") ? delegate : m.invoke(p, a)));
    }

    /**
     * Does nothing when withServer was never called.
     */
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }
}
