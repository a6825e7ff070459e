package com.obdaro.android.mln.ads.mediation.vast

import com.google.common.base.Optional
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.vast.AdTag
import rx.Single

/**
 * Video ads: the placement's VAST tag, rendered with AdTag, goes to the video player's IMA ads
 * loader (AdManager.vastTag). It has no view to show, so view requests get no fill.
 */
class VastAdNetwork : AdManager.Network {

    /**
     * Video ads go through AdManager.vastTag instead, so a view request always gets no fill.
     */
    override fun fetch(placement: AdConfiguration.Placement, targeting: AdTargeting, keywords: Map<String, String>): Single<Optional<AdManager.Ad>> =
            AdManager.noFill()

    /**
     * Null when the placement has no VAST tag.
     */
    fun renderTag(placement: AdConfiguration.Placement, uuid: String, targeting: AdTargeting): String? =
            placement.vastTag?.let { AdTag(it).renderUrl(uuid, targeting) }

    class Factory : AdManager.NetworkFactory {
        override fun create(): AdManager.Network = VastAdNetwork()
    }
}
