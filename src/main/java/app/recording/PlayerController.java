/*
 * Wraps playback of one audio file for the activity. A Timer reports the position once a second
 * through PositionTimerTask. stop and each tick synchronize on this object, and CompletionListener
 * and stop both cancel the timer. Construction also points the shared AudioRecorder at new loggers
 * and the given result listener, so it changes global recording state as a side effect.
 */
package app.recording;

import android.media.MediaPlayer;

import app.web.ScriptCaller;
import app.bridge.PlayerStateLogger;
import app.bridge.ResultListener;
import cn.norvotro.aida.MainActivity;
import cn.norvotro.aida.util.audio.RecordServiceX;

import java.io.File;
import java.util.Timer;

public final class PlayerController {
    public final MainActivity activity;
    public final File audioFile;
    public MediaPlayer mediaPlayer;
    public Timer timer;
    public int state;

    /**
     * Changes the shared recorder's default format to code 2 (WAV in RecordFormat.toString()) and
     * its directory to file. It wires loggers of resultListener's web view and resultListener
     * itself into the AudioRecorder singleton as listeners. audioFile is only stored.
     */
    public PlayerController(MainActivity activity, File audioFile, File file, ResultListener resultListener) {
        this.playing = false;
        this.paused = false;
        this.state = 3;
        this.activity = activity;
        this.audioFile = audioFile;
        // defaultConfig is reached through the class, so these writes affect every later user of
        // that object.
        RecordFormat format = RecordServiceX.defaultConfig;
        format.format = 2;
        audioFile.toString();
        format.filePath = file.toString();
        PlayerStateLogger listener = new PlayerStateLogger(resultListener.webView);
        AudioRecorder.getInstance().listener = listener;
        ResultListener audioRecording = resultListener;
        AudioRecorder.getInstance().resultListener = audioRecording;
        PlayerStateLogger listener2 = new PlayerStateLogger(resultListener.webView);
        AudioRecorder.getInstance().playerListener = listener2;
    }

    public final void startPositionTimer(ScriptCaller webViewCaller) {
        if (webViewCaller == null) {
            return;
        }
        // Any running timer is cancelled first so that only one ticks; the new timer fires at once
        // and then every 1000 ms.
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
        }
        Timer timer2 = new Timer();
        this.timer = timer2;
        timer2.schedule(new PositionTimerTask(this, webViewCaller), 0L, 1000L);
    }

    public final synchronized void stop() {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        Timer timer = this.timer;
        if (timer != null) {
            timer.cancel();
            this.timer = null;
        }
        // Resets to 3, the same value the constructor starts with.
        this.state = 3;
    }

    public boolean playing = false;

    public boolean paused = false;
}
