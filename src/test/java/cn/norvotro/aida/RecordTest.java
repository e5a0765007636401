/*
 * Tests recording through the "Sailer" bridge against a fake microphone, plus the recorder's file
 * merging and session recovery. The Js shadow logs every script sent to the page so callbacks can
 * be counted; setUp installs an AudioRecord source that writes known samples into both the read
 * buffer and `fed`, so the saved WAV body can be compared byte for byte with what was captured.
 * `target` caps how many bytes the source hands out and `broken` makes reads throw; both are
 * volatile because the recorder's thread reads them. tearDown waits for any recorder thread left
 * running.
 */
package cn.norvotro.aida;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.*;
import android.webkit.*;

import app.bridge.WebBridge;
import app.recording.AudioRecorder;

import cn.norvotro.aida.util.UploadService;
import cn.norvotro.aida.util.audio.RecordServiceX;

import java.io.*;
import java.nio.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.locks.LockSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordTest.Js.class)
public class RecordTest {
    /** Keeps the scripts sent to the page. */
    @Implements(WebView.class)
    public static class Js extends ShadowWebView {
        /**
         * Static, so setUp clears it before each test.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            calls.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Full permission names in the order the app must request them; missingPermissionsAskFirst
     * compares the request array with this one.
     */
    static final String[] PERMS = Arrays.stream(("FOREGROUND_SERVICE_MICROPHONE FOREGROUND_SERVICE FOREGROUND_SERVICE_DATA_SYNC"
            + " RECORD_AUDIO MODIFY_AUDIO_SETTINGS READ_MEDIA_AUDIO READ_EXTERNAL_STORAGE POST_NOTIFICATIONS").split(" "))
            .map(p -> "android.permission." + p).toArray(String[]::new);
    /**
     * Bytes per feeding step: 960 samples of 16 bits, handed out in three reads of 640 bytes.
     */
    static final int PART = 1920;
    final Host host = new Host();
    final ByteArrayOutputStream fed = new ByteArrayOutputStream();
    volatile int target = PART;
    volatile boolean broken;
    MainActivity act;
    File files;
    WebBridge sailer;

    /** The microphone: samples 1000..1006 until `target` bytes are fed, then slow empty reads. */
    @Before
    public void setUp() {
        Js.calls.clear();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                if (broken) {
                    throw new IllegalStateException();
                }
                synchronized (fed) {
                    int n = 0;
                    // Each read gives at most 640 bytes and stops at `target`; sample i is 1000 +
                    // i mod 7, stored little-endian, so fed size 0 gives 1000, size 12 gives 1006
                    // and size 14 gives 1000 again.
                    for (; n < 640 && fed.size() < target; n += 2) {
                        int s = 1000 + fed.size() / 2 % 7;
                        fed.write(b[off + n] = (byte) s);
                        fed.write(b[off + n + 1] = (byte) (s >> 8));
                    }
                    if (n > 0) {
                        return n;
                    }
                }
                // With the target met, a read waits 50 ms and returns 0 so the recorder's read
                // loop does not spin.
                LockSupport.parkNanos(50000000);
                return 0;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        var r = AudioRecorder.instance;
        if (r != null && r.recordThread != null) {
            // Sets the recorder's state field to 4 and waits up to 5 s for its thread before the
            // next test.
            r.state = 4;
            r.recordThread.join(5000);
        }
    }

    void launch(boolean granted) throws Exception {
        if (granted) {
            shadowOf(host.app).grantPermissions(PERMS);
        }
        act = host.launch(new Intent(Intent.ACTION_MAIN));
        files = act.getFilesDir();
        sailer = (WebBridge) shadowOf(act.webView).getJavascriptInterface("Sailer");
    }

    void record(String extra) throws Exception {
        launch(true);
        // With permissions held startRecord returns true; settle then delivers the service start
        // that begins capture.
        assertTrue(sailer.startRecord("a.wav", extra));
        host.settle();
        await(PART);
    }

