// Stand-in for Amazon's A9/TAM header-bidding SDK, which can't be had here: it never bids.
package com.obdaro.android.mln.ads.headerbid.a9

import android.content.Context
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdTargeting
import rx.Single
import timber.log.Timber

class A9HeaderNetwork : AdManager.HeaderNetwork {

    override fun bid(placement: AdConfiguration.Placement, targeting: AdTargeting): Single<Map<String, String>> {
        Timber.d("A9 stand-in: no bid for ad unit %s", placement.adUnit)
        // An empty map makes AdManager pass no keywords to the placement's network, just as it
        // does after a failed bid.
        return Single.just(emptyMap())
    }

    @Suppress("UNUSED_PARAMETER")
    class Factory(context: Context) : AdManager.HeaderFactory {
        /**
         * Each create call builds a new bidder. AdManager.create calls it once per registered
         * factory, so one instance serves every request.
         */
        override fun create(): AdManager.HeaderNetwork = A9HeaderNetwork()
    }
}
