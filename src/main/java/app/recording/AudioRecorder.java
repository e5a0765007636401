/*
 * Holds the process-wide recording session that RecordThread and the main-thread tasks share:
 * listeners, format, files and timing. RecordThread writes raw PCM into tempFile, lists it in
 * tempFiles and persists the session. After its loop, finishMerge appends every part to recordFile
 * and deletes the parts, then writeWavHeader stamps a header on it. notifyState keeps the duration
 * in step with each state change and posts listener work to the main looper. The volatile fields
 * carry state between the threads.
 */
package app.recording;

import app.util.FileNameUtil;

import app.actions.ActivityTask;
import app.notify.NotifyDataTask;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import app.bridge.PlayerStateLogger;
import app.bridge.SoundEventNotifier;
import app.bridge.ResultListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.util.ByteUtils;
import app.mapping.CodeMapper;

public final class AudioRecorder {

  // 回调listener
  public PlayerStateLogger listener;

  // 录音数据回调listener
  public PlayerStateLogger playerListener;

  public RecordFormat format;

  public ResultListener resultListener;

  // 录制线程
  public RecordThread recordThread;

  /**
   * Recording state code, starting at 1. RecordThread reads the microphone only while it is 2 and
   * adds the WAV header at 4; notifyState checks 3 and 4 directly.
   */
  public volatile int state = 1;

  public volatile long startTimeMillis = 0L;

  /**
   * Milliseconds recorded, summed by notifyState over every resumed stretch.
   */
  public volatile long durationMillis = 0L;

  /**
   * Start of the open stretch, or 0 when none is open, so a repeated pause is not counted twice.
   */
  public volatile long resumeTimeMillis = 0L;

  // 实例对象
  public static volatile AudioRecorder instance;

  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  // 录制文件
  public File recordFile = null;
  public File sessionFile = null;
  public File tempFile = null;
  /**
   * Parts in recording order; mergeFiles appends them in that order and empties the list once it
   * has deleted them.
   */
  public final ArrayList<File> tempFiles = new ArrayList<>();


  public String sessionId;

  public String userId;

  public final Object lock = new Object();


  /**
   * Double-checked locking; the volatile field makes the instance built inside the lock visible to
   * threads that skip the lock.
   */
  public static AudioRecorder getInstance() {
    if (instance == null) {
      synchronized (AudioRecorder.class) {
        if (instance == null) {
          instance = new AudioRecorder();
        }
      }
    }
    return instance;
  }

  /**
   * Runs on the recording thread once per chunk; pos is the byte offset of data since the run
   * began.
   */
  public static void notifyData(AudioRecorder recorder, int pos, byte[] data, int len) {
    Log.d("h", "on Data pos: " + pos + " len: " + len);
    if (recorder.playerListener == null) {
      return;
    }
    recorder.mainHandler.post(new NotifyDataTask(recorder, pos, data, len));
  }


  public final void notifyState() {
    Log.i("h", "notifyStatex 1: " + FileNameUtil.stateName(this.state) + " duration " + this.durationMillis);

    // Mapped code 1 opens a stretch and 2 or 3 closes it: a stretch opened at 10000 ms and closed
    // at 13500 ms adds 3500 to durationMillis.
    int mapped = CodeMapper.map(this.state);
    if (mapped == 1) {
      this.resumeTimeMillis = System.currentTimeMillis();
    } else if (mapped == 2 || mapped == 3) {
      if (this.resumeTimeMillis > 0L) {
        this.durationMillis = (System.currentTimeMillis() - resumeTimeMillis) + this.durationMillis;
        this.resumeTimeMillis = 0L;
      }
    }

    Log.i("h", "notifyStatex 2: " + FileNameUtil.stateName(this.state) + " duration " + this.durationMillis);

    // 通知录制状态
    if (this.listener != null) {
      mainHandler.post(new RecordEventTask(this, 0));
    }

    // 通知播放器状态
    if (state == 4 || state == 3) {
      PlayerStateLogger player = this.playerListener;
      if (player != null) {
        WebView webView = player.webView;
        webView.getHandler().post(new SoundEventNotifier(webView, 0));
      }
    }

    // Posted to the same handler after any kind 0 task, so the state report runs before the finish
    // path.
    if (state == 4) {
      Log.d("h", "录音结束 file: %s" + recordFile.getAbsolutePath());
      mainHandler.post(new RecordEventTask(this, 1));
    }
  }

