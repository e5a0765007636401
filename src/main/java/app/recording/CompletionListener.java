/*
 * When playback reaches its end, cancels the controller's position timer and clears the field so
 * no more position ticks are posted; the MediaPlayer itself is left as it is.
 */
package app.recording;

import android.media.MediaPlayer;

import java.util.Timer;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final PlayerController controller;

    public CompletionListener(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        PlayerController playerController = this.controller;
        Timer timer = playerController.timer;
        if (timer != null) {
            timer.cancel();
            playerController.timer = null;
        }
    }
}
