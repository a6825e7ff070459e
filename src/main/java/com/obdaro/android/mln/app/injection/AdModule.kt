package com.obdaro.android.mln.app.injection

import android.content.Context
import android.location.Location
import android.view.Gravity
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.application.InteractionWatchingActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.session.MLNSession
import rx.Subscription
import rx.subscriptions.CompositeSubscription
import rx.subscriptions.Subscriptions
import timber.log.Timber

/**
 * The loaded ad configuration and the manager that fills its placements, for the screens.
 */
class AdModule(config: AdConfiguration, val manager: AdManager) {

    /**
     * Read and written only inside the synchronized frontPageNativeAd.
     */
    private var frontPageNativeAd: AdManager.Request? = null

    /** The front page's native ad slot, or null when the configuration has none. */
    fun getFrontPageNativeAd(): AdManager.Request? = frontPageNativeAd(MobileLocalNews.getDetectedLocation())

    /** Made once, so AdRequestLoader's prefetch is what the front page loads later. */
    @Synchronized
    fun frontPageNativeAd(location: Location?): AdManager.Request? {
        // Without a placement this stays null and is checked again on the next call.
        if (frontPageNativeAd == null && manager.hasPlacement(ContextId.FRONT_PAGE_NATIVE)) {
            // The location is used only when the request is first made; later calls return that
            // same request and ignore theirs.
            frontPageNativeAd = manager.request(ContextId.FRONT_PAGE_NATIVE, AdTargeting.frontpage(location))
        }
        return frontPageNativeAd
    }

    /**
     * Requests a banner for the context and, if one fills, adds it to the bottom of the container,
     * tagged AD_BANNER_TAG; an InteractionWatchingActivity host re-dodges when its height changes.
     * Unsubscribing cancels a pending request and removes the banner.
     */
    fun requestBanner(context: Context, contextId: ContextId, targeting: AdTargeting, container: ViewGroup): Subscription {
        // Other contexts still get the banner, but nothing refreshes their dodging.
        val host = context as? InteractionWatchingActivity
        val subscriptions = CompositeSubscription()
        subscriptions.add(manager.request(contextId, targeting).load(context).subscribe({ ad ->
            if (ad.isPresent) {
                val view = ad.get()
                view.tag = InteractionWatchingActivity.AD_BANNER_TAG
                // Only a change in height counts. For example, a banner going from 50 to 250 px
                // tall triggers a refresh, but a move at the same height does not.
                view.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
                    if (bottom - top != oldBottom - oldTop) host?.refreshDodging()
                }
                // Added only once a banner fills; an empty result adds nothing.
                container.addView(view, bannerParams(container))
                // One event for each banner that fills.
                MLNSession.getExistingInstance(context).apply { recordEvent(eventFactory.createBannerAdRotationEvent()) }
                // Registered in the same composite, so unsubscribing removes the banner and
                // refreshes dodging.
                subscriptions.add(Subscriptions.create {
                    container.removeView(view)
                    host?.refreshDodging()
                })
            }
        }, { Timber.w(it, "Banner for %s failed", contextId) }))
        // The caller must keep this and unsubscribe it when the container goes away.
        return subscriptions
    }

    /** The rendered VAST tag for the video player's ads loader, or null when the context has no VAST placement. */
    fun getVastTag(context: Context, contextId: ContextId, targeting: AdTargeting): String? =
            manager.vastTag(contextId, targeting, MobileLocalNews.getUUID(context))

    /**
     * A CoordinatorLayout pins the banner to the bottom by gravity; other containers place it by
     * their own rules.
     */
    private fun bannerParams(container: ViewGroup): ViewGroup.LayoutParams =
            if (container is CoordinatorLayout) {
                CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { gravity = Gravity.BOTTOM }
            } else {
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
}
