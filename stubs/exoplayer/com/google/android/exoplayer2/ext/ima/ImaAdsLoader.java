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
 * nothing: it keeps its tag and player, and the content plays without ads.
 */
public final class ImaAdsLoader implements AdsLoader {

    public static final class Builder {
        public Builder(Context context) {
        }

        /** No ad events happen without the IMA SDK. */
        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            return this;
        }

        public ImaAdsLoader buildForAdTag(Uri adTagUri) {
            return new ImaAdsLoader(adTagUri);
        }
    }

    private final Uri adTagUri;
    @Nullable private Player player;
    private boolean released;

    private ImaAdsLoader(Uri adTagUri) {
        this.adTagUri = adTagUri;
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
    public void release() {
        player = null;
        released = true;
    }
}
