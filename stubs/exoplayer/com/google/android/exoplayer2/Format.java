// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

/** One track's format. Nothing here reads it: the track selector tells tracks apart by instance. */
public final class Format {
    public Format(@Nullable String id, @Nullable String sampleMimeType, @Nullable String language) {
    }
}
