package app.actions;

import app.bridge.NetworkTask;
import app.recording.AudioRecorder;

import cn.norvotro.aida.MainActivity;

import java.io.File;

/**
 * Kind 6 reloads {@code <dir>/assets/index.html} in the activity's web view. Kind 7 reports the
 * message to the page as a recording error of the recorder's session.
 */
public final class ActivityTask implements Runnable {
    public final Object target;
    public final Object arg;
    public final int kind;
    public final boolean flag;

    public ActivityTask(Object target, Object arg, int kind, boolean flag) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 6:
                MainActivity activity = (MainActivity) this.target;
                activity.webView.loadUrl(new File((File) this.arg, "assets/index.html").toURI().toString());
                return;
            default:
                AudioRecorder recorder = (AudioRecorder) this.target;
                new NetworkTask(recorder.listener.webView, (String) this.arg, recorder.sessionId, recorder.userId, 0).run();
        }
    }
}
