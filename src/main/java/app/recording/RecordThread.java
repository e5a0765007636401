/*
 * Background thread for one recording run: the constructor opens a mono 16-bit 16000 Hz microphone
 * AudioRecord, and run streams it into the recorder's tempFile while state stays 2. Afterwards it
 * releases the microphone, merges the parts into recordFile, adds the WAV header at state 4 and
 * reports the new state. A failure resets state to 1 and posts an error to the UI. The recorder's
 * format must be set before construction.
 */
package app.recording;

import app.util.FileNameUtil;

import app.actions.ActivityTask;

import android.media.AudioRecord;
import android.util.Log;

import java.io.FileOutputStream;

import app.mapping.CodeMapper;

public final class RecordThread extends Thread {
    public final AudioRecorder recorder;
    public final int bufferSize;
    public final AudioRecord audioRecord;
    public RecordThread(AudioRecorder recorder) {
        this.recorder = recorder;
        recorder.format.getClass();
        recorder.format.getClass();
        recorder.format.getClass();
        int sampleRate = 16000;
        // 16, 2 and 1 are AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT and
        // MediaRecorder.AudioSource.MIC.
        int channelConfig = 16;
        int audioEncoding = 2;
        int audioSource = 1;
        // Thirty times the platform minimum, used both as the AudioRecord buffer and as the size
        // of each read.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding) * 30;
        Log.d("h", String.format("record buffer size = %.2fM", new Object[]{Float.valueOf((((float) bufferSize) * 1.0f) / 1024.0f / 1024.0f)}));
        recorder.format.getClass();
        Log.i("h", "mic audioRecord");
        recorder.format.getClass();
        recorder.format.getClass();
        recorder.format.getClass();
        this.audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioEncoding, bufferSize);
        Log.i("h", "mic 2 audioRecord");
    }

    @Override
    public final void run() {
        super.run();
        // A format whose mapped code is neither 1 nor 2 ends the thread before the microphone
        // starts or any state is reported.
        int mode = CodeMapper.map(this.recorder.format.format);
        if (mode != 1 && mode != 2) {
            Log.e("h", "error!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!11");
            return;
        }
        this.recorder.notifyState();
        Log.d("h", "开始录制 Pcm");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(this.recorder.tempFile);
            // The part is listed and the session saved before capture starts, so the saved list
            // already names it.
            this.recorder.tempFiles.add(this.recorder.tempFile);
            this.recorder.saveSession();
            this.audioRecord.startRecording();
            int size = bufferSize;
            byte[] buffer = new byte[size];
            int pos = 0;
            // state is volatile, so a change from another thread ends the loop once the read in
            // progress returns.
            while (this.recorder.state == 2) {
                int read = this.audioRecord.read(buffer, 0, size);
                System.out.println(FileNameUtil.stateName(this.recorder.state) + " cuurrnt  read " + read + " templ file " + this.recorder.tempFile);
                if (read > 0) {
                    AudioRecorder.notifyData(this.recorder, pos, buffer, read);
                    pos += read;
                    stream.write(buffer, 0, read);
                    stream.flush();
                }
            }
            this.audioRecord.stop();
            this.audioRecord.release();
            AudioRecorder.finishMerge(this.recorder);
            // Clearing here also drops from the list any parts that failed to merge.
            this.recorder.tempFiles.clear();
            if (this.recorder.state == 4) {
                this.recorder.writeWavHeader();
            }
            this.recorder.notifyState();
        } catch (Throwable e) {
            Log.e("h", e.getMessage(), e);
            // the microphone is let go whatever failed; a second release does nothing
            this.audioRecord.release();
            this.recorder.state = 1;
            AudioRecorder owner = this.recorder;
            if (owner.listener != null) {
                owner.mainHandler.post(new ActivityTask(owner, "录音失败", 7, false));
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable closeError) {
                    Log.e("h", closeError.getMessage(), closeError);
                }
            }
        }
        // State 3 is kept; every other ending state, including 4 after a finish, falls back to 1.
        if (this.recorder.state != 3) {
            Log.d("h", "录音结束");
            this.recorder.state = 1;
        }
    }
}
