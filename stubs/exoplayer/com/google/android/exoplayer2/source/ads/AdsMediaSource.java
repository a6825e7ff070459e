// Part of the ExoPlayer 2.11 stand-in (stubs/): the registry serves no ExoPlayer version ExoUtils can use.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;
import android.os.Handler;
import android.util.Pair;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.util.ArrayList;
import java.util.List;

/** Plays its content source with the ads of its ads loader inserted. */
public final class AdsMediaSource implements MediaSource {

    /** Builds the sources of the ad media the ads loader finds. */
    public interface MediaSourceFactory {
        MediaSource createMediaSource(Uri uri);

        /** C.TYPE_* values createMediaSource handles. */
        int[] getSupportedTypes();
    }

    private final MediaSource contentMediaSource;
    private final MediaSourceFactory adMediaSourceFactory;
    private final AdsLoader adsLoader;
    private final AdsLoader.AdViewProvider adViewProvider;
    private final List<Pair<Handler, MediaSourceEventListener>> eventListeners = new ArrayList<>();

    public AdsMediaSource(MediaSource contentMediaSource, MediaSourceFactory adMediaSourceFactory,
            AdsLoader adsLoader, AdsLoader.AdViewProvider adViewProvider) {
        this.contentMediaSource = contentMediaSource;
        this.adMediaSourceFactory = adMediaSourceFactory;
        this.adsLoader = adsLoader;
        this.adViewProvider = adViewProvider;
        // Ads whose media no factory can build are skipped by the loader.
        adsLoader.setSupportedContentTypes(adMediaSourceFactory.getSupportedTypes());
    }

    public MediaSource getContentMediaSource() {
        return contentMediaSource;
    }

    public AdsLoader getAdsLoader() {
        return adsLoader;
    }

    @Override
    public void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
        eventListeners.add(Pair.create(handler, eventListener));
    }
}
