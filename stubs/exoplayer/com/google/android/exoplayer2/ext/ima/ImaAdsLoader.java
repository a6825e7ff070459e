// Part of the ExoPlayer 2.11 stand-in (stubs/): the IMA extension, which the registry doesn't serve.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;

/**
 * Loads the ads of one VAST/VMAP ad tag for an AdsMediaSource. Without the IMA SDK it requests
 * nothing: it keeps its tag, listener, player and supported types, and the content plays without ads.
 */
public final class ImaAdsLoader implements AdsLoader {

    public static final class Builder {
        private final Context context;
        @Nullable private AdEvent.AdEventListener adEventListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public ImaAdsLoader buildForAdTag(Uri adTagUri) {
            return new ImaAdsLoader(adTagUri, adEventListener);
        }
    }

    private final Uri adTagUri;
    @Nullable private final AdEvent.AdEventListener adEventListener;
    @Nullable private Player player;
    private int[] supportedContentTypes = new int[0];
    private boolean released;

    private ImaAdsLoader(Uri adTagUri, @Nullable AdEvent.AdEventListener adEventListener) {
        this.adTagUri = adTagUri;
        this.adEventListener = adEventListener;
    }

    public Uri getAdTagUri() {
        return adTagUri;
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }

    public boolean isReleased() {
        return released;
    }

    @Override
    public void setPlayer(@Nullable Player player) {
        if (released) {
            throw new IllegalStateException("Ads loader is released");
        }
        this.player = player;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
        supportedContentTypes = contentTypes.clone();
    }

    @Override
    public void release() {
        player = null;
        released = true;
    }
}
