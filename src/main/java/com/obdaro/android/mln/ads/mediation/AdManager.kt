package com.obdaro.android.mln.ads.mediation

import android.content.Context
import android.view.View
import com.google.common.base.Optional
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.android.mln.ads.mediation.vast.VastAdNetwork
import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Fills ad requests: for a ContextId it asks the configured header bidder (if any) for keywords,
 * then the configured network. No placement, no registered factory, an error or no fill all end
 * in an absent ad, so screens go on without one.
 */
class AdManager private constructor(
        private val config: AdConfiguration,
        private val headers: Map<HeaderNetworkType, HeaderNetwork>,
        private val networks: Map<NetworkType, Network>) {

    /** A filled ad; its view is built on the main thread for the screen showing it. */
    fun interface Ad {
        /**
         * Called on every load, so one fill can give several views.
         */
        fun createView(context: Context): View
    }

    interface Network {
        fun fetch(placement: AdConfiguration.Placement, targeting: AdTargeting, keywords: Map<String, String>): Single<Optional<Ad>>
    }

    fun interface NetworkFactory {
        fun create(): Network
    }

    interface HeaderNetwork {
        /** Bid keywords handed on to the placement's network; empty when there is no bid. */
        fun bid(placement: AdConfiguration.Placement, targeting: AdTargeting): Single<Map<String, String>>
    }

    fun interface HeaderFactory {
        fun create(): HeaderNetwork
    }

    class Config {
        val headerFactories: MutableMap<HeaderNetworkType, HeaderFactory> = mutableMapOf()
        val networkFactories: MutableMap<NetworkType, NetworkFactory> = mutableMapOf()
    }

    /**
     * One ad slot. Its fill is fetched once (by prefetch or the first load) and shared; each load
     * builds a new view from it.
     */
    class Request(private val manager: AdManager, val contextId: ContextId, val targeting: AdTargeting) {
        /**
         * lazy plus cache: the network is asked at most once per Request, however many prefetch
         * and load calls follow. Later subscribers replay the cached result.
         */
        private val fill: Observable<Optional<Ad>> by lazy {
            manager.fetch(contextId, targeting).toObservable().cacheWithInitialCapacity(1)
        }

        /**
         * Subscribing starts the fetch if it has not begun yet.
         */
        fun prefetch(): Single<Optional<Ad>> = fill.toSingle()

        /** Emits on the main thread; absent when nothing filled. */
        fun load(context: Context): Single<Optional<View>> = fill.toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .map { if (it.isPresent) Optional.of(it.get().createView(context)) else Optional.absent() }
    }

    /**
     * Nothing is fetched until prefetch or load is called.
     */
    fun request(contextId: ContextId, targeting: AdTargeting) = Request(this, contextId, targeting)

    /**
     * True even when the placement's network has no registered factory, so fetch may still end in
     * no fill.
     */
    fun hasPlacement(contextId: ContextId) = config.getPlacement(contextId) != null

    fun fetch(contextId: ContextId, targeting: AdTargeting): Single<Optional<Ad>> {
        // Each missing link ends in no fill rather than an error.
        val placement = config.getPlacement(contextId) ?: return noFill("no placement for $contextId")
        // A network name Gson could not map reads as null and lands here.
        val network = placement.network?.let { networks[it] }
                ?: return noFill("no factory for ${placement.network} ($contextId)")
        // An unregistered or unmapped header bidder is skipped; it does not cause no fill.
        val header = placement.header?.let { headers[it] }
        // A failed bid still lets the network run, with no keywords.
        val keywords = header?.bid(placement, targeting)?.onErrorReturn {
            Timber.w(it, "Header bid for %s failed", contextId)
            emptyMap()
        } ?: Single.just(emptyMap())
        // The bid always completes before the network is asked. Network errors become absent, so
        // fetch never emits an error.
        return keywords
                .flatMap { network.fetch(placement, targeting, it) }
                .doOnSuccess { Timber.d("%s ad from %s: %s", contextId, placement.network, if (it.isPresent) "filled" else "no fill") }
                .onErrorReturn {
                    Timber.w(it, "%s ad request failed", contextId)
                    Optional.absent()
                }
    }

    /** The context's VAST tag rendered with AdTag, or null unless its placement uses the VAST network. */
    fun vastTag(contextId: ContextId, targeting: AdTargeting, uuid: String): String? {
        val placement = config.getPlacement(contextId) ?: return null
        // Only a VastAdNetwork renders tags; any other network for the context gives null.
        val vast = placement.network?.let { networks[it] } as? VastAdNetwork ?: return null
        return vast.renderTag(placement, uuid, targeting)
    }

    companion object {
        @JvmStatic
        fun create(config: AdConfiguration, configure: (Config) -> Unit): AdManager {
            val managerConfig = Config()
            configure(managerConfig)
            // Each factory is called once here, so each network and header bidder serves all of
            // this manager's requests. mapValues copies, so changes to the Config after create are
            // not seen.
            return AdManager(config,
                    managerConfig.headerFactories.mapValues { it.value.create() },
                    managerConfig.networkFactories.mapValues { it.value.create() })
        }

        /**
         * The shared no-fill answer for networks.
         */
        @JvmStatic
        fun noFill(): Single<Optional<Ad>> = Single.just(Optional.absent())

        private fun noFill(reason: String): Single<Optional<Ad>> {
            // Logged at debug level, because no fill is an expected outcome.
            Timber.d("No ad: %s", reason)
            return noFill()
        }
    }
}
