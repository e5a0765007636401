package app.notify;

import app.bridge.SoundEventNotifier;
import app.recording.AudioRecorder;

/**
 * Tells the page the sound level of a block of 16-bit PCM data, in decibels of its mean square.
 */
public final class NotifyDataTask implements Runnable {
    public final AudioRecorder recorder;
    public final int pos;
    public final byte[] data;
    public final int len;

    public NotifyDataTask(AudioRecorder recorder, int pos, byte[] data, int len) {
        this.recorder = recorder;
        this.pos = pos;
        this.data = data;
        this.len = len;
    }

    @Override
    public final void run() {
        double sum = 0;
        int samples = this.len / 2;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((this.data[2 * i] & 0xff) | (this.data[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        int level = samples == 0 || sum == 0 ? 0 : (int) (10 * Math.log10(sum / samples));
        new SoundEventNotifier(this.recorder.playerListener.webView, level).run();
    }
}
