package cn.norvotro.aida.util.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.recording.AudioRecorder;
import app.recording.RecordFormat;
import app.recording.RecordThread;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Records through the AudioRecorder singleton. action_type 1 starts (name, extra), 2 stops,
 * 3 resumes, 4 pauses and 5 deletes the file at path. Runs in the foreground while recording.
 */
public final class RecordServiceX extends Service {
    public static final RecordFormat defaultConfig = new RecordFormat();

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        int action = intent == null ? 0 : intent.getIntExtra("action_type", 0);
        AudioRecorder recorder = AudioRecorder.getInstance();
        try {
            switch (action) {
                case 1: {
                    String name = intent.getStringExtra("name");
                    File audioDir = new File(getFilesDir(), "audio");
                    audioDir.mkdirs();
                    recorder.format = defaultConfig;
                    recorder.sessionId = name;
                    recorder.userId = intent.getStringExtra("extra");
                    recorder.recordFile = new File(audioDir, name);
                    // room for the WAV header that writeWavHeader overwrites
                    FileOutputStream out = new FileOutputStream(recorder.recordFile);
                    out.write(new byte[44]);
                    out.close();
                    recorder.sessionFile = new File(audioDir, name + ".session");
                    recorder.tempFiles.clear();
                    recorder.durationMillis = 0L;
                    recorder.resumeTimeMillis = 0L;
                    startForeground(2, buildNotification());
                    startThread(recorder);
                    break;
                }
                case 2:
                    if (recorder.state == 2) {
                        recorder.state = 4;
                    } else if (recorder.state == 3) {
                        // the paused capture may still be reading: its part must be merged first
                        recorder.recordThread.join();
                        recorder.state = 4;
                        recorder.writeWavHeader();
                        recorder.notifyState();
                        recorder.state = 1;
                    }
                    if (recorder.sessionFile != null) {
                        recorder.sessionFile.delete();
                    }
                    stopForeground(true);
                    stopSelf();
                    break;
                case 3:
                    recorder.recordThread.join();
                    startThread(recorder);
                    break;
                case 4:
                    recorder.state = 3;
                    break;
                case 5:
                    new File(intent.getStringExtra("path")).delete();
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            Log.e("RecordServiceX", "action " + action + " failed", e);
        }
        return START_NOT_STICKY;
    }

    public static void startThread(AudioRecorder recorder) {
        // set here, in order with pause and stop, not by the thread once it runs
        recorder.state = 2;
        recorder.tempFile = new File(recorder.newTempFilePath());
        recorder.recordThread = new RecordThread(recorder);
        recorder.recordThread.start();
    }

    public final Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("record", "录音", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(this, "record")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("录音中")
                .build();
    }
}
