package com.obdaro.android.mln.application

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.mediation.AdTargeting
import rx.Subscription
import rx.subscriptions.Subscriptions
import java.util.WeakHashMap

/**
 * A loaded screen that shows banner ads in its ad container and keeps its content clear of them.
 */
abstract class InteractionWatchingActivity : CrossSubscribableActivity() {
    /**
     * Starts unsubscribed so that configureAdRequest and onDestroy can always unsubscribe.
     */
    private var adSubscription: Subscription = Subscriptions.unsubscribed()
    private var darkMode: Boolean? = null
    /**
     * Weak keys keep removed text views from being held by the map.
     */
    private val ownTextColors = WeakHashMap<TextView, ColorStateList>()

    /** Container of the audio player bar, if the screen has one. */
    open val audioFrameId: Int?
        get() = null

    /** Where banner ads are attached. */
    abstract fun findAdContainerView(): CoordinatorLayout?

    fun configureAdRequest(contextId: ContextId, targeting: AdTargeting) {
        // The previous request is cancelled even when no container or ad module is found.
        adSubscription.unsubscribe()
        val container = findAdContainerView() ?: return
        val adModule = MobileLocalNews.getAdModule() ?: return
        adSubscription = adModule.requestBanner(this, contextId, targeting, container)
    }

    /** Pads the scrolling content by the height of the banner so that the banner covers none of it; the app bar keeps its height. */
    fun refreshDodging() {
        val container = findAdContainerView() ?: return
        val banner = container.findViewWithTag<View>(AD_BANNER_TAG)
        // With no banner the padding returns to 0, undoing an earlier dodge.
        val height = banner?.height ?: 0
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            // Only the scrolling content under the app bar is padded.
            if ((child.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior is AppBarLayout.ScrollingViewBehavior) {
                child.setPadding(child.paddingLeft, child.paddingTop, child.paddingRight, height)
            }
        }
    }

    fun setDarkMode(dark: Boolean) {
        val content = findViewById<ViewGroup>(android.R.id.content) ?: return
        content.setBackgroundColor(if (dark) Color.BLACK else Color.TRANSPARENT)
        // The page's texts follow, also those laid out later (rows, banners); a screen with none to tint skips the walk.
        if (darkMode == null) content.viewTreeObserver.addOnGlobalLayoutListener {
            if (darkMode == true || ownTextColors.isNotEmpty()) tintTexts(content)
        }
        darkMode = dark
        tintTexts(content)
    }

    /** Light on a dark page, else their own colours; the app bar is tinted by the screen and buttons keep theirs. */
    private fun tintTexts(view: View) {
        when (view) {
            is AppBarLayout, is Button -> return
            is TextView -> if (darkMode == true) {
                // getOrPut keeps the first, own colour, so repeated passes never store white.
                ownTextColors.getOrPut(view) { view.textColors }
                view.setTextColor(Color.WHITE)
            } else ownTextColors.remove(view)?.let { view.setTextColor(it) }
            is ViewGroup -> for (i in 0 until view.childCount) tintTexts(view.getChildAt(i))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the banner request along with the screen.
        adSubscription.unsubscribe()
    }

    companion object {
        /** Tag of the banner view that AdModule.requestBanner adds to the container. */
        const val AD_BANNER_TAG = "mln_ad_banner"
    }
}
