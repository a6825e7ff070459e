// Stand-in for the Google Ad Manager (DFP) SDK, which can't be had here: it answers every request with no fill.
package com.obdaro.android.mln.ads.mediation.dfp

import com.google.common.base.Optional
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.mlndata.content.SettingRetriever
import rx.Single
import timber.log.Timber

class DfpAdNetwork : AdManager.Network {

    override fun fetch(placement: AdConfiguration.Placement, targeting: AdTargeting, keywords: Map<String, String>): Single<Optional<AdManager.Ad>> {
        // Every request ends as no fill, whatever the targeting and keywords. The ad unit is only
        // logged.
        Timber.d("Google Ad Manager (DFP) stand-in: no fill for ad unit %s", placement.adUnit)
        return AdManager.noFill()
    }

    @Suppress("UNUSED_PARAMETER")
    class Factory(settings: SettingRetriever) : AdManager.NetworkFactory {
        override fun create(): AdManager.Network = DfpAdNetwork()
    }
}
