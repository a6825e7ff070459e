// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/** Tracks of one kind that can be swapped for each other (e.g. one stream at several bitrates). */
public final class TrackGroup {
    /**
     * Formats are dropped; ExoPlayer keeps them.
     */
    public TrackGroup(Format... formats) {
    }
}
