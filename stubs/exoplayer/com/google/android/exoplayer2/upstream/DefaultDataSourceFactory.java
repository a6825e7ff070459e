// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import androidx.annotation.Nullable;

/** Data sources for local files, assets and content uris, handing network uris to baseDataSourceFactory. */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    /**
     * The arguments are ignored, unlike ExoPlayer.
     */
    public DefaultDataSourceFactory(Context context, @Nullable TransferListener listener,
            DataSource.Factory baseDataSourceFactory) {
    }
}
