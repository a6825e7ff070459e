// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.source;

/** Receives a source's load events; nothing loads in the stand-in, so none are sent. */
public interface MediaSourceEventListener {
}