  public final void saveSession() {
    // Writes the recordFile path, then userId, then tempFiles; a reader must take them back in
    // that order. Failures, a null field included, are only logged.
    try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(sessionFile))) {
      oos.writeUTF(recordFile.toString());
      oos.writeUTF(userId);
      oos.writeObject(tempFiles);
    } catch (Throwable e) {
      Log.e("h", e.getMessage(), e);
    }
  }

  /**
   * Appends each existing part to file without truncating what file holds. A null or empty list
   * returns true and changes nothing. An IOException while writing, or a failed final close,
   * returns false and keeps the parts; only full success deletes them and clears the list.
   */
  public static boolean mergeFiles(File file, List<File> list) {
    if (file != null && list != null && list.size() > 0) {
      BufferedOutputStream bufferedOutputStream = null;
      FileOutputStream fileOutputStream = null;
      byte[] buffer = new byte[1024];
      try {
        fileOutputStream = new FileOutputStream(file, true);
        bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        for (int i = 0; i < list.size(); i++) {
          File part = list.get(i);
          if (part.exists() && part.isFile()) {
            boolean writing = false;
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(part))) {
              while (true) {
                int read = bufferedInputStream.read(buffer);
                if (read <= 0) {
                  break;
                }
                writing = true;
                bufferedOutputStream.write(buffer, 0, read);
                writing = false;
              }
            } catch (Throwable error) {
              Log.e("h", error.getMessage(), error);
              // a failed write to the output fails the merge below; a failed read skips the part
              if (writing) {
                throw error;
              }
            }
          }
        }
      } catch (Exception e) {
        Log.e("h", e.getMessage(), e);
        try {
          if (bufferedOutputStream != null) {
            bufferedOutputStream.close();
          }
          if (fileOutputStream != null) {
            fileOutputStream.close();
          }
        } catch (IOException closeError) {
          closeError.printStackTrace();
        }
        return false;
      } catch (Throwable fatal) {
        try {
          if (bufferedOutputStream != null) {
            bufferedOutputStream.close();
          }
          if (fileOutputStream != null) {
            fileOutputStream.close();
          }
        } catch (IOException closeError) {
          closeError.printStackTrace();
        }
        throw fatal;
      }

      try {
        bufferedOutputStream.close();
        fileOutputStream.close();
      } catch (IOException closeError) {
        // the buffered bytes could not be written: the parts stay
        closeError.printStackTrace();
        return false;
      }


      for (int i = 0; i < list.size(); i++) {
        File part = list.get(i);
        if (part.exists() && part.isFile()) {
          part.delete();
        }
      }
      list.clear();
    }

    return true;
  }

  public static void finishMerge(AudioRecorder recorder) {
    boolean mergeSuccess = mergeFiles(recorder.recordFile, recorder.tempFiles);
    if (!mergeSuccess && recorder.listener != null) {
      recorder.mainHandler.post(new ActivityTask(recorder, "合并失败", 7, false));
    }
    Log.i("h", "录音文件合并完成！ path: " + recorder.recordFile.getAbsoluteFile() + "； 大小" + recorder.recordFile.length() + " mergeSuccess: " + mergeSuccess);
  }

  // 写入wav文件头
  public final void writeWavHeader() {
    if (this.recordFile == null || !this.recordFile.exists() || !this.recordFile.isFile() || this.recordFile.length() == 0) {
      return;
    }
    // Sizes come from the whole file length: 32044 bytes give a RIFF size of 32036 and a data size
    // of 32000. The int cast holds only below 2 GiB.
    int length = (int) this.recordFile.length();
    // These calls only throw when format is null; no header value is taken from it.
    format.getClass();
    format.getClass();
    format.getClass();
    short channels = ((short) 1);
    short bitsPerSample = ((short) 16);
    short blockAlign = (short) ((channels * bitsPerSample) / 8);
    // 44 little-endian bytes: the RIFF size, WAVE, and a 16-byte fmt chunk with PCM code 1, one
    // channel, 16000 Hz, byte rate 16000 × 16 × 1 / 8 = 32000, block align 2 and 16 bits, then the
    // data size.
    byte[] header = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat("RIFF".getBytes(), ByteUtils.intToLittleEndian(length - 8)), "WAVE".getBytes()), "fmt ".getBytes()), ByteUtils.intToLittleEndian(16)), new byte[]{(byte) 1, (byte) 0}), new byte[]{(byte) channels, (byte) (channels >> 8)}), ByteUtils.intToLittleEndian(16000)), ByteUtils.intToLittleEndian(16000 * bitsPerSample * channels / 8)), new byte[]{(byte) blockAlign, (byte) (blockAlign >> 8)}), new byte[]{(byte) bitsPerSample, (byte) (bitsPerSample >> 8)}), "data".getBytes()), ByteUtils.intToLittleEndian(length - 44));
    if (this.recordFile == null || !this.recordFile.exists() || !this.recordFile.isFile()) {
      return;
    }

    RandomAccessFile randomAccessFile = null;
    try {
      randomAccessFile = new RandomAccessFile(this.recordFile, "rw");
      // The header replaces the first 44 bytes in place; the file length stays the same.
      randomAccessFile.seek(0L);
      randomAccessFile.write(header);
      randomAccessFile.close();
    } catch (Exception e) {
      Log.e("z", e.getMessage(), e);
    } finally {
      if (randomAccessFile != null) {
        try {
          randomAccessFile.close();
        } catch (IOException closeError) {
          Log.e("z", closeError.getMessage(), closeError);
        }
      }
    }
  }


  public final String newTempFilePath() {
    String filePath = this.format.filePath;
    File file = null;
    if (filePath != null) {
      int length = filePath.length();
      for (int i = 0; i < length; i++) {
        if (!Character.isWhitespace(filePath.charAt(i))) {
          file = new File(filePath);
          break;
        }
      }
    }
    // A blank or null filePath, or a directory that cannot be made, is only logged; the path is
    // still returned.
    if (file == null || (!(file.exists() ? file.isDirectory() : file.mkdirs()))) {
      Log.e("h", "文件夹创建失败：%s" + filePath);
    }

    Locale.getDefault();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE);
    // Names have one-second resolution, so two calls within one second return the same path.
    String fileName = "record_tmp_" + sdf.format(new Date());

    Locale.getDefault();
    return filePath + "/" + fileName + ".pcm";
  }

}
