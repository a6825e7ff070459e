// Stand-in for the Taboola SDK, which can't be had here: it answers every request with no fill.
package com.obdaro.android.mln.ads.mediation.taboola

import com.google.common.base.Optional
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdTargeting
import rx.Single
import timber.log.Timber

class TaboolaAdNetwork : AdManager.Network {

    override fun fetch(placement: AdConfiguration.Placement, targeting: AdTargeting, keywords: Map<String, String>): Single<Optional<AdManager.Ad>> {
        Timber.d("Taboola stand-in: no fill for ad unit %s", placement.adUnit)
        return AdManager.noFill()
    }

    companion object {
        /**
         * One shared factory; each create still gives a new network.
         */
        @JvmField
        val FACTORY = AdManager.NetworkFactory { TaboolaAdNetwork() }
    }
}
