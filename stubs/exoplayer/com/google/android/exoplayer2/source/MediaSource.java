// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.source;

import android.os.Handler;

/**
 * ExoPlayer's MediaSource declares more methods.
 */
public interface MediaSource {
    void addEventListener(Handler handler, MediaSourceEventListener eventListener);
}
