/*
 * Holds one upload job: the source URI, server session, total size, upload mode, resume point and
 * saved progress file. Equality and hash code use only fileUri, so enqueue treats two tasks for
 * the same source as one.
 */
package app.bridge;

import android.net.Uri;

import java.io.File;
import java.util.Objects;

public final class UploadTask {
    public final String extra;
    /**
     * Not final: uploadSegments repoints it at the local copy, which also changes this task's
     * equals and hashCode.
     */
    public Uri fileUri;
    public File taskFile;
    public final String sessionId;
    public String uploadMode;
    public long totalSize;
    public final boolean toWav;
    public final boolean deleteSourceAfterUpload;
    /**
     * Byte offset already sent; uploadSegments starts its first segment here.
     */
    public long resumeOffset;

    public UploadTask(Uri fileUri, String extra, boolean deleteSourceAfterUpload, long resumeOffset, File taskFile, String uploadMode, boolean toWav, String sessionId, long totalSize) {
        this.fileUri = fileUri;
        this.extra = extra;
        this.deleteSourceAfterUpload = deleteSourceAfterUpload;
        this.resumeOffset = resumeOffset;
        this.taskFile = taskFile;
        this.uploadMode = uploadMode;
        this.toWav = toWav;
        this.sessionId = sessionId;
        this.totalSize = totalSize;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && UploadTask.class == obj.getClass()) {
            return Objects.equals(this.fileUri, ((UploadTask) obj).fileUri);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.fileUri);
    }
}
