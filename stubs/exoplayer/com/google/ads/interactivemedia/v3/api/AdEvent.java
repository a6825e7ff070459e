// Part of the ExoPlayer 2.11 stand-in (stubs/): the IMA SDK's ad event, which the registry doesn't serve.
package com.google.ads.interactivemedia.v3.api;

/** An event of an ad's life (loaded, started, completed...); the stand-in loads no ads, so none are sent. */
public interface AdEvent {
    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
