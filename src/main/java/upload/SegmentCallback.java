package upload;

import app.bridge.UploadTask;
import app.bridge.UploadWorker;

/**
 * A segment's place in its upload: the worker, the segment's start, the task and the segment's
 * length.
 */
public final class SegmentCallback {
    public final UploadWorker worker;
    public final int index;
    public final UploadTask task;
    public final int offset;

    public SegmentCallback(UploadWorker worker, int index, UploadTask task, int offset) {
        this.worker = worker;
        this.index = index;
        this.task = task;
        this.offset = offset;
    }
}
