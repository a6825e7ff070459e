// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.upstream;

/** Reads media data; the stand-in reads none, so only the factories exist. */
public interface DataSource {
    /**
     * No createDataSource, unlike ExoPlayer.
     */
    interface Factory {
    }
}
