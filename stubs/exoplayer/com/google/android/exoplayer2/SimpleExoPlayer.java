// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * Keeps the player's state (prepared source, play-when-ready, released) and renders nothing: there
 * are no decoders here, so no tracks are ever loaded.
 */
public class SimpleExoPlayer implements ExoPlayer {
    // The renderers a default renderers factory builds, in its order.
    private static final int[] RENDERER_TYPES = {
            C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA};

    @Nullable private MediaSource mediaSource;
    private boolean playWhenReady;
    private boolean released;

    SimpleExoPlayer() {
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        checkNotReleased();
        this.mediaSource = mediaSource;
    }

    /** The source last passed to prepare, or null. */
    @Nullable
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        checkNotReleased();
        this.playWhenReady = playWhenReady;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getRendererType(int index) {
        // Fixed types whatever renderers factory was used, unlike the library; indexes above 3
        // throw.
        return RENDERER_TYPES[index];
    }

    @Override
    public void release() {
        released = true;
        playWhenReady = false;
        mediaSource = null;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("Player is released");
        }
    }
}
