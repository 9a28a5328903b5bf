/*
 * Hosts a bundled HTML page in a full-screen WebView and plays video natively with ExoPlayer on a
 * TextureView stacked beneath it. The page drives playback through the Bridge object. It starts or
 * stops streams, reports in CSS pixels where the video should sit, and polls volatile state fields
 * that a 250 ms main-thread sampler and the player listener keep current. Bridge methods are
 * called on a WebView background thread, so each one that touches views or the player posts its
 * work to the main handler. Remote keys and back presses become calls on window.dexRemote, and
 * text entry uses a native dialog whose result goes back the same way.
 */
package com.eldania.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import org.json.JSONObject;

public class MainActivity extends Activity {

    // WebView that skips drawing inside `hole`, so the native video
    // TextureView placed underneath shows through that area.
    private final class HoleWebView extends WebView {
        /**
         * Rectangle in this view's own pixel coordinates; it is written only on the main thread by
         * setVideoRectScaled and stopNative, and an empty rect means the whole page is drawn.
         */
        final RectF hole = new RectF();

        HoleWebView() { super(MainActivity.this); }

        @Override public void draw(Canvas canvas) {
            // Saving and restoring around the DIFFERENCE clip keeps the cut-out from affecting
            // anything drawn later on the same canvas.
            int saveCount = canvas.save();
            if (!hole.isEmpty()) {
                canvas.clipRect(hole, Region.Op.DIFFERENCE);
            }
            super.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private HoleWebView web;
    private TextureView video;
    private ExoPlayer player;
    private String userAgent;
    // Player state, sampled every 250 ms on the main thread and read by the
    // page through the bridge getters.
    private volatile double position = 0;
    private volatile double duration = 0;
    private volatile int state = Player.STATE_IDLE;
    private volatile boolean playing = false;
    private volatile boolean firstFrame = false;
    private volatile String error = "";
    private volatile boolean nativeActive = false;
    private volatile boolean destroyed = false;
    private long generation = 0;
    /**
     * Filled by onVideoSizeChanged; while they are still zero, fitVideo returns without touching
     * the transform.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private float pixelRatio = 1f;
    /**
     * Reschedules itself every 250 ms for the life of the activity and stops once destroyed is
     * set. Position is in seconds, so 90500 ms becomes 90.5. Duration is clamped at 0 because
     * ExoPlayer reports a negative value while the length is unknown.
     */
    private final Runnable sample = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            if (player != null) {
                position = player.getCurrentPosition() / 1000.0;
                duration = Math.max(0, player.getDuration()) / 1000.0;
                state = player.getPlaybackState();
                playing = player.isPlaying();
            }
            main.postDelayed(this, 250);
        }
    };

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        // Added to root before the WebView so that it sits underneath it in the FrameLayout's
        // drawing order; the 1x1 size is only a placeholder until the page sends a rect.
        video = new TextureView(this);
        video.setOpaque(true);
        video.setFocusable(false);
        // GONE until first JS rect push arrives — prevents full-screen black before layout.
        video.setVisibility(View.GONE);
        root.addView(video, new FrameLayout.LayoutParams(1, 1));

