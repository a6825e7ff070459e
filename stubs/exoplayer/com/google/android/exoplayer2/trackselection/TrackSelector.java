// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.trackselection;

import androidx.annotation.Nullable;

/** Chooses the tracks each renderer plays. */
public abstract class TrackSelector {
    /** Called by the player when the tracks of its source are known; info describes them. */
    public abstract void onSelectionActivated(@Nullable Object info);
}
