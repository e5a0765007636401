package app.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;

import app.result.ContractLauncher;

import cn.norvotro.aida.MainActivity;

import java.io.File;

/**
 * As {@code (MainActivity)}: the page's file chooser, whose picked Uris (or null) go to
 * filePathCallback. As {@code (WebView, MainActivity, File)}: where a finished recording is
 * reported.
 */
public final class ResultListener implements ActivityResultCallback<ActivityResult> {
    public WebView webView;
    public MainActivity activity;
    public File recordFile;
    public ValueCallback<Uri[]> filePathCallback;
    public ContractLauncher launcher;

    public ResultListener(MainActivity activity) {
        this.activity = activity;
        this.launcher = activity.registerForResult(this, new ActivityResultContracts.StartActivityForResult());
    }

    public ResultListener(WebView webView, MainActivity activity, File recordFile) {
        this.webView = webView;
        this.activity = activity;
        this.recordFile = recordFile;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        Uri[] uris = null;
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                uris = new Uri[clipData.getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                uris = new Uri[]{data.getData()};
            }
        }
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(uris);
            this.filePathCallback = null;
        }
    }
}
