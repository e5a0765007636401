package cn.norvotro.aida.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import app.bridge.ApiClient;
import app.bridge.UploadTask;
import app.bridge.UploadWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Uploads files in the background, one UploadWorker at a time. action_type 1 queues a file
 * (startUpload); action_type 3 queues the uploads whose progress files are still saved.
 */
public final class UploadService extends Service {
    public static final int DEFAULT_ACTION = 0;

    public final Object lock = new Object();
    public final ArrayList<UploadTask> pendingTasks = new ArrayList<>();
    public ApiClient storage;
    public NotificationManager notificationManager;
    public File audioDir;
    public File progressDir;
    public volatile UploadWorker uploadThread;

    public static void startUpload(Context context, Uri uri, String extra, boolean deleteSourceAfterUpload) {
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra("action_type", 1);
        intent.putExtra("uri", uri);
        intent.putExtra("extra", extra);
        intent.putExtra("delete", deleteSourceAfterUpload);
        context.startService(intent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        if (ApiClient.instance == null) {
            ApiClient.instance = new ApiClient(this);
        }
        this.storage = ApiClient.instance;
        this.notificationManager = getSystemService(NotificationManager.class);
        this.notificationManager.createNotificationChannel(new NotificationChannel("upload", "上传", NotificationManager.IMPORTANCE_LOW));
        this.audioDir = new File(getFilesDir(), "audio");
        this.audioDir.mkdirs();
        this.progressDir = new File(getFilesDir(), "upload_tasks");
        this.progressDir.mkdirs();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        int action = intent == null ? DEFAULT_ACTION : intent.getIntExtra("action_type", DEFAULT_ACTION);
        ArrayList<UploadTask> tasks = new ArrayList<>();
        if (action == 1) {
            Uri uri = intent.getParcelableExtra("uri");
            tasks.add(new UploadTask(uri, intent.getStringExtra("extra"), intent.getBooleanExtra("delete", false), 0L, null, null, false, UUID.randomUUID().toString(), 0L));
        } else if (action == 3 && (this.uploadThread == null || this.uploadThread.state == -1)) {
            // with a worker running, the saved tasks are its own
            File[] files = this.progressDir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(files[i]))) {
                    tasks.add(new UploadTask(Uri.parse(in.readUTF()), in.readUTF(), in.readBoolean(), in.readLong(), files[i], in.readUTF(), in.readBoolean(), in.readUTF(), in.readLong()));
                } catch (IOException e) {
                    Log.e("UploadService", "unreadable progress file " + files[i], e);
                }
            }
        }
        if (tasks.isEmpty()) {
            return START_NOT_STICKY;
        }
        synchronized (this.lock) {
            if (this.uploadThread == null || this.uploadThread.state == -1) {
                this.uploadThread = new UploadWorker(this);
                for (UploadTask task : tasks) {
                    this.uploadThread.enqueue(task);
                }
                startForeground(1, buildNotification(new File(tasks.get(0).fileUri.getPath()).getName(), 0.0f, tasks.size()));
                this.uploadThread.start();
            } else {
                for (UploadTask task : tasks) {
                    this.uploadThread.enqueue(task);
                }
            }
        }
        return START_NOT_STICKY;
    }

    public final Notification buildNotification(String name, float percent, int count) {
        return new Notification.Builder(this, "upload")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("上传中（" + count + "）")
                .setContentText(name)
                .setProgress(100, (int) percent, false)
                .setOngoing(true)
                .build();
    }

    /** Writes the task's state, with mode and offset, to its own progress file and returns it. */
    public final File saveProgressToFile(UploadTask task, String mode, long offset) throws IOException {
        File file = task.taskFile != null ? task.taskFile : new File(this.progressDir, task.sessionId + ".task");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeUTF(task.fileUri.toString());
            out.writeUTF(task.extra);
            out.writeBoolean(task.deleteSourceAfterUpload);
            out.writeLong(offset);
            out.writeUTF(mode);
            out.writeBoolean(task.toWav);
            out.writeUTF(task.sessionId);
            out.writeLong(task.totalSize);
        }
        return file;
    }
}
