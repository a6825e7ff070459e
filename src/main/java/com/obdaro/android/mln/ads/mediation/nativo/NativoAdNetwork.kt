// Stand-in for the Nativo SDK, which can't be had here: it answers every request with no fill.
package com.obdaro.android.mln.ads.mediation.nativo

import android.content.Context
import com.google.common.base.Optional
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdTargeting
import rx.Single
import timber.log.Timber

class NativoAdNetwork : AdManager.Network {

    override fun fetch(placement: AdConfiguration.Placement, targeting: AdTargeting, keywords: Map<String, String>): Single<Optional<AdManager.Ad>> {
        // Every request ends as no fill, whatever the targeting and keywords. The ad unit is only
        // logged.
        Timber.d("Nativo stand-in: no fill for ad unit %s", placement.adUnit)
        return AdManager.noFill()
    }

    @Suppress("UNUSED_PARAMETER")
    class Factory(context: Context) : AdManager.NetworkFactory {
        override fun create(): AdManager.Network = NativoAdNetwork()
    }
}
