// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.upstream;

/** Told about data transfers; the stand-in transfers nothing. */
public interface TransferListener {
}
