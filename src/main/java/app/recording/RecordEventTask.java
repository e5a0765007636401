/*
 * Main-thread task queued by AudioRecorder.notifyState. Kind 0 reports the current state to
 * PlayerStateLogger. Any other kind runs the finish path: it logs status 5 and posts a
 * RecordFinishHandler on the result listener's web view with the duration, the ids and the
 * listener's file. Recorder fields are read when the task runs, not when it was posted.
 */
package app.recording;

import app.util.FileNameUtil;

import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import app.bridge.PlayerStateLogger;
import app.bridge.RecordFinishHandler;
import app.bridge.ResultListener;
import cn.norvotro.aida.MainActivity;

import java.io.File;

public final class RecordEventTask implements Runnable {
    public final AudioRecorder recorder;
    public final int kind;
    public RecordEventTask(AudioRecorder recorder, int kind) {
        this.kind = kind;
        this.recorder = recorder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0: {
                AudioRecorder owner = this.recorder;
                PlayerStateLogger stateListener = owner.listener;
                String sessionId = owner.sessionId;
                String userId = owner.userId;
                int status = owner.state;
                // Only a null check: logStateChange is static, and notifyState posts kind 0 only
                // when a listener is set.
                stateListener.getClass();
                PlayerStateLogger.logStateChange(sessionId, status, userId);
                break;
            }
            default: {
                Log.d("h", "onStateChange inner: " + FileNameUtil.stateName(recorder.state) + " FINISH duration: " + (recorder.durationMillis / 1000));
                AudioRecorder owner = recorder;
                if (owner.listener != null) {
                    PlayerStateLogger.logStateChange(owner.sessionId, 5, owner.userId);
                }
                ResultListener request = recorder.resultListener;
                if (request != null) {
                    File file = recorder.recordFile;
                    String sessionId = recorder.sessionId;
                    String userId = recorder.userId;

                    // Milliseconds truncated to whole seconds, so 65999 becomes 65.
                    long duration = recorder.durationMillis / 1000;
                    Log.i("r0.a", "录音文件结束： " + file.getAbsolutePath() + " duration " + duration);

                    Handler handler = ((WebView) request.webView).getHandler();
                    WebView webView = (WebView) request.webView;
                    // The file handed on is the listener's recordFile; the recorder's own file
                    // appears only in the log line above.
                    File audioFile = (File) request.recordFile;
                    handler.post(new RecordFinishHandler(webView, duration, audioFile, sessionId, userId, (MainActivity) request.activity));
                } else {
                    Log.d("h", "recordResultListener is null, duration: " + (recorder.durationMillis / 1000));
                }
                break;
            }
        }

    }



}
