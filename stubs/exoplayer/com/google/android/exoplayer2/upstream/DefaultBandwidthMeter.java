// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.upstream;

/** Estimates bandwidth from the transfers it is told about (none in the stand-in). */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {
}
