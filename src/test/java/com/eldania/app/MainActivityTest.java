/*
 * Drives a Robolectric-built MainActivity through its key handling, its WebViewClient and the
 * Bridge object its WebView exposes as EldaNia, and checks the JavaScript the activity evaluates
 * and the player and views it changes. Every test starts from launch, which finds the TextureView
 * and the WebView by child index, so it relies on the video being child 0 and the page child 1 of
 * the content root. Playback tests first call serve to start a local HTTP server. They then step
 * Robolectric's main looper with waitFor or run so ExoPlayer's own threads can make progress.
 * stopServer shuts the server down after each test.
 */
package com.eldania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * PacedAudioTrack replaces Robolectric's AudioTrack shadow so the playback position grows with the
 * simulated clock; the position, pause and seek assertions depend on that pacing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PacedAudioTrack.class)
public class MainActivityTest {
    /**
     * Kept so tests can step the activity's lifecycle themselves with pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TextureView video;
    private WebView web;
    private MainActivity.Bridge bridge;
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String userAgent;

    /**
     * setup() runs create, start and resume, so the page load and the EldaNia registration have
     * already happened here.
     */
    @Before public void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        video = (TextureView) root.getChildAt(0);
        web = (WebView) root.getChildAt(1);
        // The bridge is taken from the WebView shadow under the same name the page's scripts use.
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("EldaNia");
    }

    /** Serves the test's WAV and the letterbox MP4 on 127.0.0.1, any other path as a 404. */
    private void serve() throws Exception {
        byte[] mp4;
        // The MP4 is read once from the test classpath, so every request writes the same bytes.
        try (InputStream in = getClass().getResourceAsStream("/letterbox.mp4")) { mp4 = in.readAllBytes(); }
        byte[] wav = wav();
        // Port 0 lets the system choose a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Keeps the User-Agent of the latest request, so a test can compare it with the
            // WebView's.
            userAgent = x.getRequestHeaders().getFirst("User-Agent");
            String path = x.getRequestURI().getPath();
            // Only the two known paths have a body; every other path gets null and therefore a
            // 404.
            byte[] body = path.equals("/clip.wav") ? wav : path.equals("/letterbox.mp4") ? mp4 : null;
            // A length of -1 sends the 404 with no body; a 200 gets the exact body length.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // The real port is read back after binding because it was chosen by the system.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Guarded because only the playback tests start a server; stop(0) returns without waiting for
     * open exchanges.
     */
    @After public void stopServer() { if (server != null) server.stop(0); }

    /** 2 s of silent 16-bit mono PCM at 8 kHz. */
    private static byte[] wav() {
        // n is the size of the data chunk: 8000 samples/s × 2 bytes × 2 s = 32000 bytes.
        int rate = 8000, n = rate * 2 * 2;
        // 44 header bytes plus the samples, in little-endian as WAV requires; allocate fills with
        // zeros, so every sample is silence.
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size 36 + n is the file length minus 8. Then come a 16-byte fmt chunk (PCM
        // format 1, one channel, 8000 Hz, 16000 bytes/s, block align 2, 16 bits) and the data
        // chunk header with length n.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        return b.array();
    }

    /** Steps the simulated clock in 10 ms steps, letting ExoPlayer's threads run, until done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The 30 s limit is real wall time, so a condition that never comes true fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances SystemClock by 10 ms and runs every main-looper task that falls
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The short real sleep gives ExoPlayer's playback thread time to work between clock
            // steps.
            Thread.sleep(2);
        }
    }

    /**
     * Advances the simulated clock by at least ms. Looper tasks and player threads keep running
     * meanwhile.
     */
    private static void run(long ms) throws InterruptedException {
        long until = SystemClock.uptimeMillis() + ms;
        waitFor(() -> SystemClock.uptimeMillis() >= until);
    }

    /**
     * Returns only when the player is ready and playing, and its position has moved past 0. That
     * proves the paced audio output is advancing.
     */
    private void playWav() throws Exception {
        serve();
        assertTrue(bridge.playNative(base + "/clip.wav", "clip"));
        waitFor(() -> bridge.getStateNative() == Player.STATE_READY && bridge.isPlayingNative()
                && bridge.getPositionNative() > 0);
    }

    /**
     * getDeclaredField searches only the owner's own runtime class, so the field must be declared
     * there, not in a superclass.
     */
    private Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Null until the activity has evaluated any script; the back test depends on that.
     */
    private String lastJs() { return shadowOf(web).getLastEvaluatedJavascript(); }

    /**
     * Runs the main-looper tasks already due, without advancing the clock.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void onlyTheBundledPageLoadsAndTheExitUrlCloses() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/eldania.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/"));
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/other.html"));
        assertFalse(activity.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(web, "eldania://exit"));
        assertTrue(activity.isFinishing());
    }

    /**
     * A handled key-down is sent to dexRemote.key with its web key name and a repeat flag. The
     * matching key-up is consumed silently, and an unmapped key is not consumed; assertSame proves
     * those two sent no script.
     */
    @Test public void remoteKeysReachThePage() {
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals("if(window.dexRemote)window.dexRemote.key(\"ArrowUp\",false);", lastJs());
        // A repeat count of 1 marks this as an auto-repeat, so the page receives true.
        KeyEvent repeat = KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER), 0, 1);
        assertTrue(activity.dispatchKeyEvent(repeat));
        assertEquals("if(window.dexRemote)window.dexRemote.key(\"Enter\",true);", lastJs());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)));
        assertEquals("if(window.dexRemote)window.dexRemote.key(\"MediaFastForward\",false);", lastJs());
        String sent = lastJs();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertSame(sent, lastJs());
    }

    /**
     * Back key-downs and canceled key-ups are consumed without asking the page. Only a normal
     * key-up evaluates the back query, and only a "false" answer finishes the activity.
     */
    @Test public void backAsksThePageAndOnlyFalseCloses() {
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(lastJs());
        KeyEvent canceled = KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_CANCELED);
        assertTrue(activity.dispatchKeyEvent(canceled));
        assertNull(lastJs());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("(window.dexRemote ? window.dexRemote.back() : true)", lastJs());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        // Escape goes through the same back query as Back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test public void playsHttpMediaWithExoPlayerAndDescribesFailures() throws Exception {
        playWav();
        // 2.0 s matches the WAV: 32000 data bytes at 16000 bytes per second.
        assertEquals(2.0, bridge.getDurationNative(), 0.01);
        // Media requests carry the WebView's own User-Agent string.
        assertEquals(web.getSettings().getUserAgentString(), userAgent);
        double position = bridge.getPositionNative();
        // The position keeps rising after the first sample, so playback is continuous.
        waitFor(() -> bridge.getPositionNative() > position);

        // A well-formed http URL is accepted at once even though it 404s; the failure arrives
        // later through getErrorNative.
        assertTrue(bridge.playNative(base + "/missing.mp4", "missing"));
        waitFor(() -> !bridge.getErrorNative().isEmpty());
        // The error text joins the error code name, the exception class and the cause's class and
        // message with " / ".
        String error = "ERROR_CODE_IO_BAD_HTTP_STATUS / ExoPlaybackException / InvalidResponseCodeException HTTP 404";
        assertEquals(error, bridge.getErrorNative());

        // Null, relative, file and ftp addresses are rejected at once with false.
        for (String bad : new String[] {null, "clip.wav", "file:///sdcard/clip.wav", "ftp://127.0.0.1/clip.wav"}) {
            assertFalse(bad, bridge.playNative(bad, "clip"));
        }
        // After idling, the earlier error text is still unchanged: the rejected calls did not
        // replace it.
        idle();
        assertEquals(error, bridge.getErrorNative());
    }

    @Test public void seekPauseVolumeAndStopControlThePlayer() throws Exception {
        playWav();
        ExoPlayer player = (ExoPlayer) field(activity, "player");
        bridge.setPausedNative(true);
        waitFor(() -> !bridge.isPlayingNative());
        // 300 ms lets the pause settle before the frozen position is sampled, and another 500 ms
        // must leave it unchanged.
        run(300);
        double paused = bridge.getPositionNative();
        run(500);
        assertEquals(paused, bridge.getPositionNative(), 0.001);

        // Seek positions are in seconds, as the 1.5 s check against getPositionNative shows.
        bridge.seekNative(1.5);
        waitFor(() -> Math.abs(bridge.getPositionNative() - 1.5) < 0.001);

        bridge.setVolumeNative(0.5);
        // NaN is ignored, so the volume stays 0.5; the next calls show that values above 1 clamp
        // to 1 and below 0 clamp to 0.
        bridge.setVolumeNative(Double.NaN);
        idle();
        assertEquals(0.5f, player.getVolume(), 0f);
        bridge.setVolumeNative(3);
        idle();
        assertEquals(1f, player.getVolume(), 0f);
        bridge.setVolumeNative(-1);
        idle();
        assertEquals(0f, player.getVolume(), 0f);

        // Stopping returns the player to STATE_IDLE and hides the video surface.
        bridge.stopNative();
        run(300);
        assertEquals(Player.STATE_IDLE, bridge.getStateNative());
        assertEquals(View.GONE, video.getVisibility());
    }

    /**
     * xhdpi gives a density of 2, so the page's rectangle is doubled into pixels.
     */
    @Test @Config(qualifiers = "xhdpi")
    public void videoRectPlacesTheVideoOnlyWhilePlaying() throws Exception {
        // (10, 20, 100, 50) becomes margins 20, 40 and a size of 200 × 100. The layout is applied
        // even before playback, but the view stays GONE.
        bridge.setVideoRect(10, 20, 100, 50);
        idle();
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) video.getLayoutParams();
        assertArrayEquals(new int[] {20, 40, 200, 100}, new int[] {p.leftMargin, p.topMargin, p.width, p.height});
        assertEquals(View.GONE, video.getVisibility());

        serve();
        assertTrue(bridge.playNative(base + "/letterbox.mp4", "letterbox"));
        bridge.setVideoRect(10, 20, 100, 50);
        idle();
        assertEquals(View.VISIBLE, video.getVisibility());
        // The hole is left, top, right, bottom: 20, 40, 20 + 200 and 40 + 100.
        assertEquals(new RectF(20, 40, 220, 140), field(web, "hole"));
        // A rectangle only 2 wide hides the video again and empties the hole.
        bridge.setVideoRect(10, 20, 2, 50);
        idle();
        assertEquals(View.GONE, video.getVisibility());
        assertTrue(((RectF) field(web, "hole")).isEmpty());

        p = (FrameLayout.LayoutParams) video.getLayoutParams();
        // A NaN position, an infinite size or a zero last argument are each ignored: the same
        // layout params object is still installed.
        bridge.setVideoRectScaled(Double.NaN, 0, 100, 100, 1);
        bridge.setVideoRectScaled(0, 0, Double.POSITIVE_INFINITY, 100, 1);
        bridge.setVideoRectScaled(0, 0, 100, 100, 0);
        idle();
        assertSame(p, video.getLayoutParams());
    }

    @Test public void fitVideoLetterboxesAWideVideo() throws Exception {
        // Clears ExoPlayer's cached decoder list so it sees the decoder registered next.
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 36);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false)
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // Buffer sizes of 8192 and a codec that copies each input buffer to the output let the
        // video decode under Robolectric.
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));

        serve();
        assertTrue(bridge.playNative(base + "/letterbox.mp4", "letterbox"));
        bridge.setVideoRectScaled(0, 0, 100, 100, 1);
        idle();
        // The surface-available callback is fired by hand for a 100 × 100 view, so the player can
        // attach its output.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        // The transform stays identity until the video size is known, so waiting on it waits for
        // the fit.
        waitFor(() -> !video.getTransform(null).isIdentity());
        float[] m = new float[9];
        video.getTransform(null).getValues(m);
        assertEquals(1f, m[Matrix.MSCALE_X], 0.001f);
        // 0.5625 is 36/64: a 16:9 frame in the square view keeps full width, and its height is
        // scaled down.
        assertEquals(0.5625f, m[Matrix.MSCALE_Y], 0.001f);
    }

    @Test public void editTextOpensADialogAndSendsTheAnswer() {
        // The key "u" opens a dialog titled Username, prefilled with the current value "al".
        bridge.editText("u", "al", false);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Username", shadowOf(dialog).getTitle().toString());
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("al", input.getText().toString());
        input.setText("alice");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK sends the key and the edited text to dexRemote.text as quoted string literals.
        assertEquals("window.dexRemote&&window.dexRemote.text(\"u\",\"alice\");", lastJs());

        // "p" gets a password input, and a quote in the value must reach the script escaped as \".
        bridge.editText("p", "s\"1", true);
        idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Password", shadowOf(dialog).getTitle().toString());
        input = (EditText) shadowOf(dialog).getView();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType());
        // The IME Done action submits just like the positive button.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("window.dexRemote&&window.dexRemote.text(\"p\",\"s\\\"1\");", lastJs());

        for (String[] key : new String[][] {{"hostcustom", "Server address"}, {"gq2", "Search"}}) {
            bridge.editText(key[0], "", false);
            idle();
            assertEquals(key[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // An unrecognised key such as "up" opens no dialog, so the latest dialog is still the
        // previous one.
        bridge.editText("up", "", false);
        idle();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void launchExternalStartsAVideoIntentOrToasts() {
        assertTrue(bridge.launchExternal("http://media.example/film.mp4", "Film"));
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://media.example/film.mp4", intent.getDataString());
        assertEquals("video/*", intent.getType());
        assertEquals("Film", intent.getStringExtra(Intent.EXTRA_TITLE));

        // A file address is refused with false, and no intent is started.
        assertFalse(bridge.launchExternal("file:///sdcard/film.mp4", "Film"));
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // checkActivities(true) makes startActivity fail when nothing can handle the intent. The
        // call still returns true, and the page is told by toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(bridge.launchExternal("https://media.example/film.mp4", "Film"));
        idle();
        assertEquals("if(window.toast)toast('No compatible external player installed');", lastJs());
        // The device info string ends with the Android release and API level.
        assertTrue(bridge.getDeviceInfo().endsWith("/ Android " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT));
    }

    @Test public void pauseSavesAndPausesAndDestroyReleasesEverything() throws Exception {
        playWav();
        ExoPlayer player = (ExoPlayer) field(activity, "player");
        controller.pause();
        // On pause the activity tells the page to save progress and pause its HTML video, and it
        // stops the native player.
        assertEquals("if(window.saveCW)saveCW(true);var v=document.getElementById('video');if(v)v.pause();", lastJs());
        assertFalse(player.getPlayWhenReady());

        Handler main = (Handler) field(activity, "main");
        Runnable sampler = (Runnable) field(activity, "sample");
        // While the activity is alive, its sampling runnable is queued on its main handler.
        assertTrue(main.hasCallbacks(sampler));
        // Destroy removes the sampler, drops the player, ends the player's playback thread,
        // removes the EldaNia interface and destroys the WebView.
        controller.stop().destroy();
        assertFalse(main.hasCallbacks(sampler));
        assertNull(field(activity, "player"));
        // Waits up to 5 s of real time for the playback thread to exit before checking that it has
        // ended.
        player.getPlaybackLooper().getThread().join(5000);
        assertFalse(player.getPlaybackLooper().getThread().isAlive());
        assertNull(shadowOf(web).getJavascriptInterface("EldaNia"));
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
