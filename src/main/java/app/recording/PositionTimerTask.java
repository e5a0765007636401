/*
 * Timer tick that reads the controller's playback position and posts it, in whole seconds, to the
 * web view's handler as a SoundEventNotifier. Once the controller has no player, the tick returns
 * without posting.
 */
package app.recording;

import android.webkit.WebView;

import app.web.ScriptCaller;
import app.bridge.SoundEventNotifier;

import java.util.TimerTask;

public final class PositionTimerTask extends TimerTask {
    public final PlayerController owner;
    public final ScriptCaller webViewHolder;

    public PositionTimerTask(PlayerController playerController, ScriptCaller webViewHolder) {
        this.owner = playerController;
        this.webViewHolder = webViewHolder;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        ScriptCaller holder = this.webViewHolder;
        if (holder != null) {
            int nowSecs;
            // stop() releases the player under this lock, so a tick never reads a released one
            synchronized (this.owner) {
                if (this.owner.mediaPlayer == null) {
                    return;
                }
                // Integer division drops the fraction: 2999 ms is reported as 2.
                nowSecs = this.owner.mediaPlayer.getCurrentPosition() / 1000;
            }
            WebView webView = (WebView) holder.webView;
            webView.getHandler().post(new SoundEventNotifier(nowSecs, webView));
        }
    }
}
