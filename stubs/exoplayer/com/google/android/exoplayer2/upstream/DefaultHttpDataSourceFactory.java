// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.upstream;

import androidx.annotation.Nullable;

/** HTTP data sources with the given user agent and timeouts. */
public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    /**
     * The arguments are ignored, unlike ExoPlayer.
     */
    public DefaultHttpDataSourceFactory(String userAgent, @Nullable TransferListener listener,
            int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
    }
}
