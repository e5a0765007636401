package app.bridge;

/**
 * A segment's place in its upload: the worker, the segment's start, the task and the segment's
 * length.
 */
public final class SegmentCallback {
    public final UploadWorker worker;
    public final int start;
    public final UploadTask task;
    public final int length;

    public SegmentCallback(UploadWorker worker, int start, UploadTask task, int length) {
        this.worker = worker;
        this.start = start;
        this.task = task;
        this.length = length;
    }
}
