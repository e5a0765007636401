/*
 * Receives the ApiResult produced by a NetworkTask and acts on it according to kind, casting
 * context, directory, label and extra per kind. Kind 0 reads a version-check reply; when an update
 * is offered, it builds an UpdateInstaller and submits a download NetworkTask to the file server's
 * executor, which later calls installUpdate. Other kinds delete the uploaded file first, then
 * forward the result, label and task to the UploadWorker.
 */
package app.bridge;

import android.util.Log;

import app.api.ApiResult;
import app.tasks.CleanupTask;

import cn.norvotro.aida.MainActivity;
import cn.norvotro.aida.util.UploadService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Generic response-handling callback. Mode 0 checks the version response
 * and downloads an update if one is offered; any other mode logs an upload
 * response, deletes the uploaded file and passes the result to the
 * UploadWorker. Sole member is handleResponse().
 */
public final class ResponseHandler {

    public final int kind;
    /** Mode 0: MainActivity. Otherwise: UploadWorker. */
    public final Object context;
    /** Mode 0: base directory. Otherwise: uploaded file. */
    public final File directory;
    /** Mode 0: directory name. Otherwise: label passed to the worker. */
    public final String label;
    /** Mode 0: File. Otherwise: UploadTask. */
    public final Object extra;

    public ResponseHandler(Object context, File directory, String label, Object extra, int kind) {
        this.kind = kind;
        this.context = context;
        this.directory = directory;
        this.label = label;
        this.extra = extra;
    }

    public final void handleResponse(ApiResult apiResult) {
        int kind = this.kind;
        Object extra = this.extra;
        Object context = this.context;
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) context;
                File baseDir = this.directory;
                String dirName = this.label;
                File stagedFile = (File) extra;
                int i = MainActivity.DEFAULT_FLAGS;
                Object data = apiResult.data;
                // A failed or empty reply carries no data and means no update. When data is
                // present it must be a JSONObject, or the cast throws.
                if (data == null) {
                    return;
                }
                JSONObject jSONObject = (JSONObject) data;
                boolean update = jSONObject.optBoolean("update");
                jSONObject.optInt("force");
                if (update) {
                    activity.handler.post(new CleanupTask(14, activity));
                    String url = jSONObject.optString("url");
                    String version = jSONObject.optString("version");
                    try {
                        File downloadFile = new File(baseDir, new File(new URL(url).getFile()).getName());
                        ApiClient apiClient = activity.fileServer;
                        // The version string becomes the installer's unpack directory name.
                        UpdateInstaller updateInstaller = new UpdateInstaller(activity, downloadFile, baseDir, version, dirName, stagedFile);
                        apiClient.executor.submit(new NetworkTask(apiClient, url, downloadFile, updateInstaller, 2));
                        return;
                    } catch (MalformedURLException e) {
                        throw new RuntimeException(e);
                    }
                }
                return;
            }
            default: {
                UploadWorker uploadWorker = (UploadWorker) context;
                File file = this.directory;
                UploadTask uploadTask = (UploadTask) extra;
                int i2 = UploadService.DEFAULT_ACTION;
                Log.d("UploadService", "uploadFlipFile " + apiResult.success + " error: " + ((String) apiResult.message));
                try {
                    // The file is removed before the worker sees the result, whether or not the
                    // upload succeeded.
                    file.delete();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                uploadWorker.onUploadResponse(apiResult, this.label, uploadTask);
                return;
            }
        }
    }
}
