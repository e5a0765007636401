package app.tasks;

import cn.norvotro.aida.MainActivity;

/**
 * Kind 14 clears the web view's cache before an update.
 */
public final class CleanupTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public CleanupTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.webView.clearCache(true);
    }
}
