package com.eldania.app;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test stand-in for a device's audio output: Robolectric's AudioTrack plays every written frame at
 * once, so this one moves its playback head with the simulated clock while it plays.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    /**
     * playedMs holds time played before the last pause or flush. startedAt is -1 while not
     * playing.
     */
    private long playedMs;
    private long startedAt = -1;

    private long playedMs() {
        return playedMs + (startedAt < 0 ? 0 : SystemClock.uptimeMillis() - startedAt);
    }

    @Implementation @Override protected void play() {
        super.play();
        // A repeated play() while running keeps the original start time.
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis();
    }

    @Implementation protected void pause() {
        // The elapsed time is folded into playedMs so the head freezes at the pause point.
        playedMs = playedMs();
        startedAt = -1;
    }

    @Implementation @Override protected void flush() {
        super.flush();
        playedMs = 0;
        // Flush rewinds to zero; if playing, counting restarts from now.
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis();
    }

    @Implementation @Override protected int getPlaybackHeadPosition() {
        // The head is capped at frames actually written; e.g. 500 ms at 8000 Hz allows at most
        // 4000 frames.
        return (int) Math.min(super.getPlaybackHeadPosition(), playedMs() * track.getSampleRate() / 1000);
    }
}
