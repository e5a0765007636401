/*
 * Hosts the app's WebView page and the services behind it. onCreate runs in a fixed order:
 * register the permission launcher, unpack bundled html.zip into files/assets on first run, read
 * its version.txt and submit a remote version check, configure the WebView and expose WebBridge to
 * page scripts as Sailer, load assets/index.html, hand a shared file to UploadService, then start
 * that service. Between onResume and onPause a local broadcast receiver listens for the
 * onUploadFinished action.
 */
package cn.norvotro.aida;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.contract.ActivityResultContracts;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.bridge.ApiClient;
import app.bridge.ResultListener;
import app.bridge.PermissionHelper;
import app.bridge.WeChatApi;
import app.bridge.WebBridge;

import app.bridge.AppWebViewClient;
import app.bridge.FileChooserClient;
import app.bridge.NetworkTask;
import app.bridge.ResponseHandler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.norvotro.aida.util.UploadService;

import app.result.ResultActivity;
import app.receiver.WeChatRefreshReceiver;

import app.bridge.PermissionResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.recording.PlayerController;

import app.web.BackHandler;

public class MainActivity extends ResultActivity {
    /**
     * Log tag used by the share-intent handling in onCreate.
     */
    private static final String TAG = "cn.norvotro.aida.MainActivity";

    /**
     * Process-wide ApiClient.instance, created by the first activity that finds it null and reused
     * afterwards.
     */
    public ApiClient fileServer;
    public ResultListener fileChooser;

    public WebView webView;
    public boolean firstLaunch = true;

    /**
     * files/audio, created in onCreate and given to the recording and audio bridges.
     */
    public File audioDir;

    public static final int DEFAULT_FLAGS = 0;
    /**
     * Holds the permission launcher registered in onCreate; passed on to WebBridge.
     */
    public PermissionHelper resultLauncher;

    public Handler handler;
    /**
     * Matches only the onUploadFinished action; used when uploadReceiver is registered in
     * onResume.
     */
    public IntentFilter uploadFilter;

    // 录音上传完成通知
    public final WeChatRefreshReceiver uploadReceiver =
            new WeChatRefreshReceiver(1, this);

    public MainActivity() {
        super();
    }