        web = new HoleWebView();
        // Remote inspection of page contents is turned on only for debuggable builds.
        boolean debug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(debug);
        // Transparent so the video behind the hole is not covered by a background.
        web.setBackgroundColor(Color.TRANSPARENT);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setAllowFileAccess(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        // Kept so that the player's HTTP requests carry the same user agent as the page itself.
        userAgent = s.getUserAgentString();

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Only the bundled page may load; eldania://exit closes the activity.
            private boolean block(String u) {
                if ("eldania://exit".equals(u)) { finish(); return true; }
                // Returning true cancels the navigation, so anything other than the exact bundled
                // page URL, including a null URL, is refused.
                return u == null || !u.equals("file:///android_asset/eldania.html");
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { return block(u); }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return block(r.getUrl().toString()); }
        });
        web.addJavascriptInterface(new Bridge(), "EldaNia");
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.requestFocus();
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        web.loadUrl("file:///android_asset/eldania.html");
        // Starts the sampler; onDestroy is the only place it is removed.
        main.post(sample);
    }

    /**
     * Builds the player lazily, once, on the first playNative call. Using the main looper means
     * listener callbacks, the sampler and view changes all run on one thread.
     */
    private void ensurePlayer() {
        if (player != null) return;
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000);
        DefaultDataSource.Factory source = new DefaultDataSource.Factory(this, http);
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);
        player = new ExoPlayer.Builder(this, renderers)
                .setLooper(Looper.getMainLooper())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(source))
                .build();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.setHandleAudioBecomingNoisy(true);
        player.setVideoTextureView(video);
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException e) {
                error = describeError(e);
                playing = false;
            }

            @Override public void onRenderedFirstFrame() {
                firstFrame = true;
            }

            @Override public void onVideoSizeChanged(VideoSize size) {
                videoWidth = size.width;
                videoHeight = size.height;
                pixelRatio = size.pixelWidthHeightRatio;
                // The display aspect can change mid-stream, so the transform is recomputed on
                // every size report.
                fitVideo();
            }
        });
    }

    /**
     * Needs both a known video size and a laid-out TextureView; if either is missing it returns
     * silently and relies on the later post from setVideoRectScaled or the next size change.
     */
    private void fitVideo() {
        int vw = videoWidth, vh = videoHeight;
        int ww = video.getWidth(), wh = video.getHeight();
        if (vw < 1 || vh < 1 || ww < 1 || wh < 1) return;
        // Display aspect ratio, corrected for non-square pixels. For example, 1920x1080 at ratio 1
        // gives 1.778; in a 1000x1000 view (view aspect 1) the y scale becomes 1/1.778 = 0.5625, so the
        // video is letterboxed about the centre.
        float videoAspect = vw * pixelRatio / vh;
        float viewAspect = ww / (float) wh;
        Matrix m = new Matrix();
        // Preserve the real display aspect ratio in the authored overlay rectangle.
        m.setScale(videoAspect < viewAspect ? videoAspect / viewAspect : 1f, videoAspect > viewAspect ? viewAspect / videoAspect : 1f, ww / 2f, wh / 2f);
        video.setTransform(m);
    }

    /**
     * A no-op once the activity is destroyed; script results are discarded.
     */
    private void js(String s) {
        if (!destroyed && web != null) web.evaluateJavascript(s, null);
    }

    /**
     * Builds the error code name, then the class names of up to five throwables along the cause
     * chain, adding the HTTP status where a response code failure appears. A 404 gives, for
     * example, "ERROR_CODE_IO_BAD_HTTP_STATUS / ... / InvalidResponseCodeException HTTP 404". Any
     * non-playback exception starts with NATIVE_START_FAILED.
     */
    private static String describeError(Throwable e) {
        StringBuilder out = new StringBuilder(e instanceof PlaybackException
                ? ((PlaybackException) e).getErrorCodeName() : "NATIVE_START_FAILED");
        int depth = 0;
        while (e != null && depth++ < 5) {
            out.append(" / ").append(e.getClass().getSimpleName());
            if (e instanceof HttpDataSource.InvalidResponseCodeException) {
                out.append(" HTTP ").append(((HttpDataSource.InvalidResponseCodeException) e).responseCode);
            }
            e = e.getCause();
        }
        return out.toString();
    }

    private static boolean validUrl(String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        return ("http".equalsIgnoreCase(u.getScheme()) || "https".equalsIgnoreCase(u.getScheme()))
                && u.getHost() != null;
    }

    /**
     * Maps remote and keyboard codes to DOM-style key names; null means the key is left to normal
     * Android handling.
     */
    private String remoteKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return "ArrowUp";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "ArrowDown";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "ArrowLeft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "ArrowRight";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return "Enter";
            case KeyEvent.KEYCODE_MENU: return "ContextMenu";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "MediaPlayPause";
            case KeyEvent.KEYCODE_MEDIA_PLAY: return "MediaPlay";
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "MediaPause";
            case KeyEvent.KEYCODE_MEDIA_STOP: return "MediaStop";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "MediaFastForward";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "MediaRewind";
            default: return null;
        }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (web == null) return super.dispatchKeyEvent(event);
        // Back and Escape are consumed on both down and up, but act only on an up that was not
        // cancelled, so one press triggers one back action.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) onBackPressed();
            return true;
        }
        String key = remoteKey(event.getKeyCode());
        if (key != null) {
            // Only key-down is forwarded, with a flag set when it is an auto-repeat. The matching
            // key-up is still consumed so the WebView never sees it.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                js("if(window.dexRemote)window.dexRemote.key(" + JSONObject.quote(key) + "," + (event.getRepeatCount() > 0) + ");");
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        // The page decides what back means. The callback receives the JSON-encoded result, so only
        // a literal false closes the activity. Without dexRemote the expression yields true and
        // nothing happens.
        web.evaluateJavascript("(window.dexRemote ? window.dexRemote.back() : true)", value -> {
            if ("false".equals(value)) finish();
        });
    }

    @Override protected void onPause() {
        // Lets the page save its progress and pauses both the HTML video element and the native
        // player before the activity leaves the foreground.
        js("if(window.saveCW)saveCW(true);var v=document.getElementById('video');if(v)v.pause();");
        if (player != null) player.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Set first so that any runnable already queued, and the sampler, return early. Clearing
        // the handler then drops everything still pending.
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        if (web != null) {
            web.removeJavascriptInterface("EldaNia");
            web.destroy(); web = null;
        }
        super.onDestroy();
    }

    // Exposed to the page as window.EldaNia.
    public final class Bridge {
        @JavascriptInterface
        public boolean playNative(String url, String title) {
            // Returning true means playback was scheduled, not that it started; later failures
            // appear through getErrorNative.
            if (destroyed || !validUrl(url)) return false;
            // Resetting synchronously means a getter polled right after this returns reports
            // buffering instead of the previous stream's values.
            position = 0; duration = 0; state = Player.STATE_BUFFERING;
            playing = false; firstFrame = false; error = "";
            main.post(() -> {
                if (destroyed) return;
                generation++;
                try {
                    ensurePlayer();
                    nativeActive = true;
                    firstFrame = false;
                    position = 0;
                    duration = 0;
                    error = "";
                    // Stopping and clearing the old item first keeps the new URL from being
                    // appended behind it.
                    player.stop();
                    player.clearMediaItems();
                    // The video becomes visible here, but the hole is cut only when
                    // setVideoRectScaled next runs with nativeActive set.
                    video.setVisibility(View.VISIBLE);
                    player.setMediaItem(MediaItem.fromUri(url));
                    player.prepare();
                    player.play();
                } catch (Exception e) {
                    // Catches failures while building or preparing the player, so the page sees an
                    // error string and idle state instead of waiting on buffering.
                    error = describeError(e);
                    state = Player.STATE_IDLE;
                    playing = false;
                }
            });
            return true;
        }

        @JavascriptInterface public void stopNative() {
            main.post(() -> {
                if (destroyed) return;
                generation++;
                nativeActive = false;
                if (player != null) { player.stop(); player.clearMediaItems(); }
                // Hiding the surface and emptying the hole lets the WebView paint its full area
                // again.
                video.setVisibility(View.GONE);
                web.hole.setEmpty();
                web.invalidate();
                playing = false; firstFrame = false; state = Player.STATE_IDLE;
            });
        }
        @JavascriptInterface public void seekNative(double seconds) {
            main.post(() -> {
                // Ignored unless native playback is active. Seconds are converted to milliseconds
                // and clamped at zero, so 12.345 becomes 12345 and -3 becomes 0.
                if (player != null && nativeActive && !Double.isNaN(seconds) && !Double.isInfinite(seconds))
                    player.seekTo(Math.max(0, (long)(seconds * 1000)));
            });
        }
        @JavascriptInterface public void setPausedNative(boolean paused) {
            main.post(() -> { if (player != null) player.setPlayWhenReady(!paused); });
        }
        @JavascriptInterface public void setVolumeNative(double volume) {
            // Clamped to the 0 to 1 range, so 1.5 plays at 1 and -0.2 at 0.
            main.post(() -> { if (player != null && !Double.isNaN(volume)) player.setVolume((float)Math.max(0, Math.min(1, volume))); });
        }
        @JavascriptInterface public double getPositionNative() { return position; }
        @JavascriptInterface public double getDurationNative() { return duration; }
        @JavascriptInterface public int getStateNative() { return state; }
        @JavascriptInterface public boolean isPlayingNative() { return playing; }
        @JavascriptInterface public boolean hasFrameNative() { return firstFrame; }
        @JavascriptInterface public String getErrorNative() { return error; }
        @JavascriptInterface public String getDeviceInfo() {
            return Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT;
        }

        @JavascriptInterface public void setVideoRect(double left, double top, double width, double height) {
            // Converts CSS pixels to device pixels with the display density. At density 2, left
            // 100 becomes a 200-pixel margin.
            setVideoRectScaled(left, top, width, height, getResources().getDisplayMetrics().density);
        }

        @JavascriptInterface public void setVideoRectScaled(double left, double top, double width, double height, double scale) {
            // Summing the arguments lets one check catch NaN or infinity in any of them, since
            // either carries through the addition. This runs on the calling thread, so bad input
            // is dropped before anything is posted.
            if (Double.isNaN(left + top + width + height + scale) || Double.isInfinite(left + top + width + height + scale) || scale <= 0) return;
            main.post(() -> {
                if (destroyed) return;
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                        Math.max(1, (int) Math.round(width * scale)),
                        Math.max(1, (int) Math.round(height * scale)));
                p.leftMargin = (int) Math.round(left * scale);
                p.topMargin = (int) Math.round(top * scale);
                video.setLayoutParams(p);
                // The 2-unit threshold applies to the unscaled CSS values, so a collapsed
                // placeholder element on the page does not cut a hole.
                boolean active = nativeActive && width > 2 && height > 2;
                // Show the video and cut the hole only while native playback has a usable rect.
                video.setVisibility(active ? View.VISIBLE : View.GONE);
                if (active) {
                    // The WebView fills root from its origin, so the same margins and size give
                    // matching coordinates for the hole.
                    web.hole.set(p.leftMargin, p.topMargin,
                                 p.leftMargin + p.width,  p.topMargin + p.height);
                } else {
                    web.hole.setEmpty();
                }
                web.invalidate();
                // Posted on the TextureView so that fitVideo runs after the new layout size has
                // been applied.
                video.post(() -> fitVideo());
            });
        }

        @JavascriptInterface
        public void editText(String key, String value, boolean secret) {
            main.post(() -> {
                // The key must fully match one of the listed names, or no dialog opens.
                if (destroyed || !key.matches("u|p|hostcustom|gq|gq2|vq|sq")) return;
                EditText input = new EditText(MainActivity.this);
                input.setSingleLine(true);
                input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                input.setInputType((secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) | InputType.TYPE_CLASS_TEXT);
                input.setText(value);
                input.setSelection(input.length());
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(secret ? "Password" : (key.equals("u") ? "Username" : key.equals("hostcustom") ? "Server address" : "Search"))
                        .setView(input)
                        .setPositiveButton("Done", (d, which) -> js("window.dexRemote&&window.dexRemote.text(" + JSONObject.quote(key) + "," + JSONObject.quote(input.getText().toString()) + ");"))
                        .setNegativeButton("Cancel", null).create();
                input.setOnEditorActionListener((v, action, e) -> {
                    // Pressing Done on the keyboard clicks the positive button, so both paths send
                    // the text the same way.
                    if (action == EditorInfo.IME_ACTION_DONE) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); return true; }
                    return false;
                });
                dialog.setOnShowListener(d -> {
                    input.requestFocus();
                    // Forces the soft keyboard up once the dialog is showing, so the user can type
                    // at once.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                });
                dialog.show();
            });
        }

        @JavascriptInterface public boolean launchExternal(String url, String title) {
            if (!validUrl(url)) return false;
            main.post(() -> {
                try {
                    // Hands the URL to another installed app as a video. If no app can handle it,
                    // startActivity throws and the page shows a toast instead. Returning true only
                    // means the launch was scheduled.
                    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
                    intent.putExtra(Intent.EXTRA_TITLE, title);
                    startActivity(intent);
                } catch (Exception e) { js("if(window.toast)toast('No compatible external player installed');"); }
            });
            return true;
        }
    }
}
