// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.trackselection;

/** The choice among the tracks of one group. */
public interface TrackSelection {
    /**
     * Empty, unlike ExoPlayer's factory, which creates selections.
     */
    interface Factory {
    }
}
