/*
 * Runnable that pushes one integer to a JavaScript callback on the WebView, with the callback
 * chosen by kind; script failures are only printed.
 */
package app.bridge;

import android.util.Log;
import android.webkit.WebView;

/**
 * Sound-event notifier. {@code kind=0}: SailerCallback.onSoundSize(value).
 * {@code kind=1}: SailerCallback.onPlayProgress(value).
 */
public final class SoundEventNotifier implements Runnable {

    public final int kind;
    public final WebView webView;
    public final int value;

    /**
     * Argument order selects the event: (WebView, int) builds kind 0 for sound size, while (int,
     * WebView) builds kind 1 for play progress. Swapping the arguments therefore changes which
     * callback fires.
     */
    public SoundEventNotifier(WebView webView, int value) {
        this.kind = 0;
        this.webView = webView;
        this.value = value;
    }

    public SoundEventNotifier(int value, WebView webView) {
        this.kind = 1;
        this.value = value;
        this.webView = webView;
    }

    @Override
    public final void run() {
        // Any kind other than 0 is treated as play progress.
        switch (this.kind) {
            case 0: {
                try {
                    this.webView.evaluateJavascript("SailerCallback.onSoundSize(" + this.value + ");", null);
                    Log.d("r0.a", "trigger SailerCallback.onSoundSize " + this.value);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return;
            }
            default: {
                try {
                    Log.d("j", "onPlayProgress: " + this.value);
                    this.webView.evaluateJavascript("SailerCallback.onPlayProgress(" + this.value + ");", null);
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }
                return;
            }
        }
    }
}
