// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

/** A content source: remembers the uri it plays. */
public abstract class BaseMediaSource implements MediaSource {
    private final Uri uri;

    /**
     * ExoPlayer's BaseMediaSource has no such constructor or getUri.
     */
    protected BaseMediaSource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** Nothing loads, so no events come. */
    @Override
    public void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
    }
}
