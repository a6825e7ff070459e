package com.obdaro.android.mln.application

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.mediation.AdTargeting
import rx.Subscription
import rx.subscriptions.Subscriptions

/**
 * A loaded screen that shows banner ads in its ad container and keeps its content clear of them.
 */
abstract class InteractionWatchingActivity : CrossSubscribableActivity() {
    private var adSubscription: Subscription = Subscriptions.unsubscribed()

    /** Container of the audio player bar, if the screen has one. */
    open val audioFrameId: Int?
        get() = null

    /** Where banner ads are attached. */
    abstract fun findAdContainerView(): CoordinatorLayout?

    fun configureAdRequest(contextId: ContextId, targeting: AdTargeting) {
        adSubscription.unsubscribe()
        val container = findAdContainerView() ?: return
        val adModule = MobileLocalNews.getAdModule() ?: return
        adSubscription = adModule.requestBanner(this, contextId, targeting, container)
    }

    /** Pads the scrolling content by the height of the banner so that the banner covers none of it; the app bar keeps its height. */
    fun refreshDodging() {
        val container = findAdContainerView() ?: return
        val banner = container.findViewWithTag<View>(AD_BANNER_TAG)
        val height = banner?.height ?: 0
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if ((child.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior is AppBarLayout.ScrollingViewBehavior) {
                child.setPadding(child.paddingLeft, child.paddingTop, child.paddingRight, height)
            }
        }
    }

    fun setDarkMode(dark: Boolean) {
        val content = findViewById<ViewGroup>(android.R.id.content) ?: return
        content.setBackgroundColor(if (dark) Color.BLACK else Color.TRANSPARENT)
    }

    override fun onDestroy() {
        super.onDestroy()
        adSubscription.unsubscribe()
    }

    companion object {
        /** Tag of the banner view that AdModule.requestBanner adds to the container. */
        const val AD_BANNER_TAG = "mln_ad_banner"
    }
}
