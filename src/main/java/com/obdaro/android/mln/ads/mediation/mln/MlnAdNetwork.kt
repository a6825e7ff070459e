/*
 * Turns a placement's house ad into a clickable view. fetch checks the text and image URL,
 * downloads and decodes the image, and wraps the result in an Ad whose createView calls
 * houseAdView. If the image fails but there is text, the ad falls back to text only. The view
 * opens the click URL in a new task.
 */
package com.obdaro.android.mln.ads.mediation.mln

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.common.base.Optional
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.mlndata.network.OkNetwork
import rx.Single
import timber.log.Timber

/**
 * The app's own house ads: the placement's house ad (text and/or an image on the server) opening
 * its click URL. A placement without one gets no fill.
 */
class MlnAdNetwork(private val network: OkNetwork) : AdManager.Network {

    override fun fetch(placement: AdConfiguration.Placement, targeting: AdTargeting, keywords: Map<String, String>): Single<Optional<AdManager.Ad>> {
        val house = placement.house
        val text = house?.text
        val imageUrl = house?.imageUrl
        // When there is no house ad, or both fields are blank, this returns before any network
        // call is made.
        if (house == null || (text.isNullOrBlank() && imageUrl.isNullOrBlank())) {
            return AdManager.noFill()
        }
        // response.use closes the response after reading. A null body or undecodable bytes both
        // become an absent bitmap rather than an error.
        val image: Single<Optional<Bitmap>> = if (imageUrl.isNullOrBlank()) Single.just(Optional.absent()) else
            network.getUrl(imageUrl)
                    .map { response -> response.use { Optional.fromNullable(it.body()?.bytes()) } }
                    .map { bytes -> if (bytes.isPresent) Optional.fromNullable(BitmapFactory.decodeByteArray(bytes.get(), 0, bytes.get().size)) else Optional.absent() }
                    .toSingle()
                    .onErrorReturn {
                        Timber.w(it, "House ad image %s failed", imageUrl)
                        Optional.absent()
                    }
        // For example, a set text with a failed image gives a text-only ad, while no text with a
        // failed image gives no fill.
        return image.map { bitmap ->
            if (!bitmap.isPresent && text.isNullOrBlank()) Optional.absent()
            else Optional.of<AdManager.Ad>(AdManager.Ad { context -> houseAdView(context, bitmap.orNull(), text, house.clickUrl) })
        }
    }

    private fun houseAdView(context: Context, bitmap: Bitmap?, text: String?, clickUrl: String?): View {
        // The bitmap is decoded once in fetch and shared by every view this Ad builds.
        val view = if (bitmap != null) {
            ImageView(context).apply {
                adjustViewBounds = true
                setImageBitmap(bitmap)
                contentDescription = text
            }
        } else {
            TextView(context).apply { this.text = text }
        }
        if (!clickUrl.isNullOrBlank()) {
            view.setOnClickListener {
                // FLAG_ACTIVITY_NEW_TASK lets the link open even when context is not an activity,
                // such as an application context.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        return view
    }

    class Factory(private val network: OkNetwork) : AdManager.NetworkFactory {
        override fun create(): AdManager.Network = MlnAdNetwork(network)
    }
}
