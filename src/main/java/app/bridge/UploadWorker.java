/*
 * Runs queued upload tasks one at a time on its own thread for the owning service. enqueue adds to
 * the service's shared pendingTasks under the service lock, and run takes them from the front,
 * finds each size, sends segments when the mode is seg or unset, saves flip-mode progress and then
 * blocks on the commit request in uploadFile. onUploadResponse turns a server reply into a
 * re-upload of listed missing ranges, a finished broadcast with the id, or an error broadcast.
 * When the queue is empty the worker marks itself ended, clears the service's uploadThread and
 * stops the service.
 */
package app.bridge;


import app.util.FileNameUtil;

import app.api.ApiResult;

import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.norvotro.aida.R;
import cn.norvotro.aida.util.UploadService;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UploadWorker extends Thread {
    /**
     * The owning service; its lock, pendingTasks, storage, audioDir and notification manager are
     * shared by every method here.
     */
    public final UploadService that;
    /**
     * 0 while the worker may still take tasks, -1 once run has found the queue empty; it is set
     * under the service lock that enqueue also takes.
     */
    public volatile int state = 0;
    /**
     * Name of the file being uploaded, taken from the last path segment of the task URI; null
     * before the first task and after run ends.
     */
    public String currentFileName = null;

    public UploadWorker(UploadService uploadService) {
        this.that = uploadService;
    }

    public final void enqueue(UploadTask uploadTask) {
        // state is read under the lock that run() sets it in, so no task is added after run() exits.
        synchronized (this.that.lock) {
            if (this.state == -1) {
                return;
            }
            // The check uses UploadTask.equals, so a second task for the same fileUri is dropped
            // even if its other fields differ.
            if (!this.that.pendingTasks.contains(uploadTask)) {
                this.that.pendingTasks.add(uploadTask);
            }
        }
    }

    /**
     * Submits the commit request to the storage executor and blocks on future.get, so the worker
     * does not start its next task until it ends; the notification shows 100 percent and counts
     * this task plus those still pending.
     */
    public final void uploadFile(String fileName, UploadTask uploadTask) throws InterruptedException, ExecutionException {
        ApiClient storage = this.that.storage;
        String apiUrl = this.that.getString(R.string.upload_commit_url);
        Future<?> future = storage.executor.submit(new SendRequestTask(storage, uploadTask.sessionId, uploadTask.totalSize, uploadTask.extra, fileName, uploadTask.toWav, apiUrl, new UploadCallback(this, fileName, uploadTask)));
        this.that.notificationManager.notify(1, this.that.buildNotification(fileName, 100.0f, this.that.pendingTasks.size() + 1));
        future.get();
    }

    /**
     * Reads the source in chunks of up to 8 MiB and submits each chunk as one segment at its byte
     * offset. The same buffer array goes to every segment task and is refilled by the next read,
     * so waiting on future.get keeps a segment's bytes from being overwritten while it is sent.
     */
    public final void uploadSegments(Uri uri, UploadTask task, String fileName) throws IOException, InterruptedException, ExecutionException {
        InputStream stream = this.that.getContentResolver().openInputStream(uri);
        byte[] bytes = new byte[8388608];
        // Only non-content sources skip ahead; a content source is read from the start so its
        // local copy can be rebuilt whole.
        if (task.resumeOffset > 0 && !"content".equals(uri.getScheme())) {
            stream.skip(task.resumeOffset);
        }
        FileOutputStream outputStream = null;
        // Content URIs are also copied into audioDir under fileName, and the task is repointed at
        // the copy once it is whole. Later steps read a local file, and onUploadResponse reads
        // ranges from that copy.
        if ("content".equals(uri.getScheme())) {
            File cacheFile = new File(this.that.audioDir, fileName);
            outputStream = new FileOutputStream(cacheFile);
            // a resumed copy gets the bytes before the resume point too
            for (long left = task.resumeOffset; left > 0; ) {
                int read = stream.read(bytes, 0, (int) Math.min(left, bytes.length));
                if (read == -1) {
                    break;
                }
                outputStream.write(bytes, 0, read);
                left -= read;
            }
        }
        // Example: resuming at 16777216 sends the next full read as the segment at 16777216 and
        // moves segmentStart to 25165824.
        int segmentStart = (int) task.resumeOffset;
        while (true) {
            int readSize = stream.read(bytes);
            if (readSize == -1) {
                break;
            }
            if (outputStream != null) {
                outputStream.write(bytes, 0, readSize);
            }
            Log.d("UploadService", "upload seg, segmentStart: " + segmentStart + " data: " + readSize);
            ApiClient storage = this.that.storage;
            String apiUrl = this.that.getString(R.string.upload_segment_url);
            Future<?> future = storage.executor.submit(new SegmentUploadTask(storage, bytes, readSize, task.extra, task.sessionId, task.totalSize, fileName, segmentStart, apiUrl, new SegmentCallback(this, segmentStart, task, readSize)));
            segmentStart += readSize;
            // Percent of totalSize sent so far, e.g. 8388608 of 20971520 bytes gives 40.0; run
            // sets totalSize to 1 when the size could not be read.
            float progress = segmentStart * 1.0f / task.totalSize * 100.0f;
            UploadService uploadService = this.that;
            uploadService.notificationManager.notify(1, this.that.buildNotification(fileName, progress, uploadService.pendingTasks.size() + 1));
            future.get();
            Log.d("UploadService", "sync upload seg, segmentStart: " + segmentStart + " done");
        }
        stream.close();
        if (outputStream != null) {
            outputStream.close();
            // until here saved progress names the source, since a stop leaves the copy short
            task.fileUri = Uri.fromFile(new File(this.that.audioDir, fileName));
        }
    }

    /**
     * Handles a server reply. With empty_segs, each listed pos and len range is read from the
     * local copy in audioDir, appended to fileName.seg, and that file is submitted as one flip
     * upload with the ranges as text. With id the task is finished; anything else, including
     * failure or missing data, is broadcast as an error carrying the reply message.
     */
    public final void onUploadResponse(ApiResult result, String fileName, UploadTask task) {
        String message = (String) result.message;
        if (result.success && result.data != null) {
            JSONObject jsonObject = (JSONObject) result.data;
            if (jsonObject.has("empty_segs")) {
                JSONArray segPosList = (JSONArray) jsonObject.opt("empty_segs");
                ArrayList<SegmentRange> arrayList = new ArrayList<SegmentRange>();
                File cacheFile = new File(this.that.audioDir, FileNameUtil.concat(fileName, ".seg"));
                Log.d("UploadService", "uploadFlipFile audioDir: " + this.that.audioDir + " name: " + fileName + " tmp file: " + cacheFile.toString());
                try {
                    RandomAccessFile randomAccessFile = new RandomAccessFile(new File(this.that.audioDir, fileName), "r");
                    FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
                    // A range that fails to read is logged and left out of both the .seg file and
                    // the range list, so the two stay in the same order.
                    for (int i = 0; i < segPosList.length(); i++) {
                        try {
                            JSONObject posItem = segPosList.getJSONObject(i);
                            int pos = posItem.optInt("pos");
                            int len = posItem.optInt("len");
                            randomAccessFile.seek(pos);
                            byte[] posData = new byte[len];
                            randomAccessFile.read(posData);
                            SegmentRange segmentRange = new SegmentRange();
                            segmentRange.pos = pos;
                            segmentRange.len = len;
                            arrayList.add(segmentRange);
                            fileOutputStream.write(posData);
                        } catch (Throwable e2) {
                            Log.e("UploadService", "uploadFlip error", e2);
                        }
                    }
                    randomAccessFile.close();
                    fileOutputStream.close();
                    // If no range could be read, nothing is submitted and the method returns
                    // without a broadcast.
                    if (arrayList.size() > 0) {
                        int segCount = arrayList.size() * 2;
                        String[] uploadSegs = new String[segCount];
                        for (int j = 0; j < arrayList.size(); j++) {
                            uploadSegs[j * 2] = String.valueOf(arrayList.get(j).pos);
                            uploadSegs[j * 2 + 1] = String.valueOf(arrayList.get(j).len);
                        }
                        ApiClient storage = this.that.storage;
                        String apiUrl = this.that.getString(R.string.upload_flip_url);
                        // Comma-separated list of pos,len pairs
                        StringBuilder builder = new StringBuilder();
                        // Example: ranges (0,100) and (500,20) give "0,100,500,20".
                        if (segCount > 0) {
                            builder.append((CharSequence) uploadSegs[0]);
                            for (int j = 1; j < segCount; j++) {
                                builder.append((CharSequence) ",");
                                builder.append((CharSequence) uploadSegs[j]);
                            }
                        }
                        String segs = builder.toString();
                        // The future is not waited on here.
                        storage.executor.submit(new FileUploadTask(storage, cacheFile, task.extra, task.sessionId, task.totalSize, segs, fileName, task.toWav, apiUrl, new ResponseHandler(this, cacheFile, fileName, task, 1)));
                    }
                    return;
                } catch (Throwable e3) {
                    // A failure to open the local copy or the .seg file is rethrown unchecked.
                    throw new RuntimeException(e3);
                }
            }
        }
        if (result.success && result.data != null) {
            JSONObject jsonObject = (JSONObject) result.data;
            if (jsonObject.has("id")) {
                long id = jsonObject.optLong("id");
                // An id marks the upload complete: listeners get it with the name through a local
                // onUploadFinished broadcast, the saved progress file is removed, and a .del
                // marker is created when the task asked for its source to be deleted.
                Intent extIntent = new Intent();
                extIntent.putExtra("id", id);
                extIntent.putExtra("name", fileName);
                extIntent.setAction("onUploadFinished");
                LocalBroadcastManager.getInstance(this.that.getApplicationContext()).sendBroadcast(extIntent);
                if (task.taskFile != null) {
                    Log.d("UploadService", "uploadFlipFile ok delete task file, " + task.taskFile.toString());
                    task.taskFile.delete();
                }
                if (task.deleteSourceAfterUpload) {
                    try {
                        // Only a marker file is written here; the source itself is not deleted.
                        File markFile = new File(this.that.audioDir, fileName + ".del");
                        markFile.createNewFile();
                        Log.d("UploadService", "uploadFlipFile ok, and mark delete original file, " + markFile.toString());
                        return;
                    } catch (Exception e4) {
                        throw new RuntimeException(e4);
                    }
                }
                return;
            }
        }
        // Same action as success but with an error extra and no id, so listeners tell the two
        // apart by which extra is present.
        Intent extIntent = new Intent();
        extIntent.putExtra("name", fileName);
        extIntent.putExtra("error", message);
        extIntent.setAction("onUploadFinished");
        LocalBroadcastManager.getInstance(this.that.getApplicationContext()).sendBroadcast(extIntent);
        Log.e("UploadService", "uploadFlipFile error: " + message);
    }

    @Override
    public final void run() {
        while (true) {
            UploadTask task;
            synchronized (this.that.lock) {
                // checked and ended under the lock, so a task enqueued meanwhile is either taken
                // here or finds this worker ended and gets a new one
                if (this.that.pendingTasks.size() <= 0) {
                    this.state = -1;
                    this.that.uploadThread = null;
                    break;
                }
                // Tasks run in enqueue order, taken from the front of the list.
                task = (UploadTask) this.that.pendingTasks.remove(0);
            }
            Log.d("UploadService", "upload start: " + task);
            try {
                Uri fileUri = task.fileUri;
                // The name comes from the URI path, so for a content URI it is the last path
                // segment; it also names the local copy and the file sent to the server.
                this.currentFileName = new File(fileUri.getPath()).getName();
                // Zero means unknown: the size is read from a file descriptor, and if that fails
                // it is set to 1 so progress has a non-zero divisor.
                if (task.totalSize == 0) {
                    try {
                        ParcelFileDescriptor fileFd = this.that.getContentResolver().openFileDescriptor(fileUri, "r");
                        task.totalSize = fileFd.getStatSize();
                        fileFd.close();
                    } catch (Throwable e2) {
                        task.totalSize = 1;
                    }
                }
                // A task already in flip mode, or in any other mode, skips segment sending and
                // only commits.
                if (task.uploadMode == null || task.uploadMode.equals("seg")) {
                    uploadSegments(fileUri, task, this.currentFileName);
                }
                if (!"flip".equals(task.uploadMode)) {
                    // Before the commit, progress is saved in flip mode at offset 0, and the
                    // returned file becomes taskFile, which onUploadResponse deletes once the
                    // server returns an id.
                    task.taskFile = this.that.saveProgressToFile(task, "flip", 0L);
                    task.uploadMode = "flip";
                }
                uploadFile(this.currentFileName, task);
            } catch (Throwable e3) {
                e3.printStackTrace();
                // a task that fails here reaches the listeners as an error
                onUploadResponse(new ApiResult(false, null, e3.toString()), this.currentFileName, task);
            }
        }
        // Reached only after the queue was found empty: the notification is cleared and the
        // service stops itself.
        this.currentFileName = null;
        this.that.notificationManager.cancel(1);
        this.that.stopForeground(true);
        this.that.stopSelf();
    }
}
