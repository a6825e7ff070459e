// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.source.ads;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;

/** Loads the ads an AdsMediaSource inserts into its content. */
public interface AdsLoader {
    /** The player the ads play in; set before the player is prepared, null to detach. */
    void setPlayer(@Nullable Player player);

    void release();

    /** Where ad UI goes: the group ads are shown in, and views drawn over the ad. */
    interface AdViewProvider {
        ViewGroup getAdViewGroup();

        View[] getAdOverlayViews();
    }
}
