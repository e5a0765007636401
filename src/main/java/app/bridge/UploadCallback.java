package app.bridge;

import app.api.ApiResult;

/**
 * Hands the commit request's result back to the worker that sent it.
 */
public final class UploadCallback {
    public final UploadWorker worker;
    public final String fileName;
    public final UploadTask task;

    public UploadCallback(UploadWorker worker, String fileName, UploadTask task) {
        this.worker = worker;
        this.fileName = fileName;
        this.task = task;
    }

    public final void onResult(ApiResult result) {
        this.worker.onUploadResponse(result, this.fileName, this.task);
    }
}
