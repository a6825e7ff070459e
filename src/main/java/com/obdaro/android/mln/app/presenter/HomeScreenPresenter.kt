/*
 * Builds the front page's rows into a RecyclerView and rebuilds them whenever something arrives
 * that changes them. attachView assembles rows from the optional weather banner, the categories
 * and a loaded ad view, and sizes each row's span by the column count. It also starts the one-time
 * weather-conditions and ad requests; when either answers while a view is attached, attachView
 * runs again with the new state. refreshSubscriptions and detachView bracket the push alerts,
 * which appear as a snackbar on the given activity. RowAdapter tells rows apart by their class: a
 * View is the ad, a Banner is the weather row, and anything else is bound as a Category.
 */
package com.obdaro.android.mln.app.presenter

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor
import com.obdaro.android.mln.categoryviewer.WeatherFragment
import com.obdaro.android.mln.content.data.PushMessage
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnNavUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.google.android.material.snackbar.Snackbar
import com.google.common.base.Optional

import rx.Subscription
import rx.subscriptions.Subscriptions

import timber.log.Timber

/**
 * The front page: a weather banner row (unless hidden), the app's categories as a list or grid,
 * and the front-page native ad when one fills. Pushes arriving while the page is shown appear as
 * an in-app alert.
 */
class HomeScreenPresenter(
    private val categories: List<Category>,
    private val pushInteractor: PushNotificationInteractor,
    private val nativeAd: Optional<AdManager.Request>,
    val showWeatherBanner: Boolean,
    val frontPageStyle: String?,
    val isFullWidth: Boolean,
    private val host: Context
) {
    /**
     * Set only while a view is attached; the ad and conditions callbacks rebuild through it and do
     * nothing once it is null.
     */
    private var listView: RecyclerView? = null
    private var adView: View? = null
    /**
     * Set before the load starts, so an attach while the load is pending does not start a second
     * one.
     */
    private var adRequested = false
    /**
     * Null until the first conditions arrive; until then the banner is built with no second line.
     */
    private var conditions: String? = null
    private var conditionsSubscription: Subscription? = null
    /**
     * Starts unsubscribed so detachView and refreshSubscriptions can unsubscribe it before any
     * real subscription exists.
     */
    private var pushSubscription: Subscription = Subscriptions.unsubscribed()

    /** A "grid" front page shows two columns, a wide layout one more. */
    val columnCount: Int
        get() = (if (GRID_STYLE.equals(frontPageStyle, ignoreCase = true)) 2 else 1) + (if (isFullWidth) 1 else 0)

    fun attachView(view: RecyclerView) {
        listView = view
        val rows = buildRows()
        val columns = columnCount
        // Worked example: a grid front page at full width has 3 columns; each category takes one
        // cell, while the banner and the ad each take a whole row of 3 spans.
        view.layoutManager = GridLayoutManager(view.context, columns).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // rows is the same list handed to RowAdapter, so positions here match the
                // adapter's positions.
                override fun getSpanSize(position: Int) = if (rows[position] is Category) 1 else columns
            }
        }
        view.adapter = RowAdapter(rows)
        // If currentConditions gives no stream, the field stays null and the next attach asks
        // again.
        if (showWeatherBanner && conditionsSubscription == null) {
            requestConditions()
        }
        // The ad is requested once per presenter; a filled view is kept for later attaches.
        if (nativeAd.isPresent && !adRequested) {
            adRequested = true
            nativeAd.get().load(host).subscribe({ ad ->
                if (ad.isPresent) {
                    adView = ad.get()
                    // Rebuilds the rows so the ad is placed; if no view is attached, the ad waits
                    // in adView for the next attach.
                    listView?.let { attachView(it) }
                }
            }, { Timber.w(it, "Front page ad failed") })
        }
    }

    fun detachView() {
        listView = null
        pushSubscription.unsubscribe()
    }

    /** Shows pushes as in-app alerts on [host] until the view is detached. */
    fun refreshSubscriptions(host: Activity) {
        // Drops any previous subscription first so a repeated call does not show each push twice.
        pushSubscription.unsubscribe()
        pushSubscription = pushInteractor.alerts.subscribe({ showAlert(host, it) }, { Timber.e(it, "Push alerts failed") })
    }

    private fun showAlert(activity: Activity, message: PushMessage) {
        // Without a content view there is nowhere to anchor the snackbar, so the alert is dropped.
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        val attributes = message.attributes
        // The click action's content uri wins; otherwise the plain url is parsed, and if neither
        // gives a uri the snackbar shows without an open action.
        val uri = attributes.clickAction?.contentUri ?: MlnUris.tryParseUri(attributes.url).orNull()
        val bar = Snackbar.make(root, message.content.title, Snackbar.LENGTH_LONG)
        if (uri != null) {
            bar.setAction(R.string.home_alert_open) { activity.startActivity(MlnUriIntents.forUri(activity, uri)) }
        }
        bar.show()
    }

    private fun buildRows(): List<Any> {
        val rows = ArrayList<Any>()
        if (showWeatherBanner) {
            // When bannerText gives null, no banner row is added, even with the banner enabled.
            WeatherFragment.bannerText(host)?.let { rows.add(Banner(it, conditions)) }
        }
        rows.addAll(categories)
        // The ad goes at index 3, or at the end of a shorter list: with a banner and five
        // categories it sits after the second category; with two categories and no banner it comes
        // last.
        adView?.let { rows.add(minOf(rows.size, AD_POSITION), it) }
        return rows
    }

    /** The current conditions of the banner's channel, in the user's units, for the banner's second line; they follow a change of units. */
    private fun requestConditions() {
        conditionsSubscription = WeatherFragment.currentConditions()?.subscribe {
            conditions = it
            // Each update rebuilds the rows and the adapter, which is how the banner's second line
            // changes.
            listView?.let { view -> attachView(view) }
        }
    }

    private class Banner(val text: String, val conditions: String?)

    private inner class RowAdapter(private val rows: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size

        override fun getItemViewType(position: Int) = when (rows[position]) {
            is View -> TYPE_AD
            is Banner -> TYPE_BANNER
            else -> TYPE_TEXT
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The ad row's holder is an empty full-width frame; the ad view is put into it at bind
            // time.
            val view = if (viewType == TYPE_AD) {
                FrameLayout(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            } else {
                // The banner uses the two-line item layout, leaving room for its text and the
                // conditions.
                val layout = if (viewType == TYPE_BANNER) android.R.layout.simple_list_item_2 else android.R.layout.simple_list_item_1
                LayoutInflater.from(parent.context).inflate(layout, parent, false)
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is View -> (holder.itemView as FrameLayout).apply {
                    removeAllViews()
                    (row.parent as? ViewGroup)?.removeView(row)
                    addView(row)
                }
                is Category -> bindText(holder.itemView as TextView, row.name, Typeface.NORMAL) {
                    // The category opens with no subcategory named.
                    host.startActivity(MlnUriIntents.forCategory(host, MlnNavUri(row.id, null)))
                }
                is Banner -> {
                    WeatherFragment.bindBanner(holder.itemView, row.text, row.conditions)
                    holder.itemView.setOnClickListener {
                        // The banner opens the weather subcategory by its type rather than by an
                        // id.
                        host.startActivity(MlnUriIntents.forSubcategory(host, MlnJumpUri(SubcategoryType.WEATHER)))
                    }
                }
            }
        }

        private fun bindText(view: TextView, text: String, style: Int, onClick: () -> Unit) {
            view.text = text
            view.setTypeface(null, style)
            view.setOnClickListener { onClick() }
        }
    }

    companion object {
        const val GRID_STYLE = "grid"
        private const val AD_POSITION = 3
        private const val TYPE_TEXT = 0
        private const val TYPE_AD = 1
        private const val TYPE_BANNER = 2
    }
}
