/*
 * Robolectric tests of uploads to the stub server, started from a finished recording, from a
 * shared ACTION_SEND stream, or through UploadService.startUpload. Each test checks the bytes the
 * server stored and the JavaScript callback the WebView evaluated last. Where relevant, a test
 * also checks the progress files in files/upload_tasks and the .del mark next to an uploaded
 * recording. Large files go in 8 MiB segments. Segments the server drops are resent after the
 * commit reports them missing. A stopped upload resumes from its saved progress, and the session
 * cookie travels with every /upload/ request.
 */
package cn.norvotro.aida;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.CookieManager;

import app.bridge.RecordFinishHandler;
import app.bridge.ApiClient;
import app.bridge.SegmentUploadTask;
import app.bridge.UploadTask;
import app.bridge.UploadWorker;

import cn.norvotro.aida.util.UploadService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.bridge.SegmentCallback;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * 1 << 20 = 1048576 bytes.
     */
    static final int MIB = 1 << 20;
    final Host host = new Host();
    /**
     * Set by launch; page and progressFiles read it, so launch must run first.
     */
    MainActivity a;

    @After
    public void tearDown() {
        host.stop();
    }

    MainActivity launch(Intent intent) throws Exception {
        host.withServer();
        return a = host.launch(intent);
    }

    static byte[] write(File f, int size) throws Exception {
        byte[] b = new byte[size];
        // Seeding with the size makes the bytes repeatable; two files of equal size get identical
        // content.
        new Random(size).nextBytes(b);
        Files.write(f.toPath(), b);
        return b;
    }

    byte[] stored(String name) throws Exception {
        // Where the server writes a committed upload under its file name.
        return Files.readAllBytes(new File(host.serverStore, name).toPath());
    }

    String page() {
        // The most recent script the app evaluated in the page, that is, the last callback it
        // sent.
        return shadowOf(a.webView).getLastEvaluatedJavascript();
    }

    File[] progressFiles() {
        // One file per upload whose progress is saved; an empty array means nothing is left to
        // resume.
        return new File(a.getFilesDir(), "upload_tasks").listFiles();
    }

    @Test
    public void finishedRecordingIsUploadedAndMarked() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // 300000 bytes is below 8 MiB, so the upload fits in one segment.
        byte[] data = write(new File(a.audioDir, "r1.wav"), 300000);
        // Runs the handler on the test thread; settle then lets the upload it starts finish.
        new RecordFinishHandler(a.webView, 5, a.audioDir, "r1.wav", "{\"k\":1}", a).run();
        host.settle();
        assertArrayEquals(data, stored("r1.wav"));
        // The progress file is removed once the upload has completed.
        assertEquals(0, progressFiles().length);
        // A recording from the app's own audio folder gets a .del marker after upload.
        assertTrue(new File(a.audioDir, "r1.wav.del").exists());
        assertEquals("SailerCallback.onUploadDone(\"r1.wav\",1);", page());
    }

    /** Another app's provider: content://share/<path> opens the file at path. */
    public static final class Share extends ContentProvider {
        public boolean onCreate() { return true; }
        public ParcelFileDescriptor openFile(Uri u, String m) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(u.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only openFile is exercised; the other provider methods return null or 0.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void sharedFileIsUploadedWithoutMark() throws Exception {
        File f = new File(Files.createTempDirectory("share").toFile(), "s.m4a");
        byte[] data = write(f, 5000);
        Robolectric.setupContentProvider(Share.class, "share");
        Uri uri = Uri.parse("content://share" + f.getPath());
        launch(new Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, uri));
        // No settle call here: the assertion relies on the launch having completed the upload.
        assertArrayEquals(data, stored("s.m4a"));
        // A file received from another app gets no .del marker.
        assertFalse(new File(a.audioDir, "s.m4a.del").exists());
        assertEquals("SailerCallback.onUploadDone(\"s.m4a\",1);", page());
    }

    @Test
    public void bigFileGoesInSegmentsAndLostOneIsResent() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        File f = new File(a.audioDir, "big.wav");
        // 17 MiB splits into segments at 0, 8 MiB and 16 MiB, the last one 1 MiB long.
        byte[] data = write(f, 17 * MIB);
        // The segment at 8 MiB is acknowledged but not stored, so the commit reports the gap pos
        // 8388608, len 8388608.
        host.server.lose.add(8L * MIB);
        UploadService.startUpload(a, Uri.fromFile(f), "{}", false);
        host.settle();
        // three segments, the commit, and the re-sent range
        assertEquals(5, host.server.cookies.size());
        assertArrayEquals(data, stored("big.wav"));
        assertEquals("SailerCallback.onUploadDone(\"big.wav\",1);", page());
    }

    @Test
    public void refusedCommitAndMissingSourceReachThePageAsErrors() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        File f = new File(a.audioDir, "empty.wav");
        // A zero-byte file gives the server no ranges, so the commit answers with "no data
        // received for sid".
        write(f, 0);
        UploadService.startUpload(a, Uri.fromFile(f), "{}", false);
        host.settle();
        // Passing page() as the message shows the actual callback if the prefix does not match.
        assertTrue(page(), page().startsWith("SailerCallback.onUploadError(\"empty.wav\",\"no data received for sid "));
        // gone.wav was never written, so opening it fails and the exception text reaches the page.
        UploadService.startUpload(a, Uri.fromFile(new File(a.audioDir, "gone.wav")), "{}", false);
        host.settle();
        assertTrue(page(), page().startsWith("SailerCallback.onUploadError(\"gone.wav\",\"java.io.FileNotFoundException"));
    }

    /** The state a stopped upload of uri leaves: its first segment sent and its progress saved; then the app starts again. */
    void stopAfterFirstSegmentAndResume(Uri uri, String name, byte[] data) throws Exception {
        // The running UploadService, whose worker the segment callback reports to.
        UploadService service = (UploadService) host.services.get(UploadService.class);
        UploadTask task = new UploadTask(uri, "{}", false, 0, null, null, false, "sid-" + name, data.length);
        // Sends only the first 8 MiB at position 0 under sid-<name>, synchronously, with a
        // callback that saves progress as a real stopped upload would.
        new SegmentUploadTask(ApiClient.instance, Arrays.copyOf(data, 8 * MIB), 8 * MIB, "{}", "sid-" + name, data.length,
                name, 0, a.getString(R.string.upload_segment_url), new SegmentCallback(new UploadWorker(service), 0, task, 8 * MIB)).run();
        // Exactly one saved progress entry must exist before the restart.
        assertEquals(1, progressFiles().length);
        // Starts the service again with action_type 3, and settling lets it continue from the
        // saved progress.
        a.startService(new Intent(a, UploadService.class).putExtra("action_type", 3));
        host.settle();
    }

    @Test
    public void stoppedUploadResumesFromSavedOffset() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        File f = new File(a.audioDir, "long.wav");
        byte[] data = write(f, 17 * MIB);
        stopAfterFirstSegmentAndResume(Uri.fromFile(f), "long.wav", data);
        // the saved segment, the two left, the commit: nothing sent twice
        assertEquals(4, host.server.cookies.size());
        assertArrayEquals(data, stored("long.wav"));
        // Finishing the resumed upload removes its progress file.
        assertEquals(0, progressFiles().length);
        assertEquals("SailerCallback.onUploadDone(\"long.wav\",1);", page());
    }

    @Test
    public void stoppedSharedUploadResumesIntoAWholeCopy() throws Exception {
        File f = new File(Files.createTempDirectory("share").toFile(), "s.m4a");
        byte[] data = write(f, 17 * MIB);
        Robolectric.setupContentProvider(Share.class, "share");
        launch(new Intent(Intent.ACTION_MAIN));
        // the last segment is lost, so the commit asks for it again out of the local copy
        host.server.lose.add(16L * MIB);
        stopAfterFirstSegmentAndResume(Uri.parse("content://share" + f.getPath()), "s.m4a", data);
        assertArrayEquals(data, stored("s.m4a"));
        // The resumed shared upload leaves a complete copy of the source in the audio folder.
        assertArrayEquals(data, Files.readAllBytes(new File(a.audioDir, "s.m4a").toPath()));
    }

    @Test
    public void sessionCookieGoesWithTheUploads() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        String base = a.getString(R.string.base_url);
        // The session cookie is set for the app's base URL in the WebView's cookie store.
        CookieManager.getInstance().setCookie(base, "session=abc123");
        // Simulates the page requesting base/user/my through the app's WebView client before any
        // upload starts.
        shadowOf(a.webView).getWebViewClient().shouldInterceptRequest(a.webView, base + "/user/my");
        File f = new File(a.audioDir, "c.wav");
        write(f, 1000);
        // 1000 bytes needs one segment and a commit, so two requests, each expected to carry
        // session=abc123.
        UploadService.startUpload(a, Uri.fromFile(f), "{}", false);
        host.settle();
        assertEquals(Arrays.asList("session=abc123", "session=abc123"), host.server.cookies);
    }
}
