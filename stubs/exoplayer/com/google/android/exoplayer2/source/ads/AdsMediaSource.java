// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

/** Plays its content source with the ads of its ads loader inserted. */
public final class AdsMediaSource implements MediaSource {

    /** Builds the sources of the ad media the ads loader finds. */
    public interface MediaSourceFactory {
        MediaSource createMediaSource(Uri uri);

        /** C.TYPE_* values createMediaSource handles. */
        int[] getSupportedTypes();
    }

    private final MediaSource contentMediaSource;
    private final AdsLoader adsLoader;

    /** The stand-in's loader finds no ads, so neither the factory nor the view provider is used. */
    public AdsMediaSource(MediaSource contentMediaSource, MediaSourceFactory adMediaSourceFactory,
            AdsLoader adsLoader, AdsLoader.AdViewProvider adViewProvider) {
        // ExoPlayer also hands the factory's supported types to the ads loader here.
        this.contentMediaSource = contentMediaSource;
        this.adsLoader = adsLoader;
    }

    public MediaSource getContentMediaSource() {
        return contentMediaSource;
    }

    public AdsLoader getAdsLoader() {
        return adsLoader;
    }

    /** Nothing loads, so no events come. */
    @Override
    public void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
    }
}
