/*
 * Builds and configures ExoPlayer playback, from deciding whether to autoplay through to creating
 * the player and its media sources. resolveMediaType follows a video url and yields a C content
 * type; getMediaSourceObject passes that type to buildMediaSource and, when an AdBuilder is given,
 * wraps the result in an IMA AdsMediaSource. The MediaSourceObject that comes back picks which
 * source to prepare, hands the player to the ads loader and releases it. AdViewBits moves the ad
 * overlay frame between ConstraintLayout parents and pins it to each parent's edges. The caption
 * helpers need the PlayerBits pair, because both read the same track selector's mapping.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.tools.data.NetworkUtils
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.newscycle.android.mln.kotlin.extensions.allChildren
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

object ExoUtils {

    /**
     * Keeps the player and its track selector together, because the caption helpers below need
     * both to find and toggle the text renderer.
     */
    data class PlayerBits(val player: SimpleExoPlayer, val trackSelector: DefaultTrackSelector)

    @JvmStatic
    fun getAutoPlay(context: Context): Boolean {
        /**
         * The stored string is compared with string resources, so a missing preference (null) or
         * any other value gives false; for wifi-only, the answer reflects the connection at the
         * moment of the call.
         */
        val prefs = MobileLocalNews.getSharedPreferences(context)
        val autoPlaySetting = prefs.getString(context.getString(R.string.cnt_autoplay), null)
        return when (autoPlaySetting) {
            context.getString(R.string.enabled_value) -> true
            context.getString(R.string.wifi_only_value) -> NetworkUtils.onWifi(context)
            else -> false
        }
    }
    @JvmStatic
    fun buildPlayerBits(context: Context, bandwidthMeter: DefaultBandwidthMeter): PlayerBits {
        // The adaptive factory lets the selector switch between video tracks of different bitrates
        // as playback runs.
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)

        // With extension renderers off, only the renderers built into the library are created.
        val renderersFactory = DefaultRenderersFactory(context).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        val exoLoadControl = DefaultLoadControl()

        // No DRM session manager is passed, so protected content has no key handling here.
        val player = ExoPlayerFactory.newSimpleInstance(context, renderersFactory, trackSelector, exoLoadControl, null, bandwidthMeter)

        return PlayerBits(player, trackSelector)
    }
    @JvmStatic
    private fun buildDataSourceFactory(context: Context, bandwidthMeter: DefaultBandwidthMeter?): DataSource.Factory {
        // Uses 8000 ms connect and read timeouts, and true allows redirects that switch between
        // http and https; with a null meter, transfers are not measured.
        return DefaultDataSourceFactory(context,
                bandwidthMeter,
                DefaultHttpDataSourceFactory("ExampleNewsPlayer", bandwidthMeter, 8000, 8000, true))
    }

    @JvmStatic
    fun findClosedCaptionsIndex(player: ExoPlayer, trackSelector: DefaultTrackSelector): Int {
        // Before a source has been prepared and tracks mapped there is no info, so this reports -1
        // just like finding no text renderer.
        val mappedTrackInfo = trackSelector.currentMappedTrackInfo ?: return -1

        // Returns the first renderer that has tracks and is a text renderer; with video at 0,
        // audio at 1 and text with groups at 2, the result is 2.
        for (i in 0 until mappedTrackInfo.rendererCount) {
            val trackGroups = mappedTrackInfo.getTrackGroups(i)
            if (trackGroups.isEmpty) continue

            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                return i
            }
        }

        return -1
    }
    @JvmStatic
    fun enableTextTrack(trackSelector: DefaultTrackSelector, rendererIndex: Int, shouldEnable: Boolean): Boolean {
        return if (shouldEnable) {
            // The enable path returns false only when no mapping exists yet; the disable path
            // always returns true.
            val mappedTrackInfo = trackSelector.currentMappedTrackInfo ?: return false
            val groups = mappedTrackInfo.getTrackGroups(rendererIndex)
            // An existing override is kept; otherwise it falls back to group 0, track 0, the first
            // caption track.
            val defaultOverride = trackSelector.parameters.getSelectionOverride(rendererIndex, groups) ?: DefaultTrackSelector.SelectionOverride(0, 0)

            val trackSelectionOverrides = trackSelector.buildUponParameters()
            trackSelectionOverrides.setRendererDisabled(rendererIndex, false)
            trackSelectionOverrides.setSelectionOverride(rendererIndex, groups, defaultOverride)
            // Setting the parameters makes the selector choose tracks again, so the change applies
            // during playback.
            trackSelector.setParameters(trackSelectionOverrides)
            true
        } else {
            // Disabling clears this renderer's overrides and marks it disabled, so the selector
            // picks no text track, not even one flagged as default.
            val trackSelectionOverrides = trackSelector.buildUponParameters()
            trackSelectionOverrides.clearSelectionOverrides(rendererIndex)
            trackSelectionOverrides.setRendererDisabled(rendererIndex, true)
            trackSelector.setParameters(trackSelectionOverrides)
            true
        }
    }
    @JvmStatic
    fun resolveMediaType(url: String): Single<Int> {
        val networkService = MobileLocalNews.getNetworkService()
        return try {
            // The try only catches errors thrown while building the chain; a request that still
            // fails after retry(3), which allows four attempts in all, arrives as the Single's
            // error instead.
            networkService.getUrl(url)
                    .retry(3)
                    // Infer the stream type from the url the request ended up at
                    .map { response -> Util.inferContentType(Uri.parse(response.request().url().toString())) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .toSingle()
        } catch (e: Exception) {
            // -1 matches none of the types buildMediaSource handles, so using this result gives a
            // null content source.
            Timber.e(e, "Unable to resolve url:$url")
            Single.just(-1)
        }
    }
    @JvmStatic
    fun getMediaSourceObject(context: Context, videoUrl: String, type: Int, bandwidthMeter: DefaultBandwidthMeter? = null, adBuilder: AdBuilder? = null): MediaSourceObject {
        val uri = Uri.parse(videoUrl)
        val contentMediaSource = buildMediaSource(context, uri, type, bandwidthMeter)
        // Ads are attached only when a builder is given and the content source exists; an
        // unsupported type yields an object with no sources at all.
        val adMediaBits = if (adBuilder == null || contentMediaSource == null) null else {
                buildAdMediaBits(context,
                                 contentMediaSource,
                                 adBuilder.vastUri,
                                 adBuilder.adViewProvider,
                                 bandwidthMeter,
                                 adBuilder.adsEventListener,
                                 adBuilder.adSourceListener)
            }
        return MediaSourceObject(contentMediaSource, adMediaBits?.adsMediaSource, adMediaBits?.imaAdsLoader)
    }

    /**
     * Wraps the content source and the optional ad pieces so callers can prepare one source
     * without knowing whether ads are present.
     */
    class MediaSourceObject internal constructor(val contentSource: MediaSource?, private val adSource: AdsMediaSource?, private val adsLoader: ImaAdsLoader?) {
        fun hasAdSource(): Boolean {
            return adSource != null
        }
        /**
         * The ads source wraps the content, so preferring it plays ads and content together.
         */
        val mediaSource: MediaSource?
            get() = adSource ?: contentSource

        /**
         * Only the ads loader is released here; the content source needs no release from this
         * class.
         */
        fun release() {
            adsLoader?.release()
        }

        /**
         * The IMA loader needs the player to follow playback and insert ads; with no ads this does
         * nothing.
         */
        fun setPlayer(player: ExoPlayer) {
            adsLoader?.setPlayer(player)
        }
    }

    /**
     * The overlay frame serves as the ad view group; its home parent and index are kept so it can
     * be put back after being moved.
     */
    class AdViewBits(private val overlay: FrameLayout,
                     private val overlayId: Int,
                     private val homeParent: ConstraintLayout,
                     private val homeParentId: Int,
                     private val homeIndex: Int,
                     private var currentParent: ViewGroup) : AdsLoader.AdViewProvider {

        /**
         * The overlay must be added before the constraints are built, because the set clones the
         * parent's current children; the overlay's own id has to equal overlayId for the
         * connections to apply.
         */
        fun setNewParent(newParentId: Int, newParent: ConstraintLayout, placementIndex: Int) {
            currentParent.removeView(overlay)
            newParent.addView(overlay, placementIndex)
            getConstraints(newParentId, newParent).applyTo(newParent)
            currentParent = newParent
        }

        fun returnToHomeParent() {
            currentParent.removeView(overlay)
            homeParent.addView(overlay, homeIndex)
            getConstraints(homeParentId, homeParent).applyTo(homeParent)
            currentParent = homeParent
        }

        /**
         * Connecting all four edges to the given parent id stretches the overlay to fill that
         * parent.
         */
        private fun getConstraints(parentId: Int, parent: ConstraintLayout): ConstraintSet {
            val constraints = ConstraintSet()
            constraints.clone(parent)
            constraints.connect(overlayId, ConstraintSet.TOP, parentId, ConstraintSet.TOP)
            constraints.connect(overlayId, ConstraintSet.BOTTOM, parentId, ConstraintSet.BOTTOM)
            constraints.connect(overlayId, ConstraintSet.START, parentId, ConstraintSet.START)
            constraints.connect(overlayId, ConstraintSet.END, parentId, ConstraintSet.END)
            return constraints
        }

        override fun getAdViewGroup(): ViewGroup {
            return overlay
        }

        /**
         * These are the views drawn over the ad group that are needed to control playback,
         * reported so ad viewability measurement leaves them out.
         */
        override fun getAdOverlayViews(): Array<View>? {
            return overlay.allChildren()
        }

        fun clearOverlay() {
            overlay.removeAllViews()
        }

        /**
         * Only the three View visibility constants are accepted; any other value throws instead of
         * being applied.
         */
        fun setOverlayVisibility(visibility: Int) {
            when (visibility) {
                View.VISIBLE, View.INVISIBLE, View.GONE -> overlay.visibility = visibility
                else -> throw IllegalStateException("attempting to set ad overlay view visibility to unknown:$visibility")
            }
        }

        /**
         * Hash codes identify the overlay and the two parents as instances in log output.
         */
        override fun toString(): String {
            return "adOverlay(" + overlay.hashCode() + " -> home:" + homeParent.hashCode() + " current:" + currentParent.hashCode() + ")"
        }
    }

    /**
     * Holds the loader and the source built from it, so both can go into the MediaSourceObject.
     */
    private data class AdMediaBits(val imaAdsLoader: ImaAdsLoader, val adsMediaSource: AdsMediaSource)
    @JvmStatic
    private fun buildMediaSource(context: Context, uri: Uri?, sourceType: Int, bandwidthMeter: DefaultBandwidthMeter? = null): MediaSource? {
        val dataSourceFactory = buildDataSourceFactory(context, bandwidthMeter)
        /**
         * DASH and SmoothStreaming load chunks through the metered factory but manifests through a
         * second factory with no meter; HLS and progressive use only the metered one.
         */
        return when (sourceType) {
            C.TYPE_DASH -> DashMediaSource.Factory(
                    DefaultDashChunkSource.Factory(dataSourceFactory), buildDataSourceFactory(context, null)).createMediaSource(uri)
            C.TYPE_SS -> SsMediaSource.Factory(
                    DefaultSsChunkSource.Factory(dataSourceFactory),
                    buildDataSourceFactory(context, null)).createMediaSource(uri)
            C.TYPE_HLS -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            // TYPE_OTHER covers plain files such as MP4, which play through the progressive
            // source.
            C.TYPE_OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
            else -> {
                Timber.e("Unsupported media type: $sourceType for url:$uri")
                null
            }
        }
    }

    @JvmStatic
    private fun buildAdMediaBits(context: Context,
                                 content: MediaSource,
                                 vastUri: Uri,
                                 adViewProvider: AdsLoader.AdViewProvider,
                                 bandwidthMeter: DefaultBandwidthMeter? = null,
                                 adEventListener: AdEvent.AdEventListener? = null,
                                 adSourceListener: MediaSourceEventListener? = null): AdMediaBits {
        // The listener has to be set on the builder, because the loader is fixed once
        // buildForAdTag creates it from the VAST tag.
        val adsLoaderBuilder = ImaAdsLoader.Builder(context)
        if (adEventListener != null) {
            adsLoaderBuilder.setAdEventListener(adEventListener)
        }
        val adsLoader = adsLoaderBuilder.buildForAdTag(vastUri)
        val adsMediaSource = buildAdsMediaSource(context, content, adsLoader, adViewProvider, bandwidthMeter)
        if(adSourceListener != null) {
            // Media source events for the ad are delivered on the main thread through a handler
            // bound to the main looper.
            adsMediaSource.addEventListener(Handler(Looper.getMainLooper()),adSourceListener)
        }
        return AdMediaBits(adsLoader, adsMediaSource)
    }

    @JvmStatic
    private fun buildAdsMediaSource(context: Context, content: MediaSource, adsLoader: ImaAdsLoader, adViewProvider: AdsLoader.AdViewProvider, bandwidthMeter: DefaultBandwidthMeter? = null): AdsMediaSource {
        // Set up the factory for media sources, passing the ads loader and ad view providers.
        val adMediaSourceFactory = object : AdsMediaSource.MediaSourceFactory {
            // Each ad's media is built by the same method as the content, with the type taken from
            // the ad url's extension; null becomes an exception, so an unsupported ad file fails
            // loudly.
            override fun createMediaSource(uri: Uri): MediaSource {
                val contentType = Util.inferContentType(uri)
                return buildMediaSource(context, uri, contentType, bandwidthMeter)
                        ?: throw IllegalStateException("Unable to build mediaSource for adMediaSourceFactory")
            }
            // These four types match the cases buildMediaSource handles.
            override fun getSupportedTypes(): IntArray {
                return intArrayOf(C.TYPE_DASH, C.TYPE_SS, C.TYPE_HLS, C.TYPE_OTHER)
            }
        }
        return AdsMediaSource(content, adMediaSourceFactory, adsLoader, adViewProvider)
    }

    /**
     * Bundles everything needed to add ads: the VAST tag, the view provider, and the optional ad
     * event and media source listeners.
     */
    data class AdBuilder(val vastUri: Uri,
                         val adViewProvider: AdsLoader.AdViewProvider,
                         val adsEventListener: AdEvent.AdEventListener?,
                         val adSourceListener: MediaSourceEventListener?)
}