    void await(int bytes) throws Exception {
        // Polls every 5 ms and fails if `fed` has not reached the count within 10 s.
        for (long end = System.currentTimeMillis() + 10000; fed.size() < bytes; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** stopRecord, as Host.settle would run it but leaving the upload unrun. */
    void stopAndCheck() throws Exception {
        // The stop's service intent is handed to the existing RecordServiceX by hand, because
        // settle would also start the UploadService that follows and this check needs that intent
        // still queued.
        sailer.stopRecord();
        host.services.get(RecordServiceX.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 9);
        AudioRecorder.getInstance().recordThread.join(10000);
        idle();
        File wav = new File(files, "audio/a.wav");
        byte[] b = Files.readAllBytes(wav.toPath());
        var h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Expected header per the WAV format: RIFF size is file length minus 8, a 16-byte fmt
        // chunk, 0x10001 packs PCM format 1 and one channel, 16000 Hz, 32000 bytes per second,
        // 0x100002 packs block align 2 and 16 bits, then the data length, file length minus 44.
        h.put("RIFF".getBytes()).putInt(b.length - 8).put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001)
                .putInt(16000).putInt(32000).putInt(0x100002).put("data".getBytes()).putInt(b.length - 44);
        assertArrayEquals(h.array(), Arrays.copyOf(b, 44));
        // The body must equal every byte the source fed, in order, so pausing and resuming neither
        // add nor drop audio.
        assertArrayEquals(fed.toByteArray(), Arrays.copyOfRange(b, 44, b.length));
        assertEquals(0, new File(files, "audio_tmp").list().length);
        assertFalse(new File(wav + ".session").exists());
        // Exactly one finish callback, then the upload start carries the file's URI and the extra
        // given to startRecord.
        assertEquals(1, Js.calls.stream().filter(c -> c.startsWith("SailerCallback.onRecordFinished(")).count());
        var upload = shadowOf(host.app).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(Uri.fromFile(wav), upload.getParcelableExtra("uri"));
        assertEquals("u1", upload.getStringExtra("extra"));
    }

    void click(int button) throws Exception {
        // Without permissions startRecord returns false and shows a dialog; -1 and -2 are
        // AlertDialog's positive and negative button ids.
        assertFalse(sailer.startRecord("a.wav", "{}"));
        host.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void missingPermissionsAskFirst() throws Exception {
        launch(false);
        // Declining shows the toast and requests nothing.
        click(-2);
        assertEquals("您可以在设置中手动开启麦克风和数据同步权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getLastRequestedPermission());
        click(-1);
        var request = shadowOf(act).getLastRequestedPermission();
        assertArrayEquals(PERMS, request.requestedPermissions);
        // Accepting requests all of PERMS but starts no service until the result arrives; the
        // all-zero result array means every permission granted, after which capture starts.
        assertNull(shadowOf(host.app).peekNextStartedService());
        shadowOf(host.app).grantPermissions(PERMS);
        act.onRequestPermissionsResult(request.requestCode, PERMS, new int[PERMS.length]);
        host.settle();
        await(PART);
    }

    @Test
    public void soundLevelReachesThePage() throws Exception {
        record("{}");
        host.settle();
        // The constant sample pattern fed during recording gives this fixed level.
        assertTrue(Js.calls.contains("SailerCallback.onSoundSize(60);"));
    }

    @Test
    public void pauseResumeStopMakesOneWav() throws Exception {
        record("u1");
        sailer.pauseRecord();
        host.settle();
        sailer.resumeRecord();
        // Raising the target only after resuming makes the source feed the second 1920 bytes while
        // the recorder runs again.
        target = 2 * PART;
        host.settle();
        await(2 * PART);
        stopAndCheck();
    }

    @Test
    public void stopWhilePausedFinishes() throws Exception {
        record("u1");
        sailer.pauseRecord();
        host.settle();
        // Stopping while paused still yields a complete WAV of the first 1920 bytes.
        stopAndCheck();
    }

    @Test
    public void purgeStaysInTheAudioFolder() throws Exception {
        launch(true);
        File wav = Files.write(new File(files, "audio/a.wav").toPath(), new byte[44]).toFile();
        File x = Files.write(new File(files, "x").toPath(), new byte[1]).toFile();
        sailer.purgeRecord("a.wav");
        // "../x" would resolve to a file outside the audio folder, which must survive.
        sailer.purgeRecord("../x");
        host.settle();
        assertFalse(wav.exists());
        assertTrue(x.exists());
    }

    @Test
    public void failingCaptureReachesThePage() throws Exception {
        broken = true;
        launch(true);
        sailer.startRecord("a.wav", "{}");
        host.settle();
        // Every read throws; after the thread ends, the page gets the error callback and the
        // AudioRecord reports itself uninitialized.
        AudioRecorder.getInstance().recordThread.join(10000);
        host.settle();
        assertTrue(Js.calls.contains("SailerCallback.onRecordError(\"录音失败\");"));
        assertEquals(AudioRecord.STATE_UNINITIALIZED, AudioRecorder.getInstance().recordThread.audioRecord.getState());
    }

    @Test
    public void mergeOntoFullStorageFailsAndKeepsTheParts() throws Exception {
        File part = Files.write(Files.createTempFile("part", ".pcm"), new byte[20000]).toFile();
        // /dev/full fails every write for lack of space, so the merge returns false and the part
        // file is kept.
        assertFalse(AudioRecorder.mergeFiles(new File("/dev/full"), new ArrayList<>(List.of(part))));
        assertTrue(part.exists());
    }

    @Test
    public void firstPageLoadRecoversTheNewestSession() throws Exception {
        launch(true);
        File audio = act.audioDir;
        File tmp = new File(files, "audio_tmp");
        File old = Files.write(new File(audio, "a.wav.session").toPath(), new byte[1]).toFile();
        // An older session with a far-past modification time; b.wav's session, written below, is
        // newer.
        old.setLastModified(1000000L);
        AudioRecorder left = new AudioRecorder();
        left.recordFile = new File(audio, "b.wav");
        left.sessionFile = new File(audio, "b.wav.session");
        left.userId = "u2";
        Files.write(left.recordFile.toPath(), new byte[]{1, 2});
        // Parts 3.pcm and 4.pcm hold one byte each, so the merge must append 3 and 4 after b.wav's
        // 1, 2.
        for (int i = 3; i < 5; i++) {
            left.tempFiles.add(Files.write(new File(tmp, i + ".pcm").toPath(), new byte[]{(byte) i}).toFile());
        }
        left.saveSession();
        // Recovery runs on the page-finished callback: the newest session is rebuilt, the older
        // session file deleted, the temp folder emptied and the page told the file name and user
        // id.
        act.webView.getWebViewClient().onPageFinished(act.webView, shadowOf(act.webView).getLastLoadedUrl());
        host.settle();
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(left.recordFile.toPath()));
        assertFalse(old.exists());
        assertEquals(0, tmp.list().length);
        assertTrue(Js.calls.contains("SailerCallback.onRecordSessionRecover(\"b.wav\",\"u2\");"));
    }
}
