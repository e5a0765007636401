/*
 * Bridges WebView chrome requests to the activity. Permission requests are wrapped in a
 * DialogShowRunnable on the UI thread. File chooser requests open a system document picker whose
 * result comes back through the activity's shared ResultListener.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.actions.DialogShowRunnable;

import app.result.ContractLauncher;

import cn.norvotro.aida.MainActivity;

/**
 * WebChromeClient — routes in-page file chooser requests into the
 * activity's launcher, and hands permission requests to the UI thread.
 */
public final class FileChooserClient extends WebChromeClient {

    public final MainActivity activity;

    public FileChooserClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPermissionRequest(final PermissionRequest permissionRequest) {
        activity.runOnUiThread(new DialogShowRunnable(13, permissionRequest));
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        Log.i("test", "openFileChooser 4:" + valueCallback.toString());
        // The callback is parked on the shared listener so the launcher's result handling can
        // answer it; a second chooser opened before that overwrites the first callback.
        ResultListener fileChooser = activity.fileChooser;
        fileChooser.filePathCallback = valueCallback;
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The page's accept types narrow the picker, OPENABLE limits it to streamable documents,
        // and INITIAL_URI opens it at Android/data on primary external storage.
        intent.putExtra("android.intent.extra.MIME_TYPES", fileChooserParams.getAcceptTypes());
        intent.addCategory("android.intent.category.OPENABLE");
        intent.putExtra("android.provider.extra.INITIAL_URI", DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Android/data"));
        ((ContractLauncher) fileChooser.launcher).launch2(Intent.createChooser(intent, "选择资源"));
        // Returning true tells WebView that the app now owns the callback and must invoke it.
        return true;
    }
}
