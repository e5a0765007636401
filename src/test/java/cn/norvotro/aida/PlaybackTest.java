/*
 * Drives audio playback through the page bridge named "Sailer" and checks what reaches the page.
 * Each test launches the app via Host, writes a sound whose 20 s duration Robolectric's
 * MediaPlayer is told, then calls bridge methods and advances the main looper's clock. Progress is
 * read from the last script evaluated in the WebView; since the position timer runs on a real
 * thread, checks poll with real sleeps and idle the looper between them. tearDown stops playback
 * so that thread ends with the test.
 */
package cn.norvotro.aida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import app.bridge.WebBridge;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    final Host host = new Host();
    MainActivity activity;
    WebBridge sailer;

    @Before
    public void setUp() throws Exception {
        activity = host.launch(new Intent(Intent.ACTION_MAIN));
        media("a.wav");
        sailer = (WebBridge) shadowOf(activity.webView).getJavascriptInterface("Sailer");
    }

    @After
    public void tearDown() {
        sailer.stopPlaySound();
    }

    /** A 20 s sound, its duration told to Robolectric's MediaPlayer. */
    void media(String name) throws Exception {
        File file = new File(activity.audioDir, name);
        // The 44 zero bytes only give a file to open; the length comes from the MediaInfo
        // registered for the file's URI, 20000 ms with no preparation delay.
        Files.write(file.toPath(), new byte[44]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getApplicationContext(), Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    String last() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    void clock(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (the position timer is a real thread) until the page is told this position. */
    void progress(int seconds) throws Exception {
        String js = "SailerCallback.onPlayProgress(" + seconds + ");";
        // Polls for up to 3 s, and on timeout assertEquals fails showing the expected and last
        // script; clock(0) runs posted callbacks without moving the clock.
        long end = System.currentTimeMillis() + 3000;
        while (!js.equals(last())) {
            if (System.currentTimeMillis() > end) {
                assertEquals(js, last());
            }
            Thread.sleep(20);
            clock(0);
        }
    }

    /** No progress reaches the page for over a timer period. */
    void noProgress() throws Exception {
        // The first sleep lets a tick already in flight land; if the test's own "mark" is still
        // the last script 1.3 s later, no progress was sent in between.
        Thread.sleep(100);
        clock(0);
        activity.webView.evaluateJavascript("mark", null);
        Thread.sleep(1300);
        clock(0);
        assertEquals("mark", last());
    }

    static State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    @Test
    public void playReportsWholeSecondsAndRefusesOutsideNames() throws Exception {
        // A missing file and a name leaving the audio folder create no player, even though
        // Robolectric knows media for "../x".
        sailer.playSound("none.wav");
        assertNull(sailer.session.mediaPlayer);
        media("../x");
        sailer.playSound("../x");
        assertNull(sailer.session.mediaPlayer);
        sailer.playSound("a.wav");
        MediaPlayer player = sailer.session.mediaPlayer;
        progress(0);
        // 2500 ms is reported as 2: positions are whole seconds, rounded down.
        clock(2500);
        progress(2);
        // A refused name during playback leaves the current player running; 1000 ms more makes
        // 3500 ms, reported as 3.
        sailer.playSound("../x");
        assertSame(player, sailer.session.mediaPlayer);
        assertEquals(State.STARTED, state(player));
        clock(1000);
        progress(3);
    }

    @Test
    public void pauseStopsProgressAndPlayResumes() throws Exception {
        sailer.playSound("a.wav");
        MediaPlayer player = sailer.session.mediaPlayer;
        clock(3000);
        progress(3);
        sailer.pausePlaySound();
        assertEquals(State.PAUSED, state(player));
        noProgress();
        // Clock time passing while paused does not move the position, so resuming reports 3 again
        // and 4 one second later.
        clock(5000);
        sailer.playSound("a.wav");
        assertSame(player, sailer.session.mediaPlayer);
        assertEquals(State.STARTED, state(player));
        progress(3);
        clock(1000);
        progress(4);
    }

    @Test
    public void fastForwardAndRewindMoveFiveSecondsWithinBounds() throws Exception {
        sailer.playSound("a.wav");
        MediaPlayer player = sailer.session.mediaPlayer;
        clock(2000);
        // 2 s + 5 s = 7; rewinding 5 gives 2, and again gives 0 rather than -3.
        sailer.fastForward(5);
        progress(7);
        sailer.rewind(5);
        progress(2);
        sailer.rewind(5);
        progress(0);
        assertEquals(State.STARTED, state(player));
        // At 16 s a 5 s skip would reach 21 s; the position stops at the 20000 ms duration.
        clock(16000);
        sailer.fastForward(5);
        clock(0);
        assertEquals(20000, player.getCurrentPosition());
    }

    @Test
    public void stopReleasesAndTheEndStopsProgress() throws Exception {
        sailer.playSound("a.wav");
        MediaPlayer player = sailer.session.mediaPlayer;
        progress(0);
        sailer.stopPlaySound();
        assertNull(sailer.session.mediaPlayer);
        assertEquals(State.END, state(player));
        noProgress();
        sailer.playSound("a.wav");
        player = sailer.session.mediaPlayer;
        // 19 s plus 2 s passes the 20 s length, so the player completes and progress stops.
        clock(19000);
        progress(19);
        clock(2000);
        assertEquals(State.PLAYBACK_COMPLETED, state(player));
        noProgress();
    }
}