    /**
     * 删除文件和目录
     *
     * @param fileOrDirectory 文件或者目录
     */
    public static void deleteRecursively(File fileOrDirectory) {
        // Children are removed depth-first, so each directory is empty by the time its own delete
        // runs; a missing path skips straight to the final delete, which then has no effect.
        if (fileOrDirectory.exists()) {
            File[] files = fileOrDirectory.listFiles();
            if (files == null) {
                return;
            }
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else if (child.delete()) {
                    Log.i("Deleted ", "successfully");
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Reads version.txt with a single read of at most 128 bytes, decoded as UTF-8 and trimmed,
     * e.g. the bytes "1.0.4\n" give "1.0.4"; any IOException, such as a missing file, yields null.
     */
    public static String readVersion(File assetsDir) {
        String version;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(new File(assetsDir, "version.txt"));
            byte[] bytes = new byte[128]; // 假设版本号不会超过128字节
            int byteRead = inputStream.read(bytes);
            inputStream.close();
            version = new String(bytes, 0, byteRead, "utf8").trim();
        } catch (IOException e) {
            e.printStackTrace();
            version = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return version;
    }

    /**
     * Extracts every entry of zipIn beneath destinationFolder, creating that folder and subfolders
     * as needed, and closes zipIn when done; an exception midway leaves already written files
     * behind.
     */
    public static void unzipTo(File destinationFolder, InputStream zipIn) throws IOException {
        // 打开zip文件
        ZipInputStream zipInputStream = new ZipInputStream(zipIn);
        ZipEntry zipEntry;

        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            // 创建目标文件
            File destinationFile = new File(destinationFolder, zipEntry.getName());

            // 防止路径注入攻击
            String destinationPath = destinationFolder.getCanonicalPath();
            // Canonical paths resolve "..", so with destination /d an entry "../x" becomes /x,
            // lacks the "/d/" prefix and aborts the whole unzip; the added separator also rejects
            // a sibling such as /d2.
            if (!destinationFile.getCanonicalPath().startsWith(destinationPath + File.separator)) {
                throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
            }
            if (zipEntry.isDirectory()) {
                // 如果是目录，则创建目录
                if (!destinationFile.isDirectory() && !destinationFile.mkdirs()) {
                    throw new IOException("Failed to create directory " + destinationFile);
                }
            } else {
                // 如果是文件，则创建父目录并复制文件内容
                File parent = destinationFile.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Failed to create directory " + parent);
                }
                try (FileOutputStream fos = new FileOutputStream(destinationFile)) {
                    byte[] buffer = new byte[4096];
                    int len;
                    // read returns -1 at the end of the current entry, ending this copy and moving
                    // on to the next entry.
                    while ((len = zipInputStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
            }
        }
        zipInputStream.closeEntry();
        zipInputStream.close();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The callback wraps this same helper, so the multiple-permission result reaches the
        // helper whose permissionRequester it is.
        PermissionHelper webExporterBridge = new PermissionHelper();
        webExporterBridge.activity = this;

        // 创建一个资源回调器的注册器对象
        webExporterBridge.permissionRequester = this.registerForResult(new PermissionResultCallback(webExporterBridge), new ActivityResultContracts.RequestMultiplePermissions());
        this.resultLauncher = webExporterBridge;

        // Bound to the main looper, so work posted to it runs on the UI thread.
        this.handler = new Handler(this.getMainLooper());
        this.uploadFilter = new IntentFilter("onUploadFinished");
        this.fileChooser = new ResultListener(this);
        // Inflates the layout, which findViewById needs before the WebView can be found.
        setContentView(R.layout.activity_main);
        WebView.setWebContentsDebuggingEnabled(true);
        this.webView = this.findViewById(R.id.webview);

        File datasetsDir = this.getFilesDir();
        File assetsDir = new File(datasetsDir, "assets");

        if (ApiClient.instance == null) {
            ApiClient.instance = new ApiClient(this);
        }
        fileServer = ApiClient.instance;

        try {
            // Runs only when files/assets is absent: on the first launch, or after an earlier
            // unpack never reached its rename.
            if (!assetsDir.exists()) {
                // assets 下复制过来
                AssetManager assetManager = getAssets();

                // 解压zip文件到指定目录
                // (beside it first: a failed unpack leaves no assets folder for later launches to keep)
                File unpacked = new File(datasetsDir, "assets.unpack");
                // Clears leftovers of an interrupted earlier attempt so old and new entries do not
                // mix.
                deleteRecursively(unpacked);
                // If this throws, the rename is skipped, assets stays absent and the next launch
                // retries the unpack.
                unzipTo(unpacked, assetManager.open("html.zip"));
                unpacked.renameTo(assetsDir);
            }

            // Null when version.txt cannot be read; passed on to NetworkTask and ResponseHandler
            // as is.
            String localVersion = readVersion(assetsDir);
            String versionUrl = getString(R.string.remote_assets_version);

            NetworkTask networkTasks = new NetworkTask(fileServer, localVersion, versionUrl, new ResponseHandler(this, datasetsDir, localVersion, assetsDir, 0), 1);
            // Submitted to ApiClient's executor instead of running inside onCreate; the task gets
            // the local version, the remote version URL and the handler that knows datasetsDir and
            // assetsDir.
            fileServer.executor.submit(networkTasks);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Lets pages in this WebView set and send cookies, third-party ones included.
            cookieManager.setAcceptThirdPartyCookies(this.webView, true);
            cookieManager.setAcceptCookie(true);

            // 配置 WebView 设置
            WebSettings webSettings = this.webView.getSettings();
            webSettings.setJavaScriptEnabled(true); // 启用 JavaScript

            this.audioDir = new File(datasetsDir, "audio");
            this.audioDir.mkdirs();
            File audioTmpDir = new File(datasetsDir, "audio_tmp");
            audioTmpDir.mkdirs();

            // 网页上录音相关的按钮功能，都注册到js的 Sailer/ 对象中，html页面里面可随时调用。
            WeChatApi wxLogBridge = new WeChatApi(this);
            ResultListener webViewAudioBridge = new ResultListener(this.webView, this, this.audioDir);
            PlayerController webAudioBridge = new PlayerController(this, this.audioDir, audioTmpDir, webViewAudioBridge);

            // 暴露给 Web 的 Java 对象，使用 @JavascriptInterface 注解注意安全问题
            WebBridge webExporterBridge2 = new WebBridge(this, this.webView, webAudioBridge, wxLogBridge, this.resultLauncher);
            // Registered before loadUrl below, because objects added with addJavascriptInterface
            // appear to page scripts only after the next page load.
            this.webView.addJavascriptInterface(webExporterBridge2, "Sailer");

            // File access lets the WebView open the file URL of index.html, while the two false
            // settings keep scripts on file URLs from reading other files or other origins.
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            // Secure pages may not load insecure http subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDefaultTextEncodingName("utf8");

            // 设置 WebViewClient 和 WebChromeClient
            this.webView.setWebViewClient(new AppWebViewClient(this, cookieManager));
            this.webView.setWebChromeClient(new FileChooserClient(this));
            File file = new File(assetsDir, "index.html");
            // toURI yields a file: URL, e.g. file:/.../files/assets/index.html.
            String url = file.toURI().toString();
            this.webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OnBackPressedDispatcher onBackPressedDispatcher = this.getOnBackPressedDispatcher();
        BackHandler backPressedCallback = new BackHandler(this);
        onBackPressedDispatcher.addCallback(backPressedCallback);


        // 本应用是否被其他应用的分享动作打开?
        Intent shareIntent = this.getIntent();
        if (shareIntent == null) {
            Log.d(TAG, "getShareFileIfExist is null");
        } else {
            String type = shareIntent.getType();
            String action = shareIntent.getAction();
            // Only an ACTION_SEND share is uploaded; ACTION_MAIN is just logged and other actions
            // are ignored.
            if (Intent.ACTION_SEND.equals(action)) {

                try {
                    // A share without EXTRA_STREAM gives a null uri; the exception that follows is
                    // caught below and only logged, so launch continues.
                    Uri uri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    Log.d(TAG, "getShareFileIfExist 文件路径:" + uri.toString() + " type: " + type + " action: " + action);

                    // The file name is used only for the log line; the upload itself works from
                    // the uri.
                    File shareFile = new File(uri.getPath());
                    String fileName = shareFile.getName();

                    // 由于处理长任务，放入服务中
                    UploadService.startUpload(this, uri, "{}", false);
                    Log.i(TAG, "后台上传录音中：" + fileName);
                } catch (Throwable throwable) {
                    Log.e(TAG, "read share file error: ", throwable);
                }
            } else if (Intent.ACTION_MAIN.equals(action)) {
                Log.d(TAG, "nothing send, open main intent.");
            }
        }

        // 启动上传服务
        Intent serviceIntent = new Intent(this, UploadService.class);
        // Sent on every onCreate, after any share upload request above.
        serviceIntent.putExtra("action_type", 3);
        startService(serviceIntent);
    }

    @Override
    public final void onPause() {
        // 移除该接收者实例所有action监听
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // 添加接收者实例多个action监听
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, uploadFilter);
    }
}
