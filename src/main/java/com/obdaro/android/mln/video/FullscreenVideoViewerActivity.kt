/*
 * Full-screen player for one article's video. onCreate looks up the article from the MlnUri extra
 * written by newIntent, and hands off to ContentFallbackHandler when there is no article or no
 * video URL. Otherwise it inflates the player layout and creates a Playback. Playback owns one
 * player for its whole life: play calls stop, resolves the media type asynchronously, then prepare
 * builds the media source with optional VAST ads and starts it. The activity pauses on onPause and
 * releases the Playback on onDestroy; after release the Playback must not be used again.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.CrossSubscribableActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.ContentFallbackHandler
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.newscycle.android.mln.kotlin.extensions.findView
import rx.Subscription
import timber.log.Timber

/**
 * Plays one video item full screen.
 */
class FullscreenVideoViewerActivity : CrossSubscribableActivity() {
    private var playback: Playback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is already closing, nothing is set up and playback stays null, so
        // onPause and onDestroy do nothing.
        if (isExpiring || isFinishing) return

        val article = ContentFallbackHandler.findArticle(intent.getSerializableExtra(EXTRA_URI) as MlnUri?)
        // A missing article and an article without a video URL take the same path: the fallback
        // handler runs and no player is created.
        if (article?.videoUrl == null) {
            ContentFallbackHandler.onContentMissing(this)
            return
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val root = layoutInflater.inflate(R.layout.activity_fullscreen_video_viewer, null)
        setContentView(root)
        title = article.title
        // Whether playback starts by itself comes from ExoUtils.getAutoPlay. play runs on the new
        // Playback inside apply, before it is stored.
        playback = Playback(root).apply { play(article, ExoUtils.getAutoPlay(this@FullscreenVideoViewerActivity)) }
    }

    override fun onPause() {
        super.onPause()
        // Only playWhenReady is cleared; the prepared source is kept. Nothing resumes it
        // automatically, so the user presses play again.
        playback?.setPlaying(false)
    }

    override fun onDestroy() {
        // release stops loading, frees the media source, clears the ad overlay and releases the
        // player. Clearing the field afterwards keeps later lifecycle calls from touching the
        // released player.
        playback?.release()
        playback = null
        super.onDestroy()
    }

    /**
     * One player bound to a player layout (R.layout.activity_fullscreen_video_viewer): it shows the
     * item's title and plays its video through ExoUtils, with VAST ads when the configuration has a
     * VIDEO placement on the VAST network. Also used by the video stream.
     */
    class Playback(root: View) {
        private val context: Context = root.context
        /**
         * The same bandwidth meter goes to the player bits and to every media source built in
         * prepare.
         */
        private val bandwidthMeter = DefaultBandwidthMeter()
        val bits = ExoUtils.buildPlayerBits(context, bandwidthMeter)
        private val title: TextView = root.findView(R.id.video_title)
        private val status: TextView = root.findView(R.id.video_status)
        private val playButton: Button = root.findView(R.id.video_play)
        private val captionsButton: Button = root.findView(R.id.video_captions)
        private val adViewBits: ExoUtils.AdViewBits
        /**
         * The pending media-type lookup. stop unsubscribes it, so a slow lookup for a replaced
         * item never prepares the player.
         */
        private var loading: Subscription? = null
        /**
         * Tracks whether this Playback enabled the closed-caption text track; stop turns it back
         * off.
         */
        private var captionsOn = false
        private var mediaSourceObject: ExoUtils.MediaSourceObject? = null

        init {
            val home: ConstraintLayout = root.findView(R.id.video_player)
            val overlay: FrameLayout = root.findView(R.id.video_ad_overlay)
            // The overlay's index among the player layout's children is read once, here at
            // construction.
            adViewBits = ExoUtils.AdViewBits(overlay, R.id.video_ad_overlay, home, R.id.video_player, home.indexOfChild(overlay), home)
            // The toggle reads the player's own playWhenReady, so the button follows the player's
            // state even after onPause or stop.
            playButton.setOnClickListener { setPlaying(!bits.player.playWhenReady) }
            captionsButton.setOnClickListener { toggleCaptions() }
            // Previous and next step through the stream of a hosting PlayerActivity; a single video has neither.
            val stream = context as? PlayerActivity
            val previous: Button = root.findView(R.id.video_previous)
            val next: Button = root.findView(R.id.video_next)
            previous.setOnClickListener { stream?.previous() }
            next.setOnClickListener { stream?.next() }
            if (stream == null) {
                previous.visibility = View.GONE
                next.visibility = View.GONE
            }
        }

        fun play(item: Article, autoPlay: Boolean) {
            // stop runs first so the previous item's lookup, media source, ad overlay and captions
            // do not carry into the new one.
            stop()
            title.text = item.title
            val url = item.videoUrl
            if (url == null) {
                status.setText(R.string.video_unavailable)
                return
            }
            status.setText(R.string.video_loading)
            // The media type is resolved asynchronously. On success prepare builds the source; on
            // error the URL is logged and the status shows unavailable. Either way the status text
            // replaces "loading".
            loading = ExoUtils.resolveMediaType(url).subscribe({ type ->
                prepare(item, url, type, autoPlay)
            }, { e ->
                Timber.e(e, "Unable to play %s", url)
                status.setText(R.string.video_unavailable)
            })
        }

        private fun prepare(item: Article, url: String, type: Int, autoPlay: Boolean) {
            val source = ExoUtils.getMediaSourceObject(context, url, type, bandwidthMeter, adBuilder(item))
            val mediaSource = source.mediaSource
            // When ExoUtils could not build a source, the item shows unavailable and
            // mediaSourceObject stays null, so stop has nothing to release.
            if (mediaSource == null) {
                status.setText(R.string.video_unavailable)
                return
            }
            mediaSourceObject = source
            // The source is given the player before prepare is called with its media source.
            source.setPlayer(bits.player)
            bits.player.prepare(mediaSource)
            // Clearing the status removes the "loading" text once the player is prepared.
            status.text = null
            setPlaying(autoPlay)
        }

        private fun adBuilder(item: Article): ExoUtils.AdBuilder? {
            val targeting = AdTargeting.fromSubcategory(item.parent, MobileLocalNews.getDetectedLocation())
            // Returns null, meaning the video plays without ads, when there is no ad module or it
            // gives no VAST tag for the VIDEO context. Targeting uses the article's parent
            // subcategory and the detected location.
            val tag = MobileLocalNews.getAdModule()?.getVastTag(context, ContextId.VIDEO, targeting) ?: return null
            return ExoUtils.AdBuilder(Uri.parse(tag), adViewBits, null, null)
        }

        fun setPlaying(playing: Boolean) {
            // playWhenReady starts playback as soon as the player is ready, so calling this before
            // the source finishes buffering is fine.
            bits.player.playWhenReady = playing
            playButton.setText(if (playing) R.string.video_pause else R.string.video_play)
        }

        private fun toggleCaptions() {
            val index = ExoUtils.findClosedCaptionsIndex(bits.player, bits.trackSelector)
            // A negative index means the current media has no closed-caption track, so the user
            // gets a toast and captionsOn stays unchanged.
            if (index < 0) {
                Toast.makeText(context, R.string.video_no_captions, Toast.LENGTH_SHORT).show()
                return
            }
            captionsOn = !captionsOn
            ExoUtils.enableTextTrack(bits.trackSelector, index, captionsOn)
            captionsButton.isActivated = captionsOn
        }

        /** Stops loading and playing the current item and turns its captions off; the player stays usable. */
        fun stop() {
            // Each item starts with captions off.
            if (captionsOn) {
                // The caption track is looked up again because the current media may have none by
                // now. The flag and button are reset even when no track is found.
                val index = ExoUtils.findClosedCaptionsIndex(bits.player, bits.trackSelector)
                if (index >= 0) ExoUtils.enableTextTrack(bits.trackSelector, index, false)
                captionsOn = false
                captionsButton.isActivated = false
            }
            loading?.unsubscribe()
            loading = null
            mediaSourceObject?.release()
            mediaSourceObject = null
            adViewBits.clearOverlay()
            setPlaying(false)
        }

        fun release() {
            stop()
            // After this the player is released and the Playback cannot play again.
            bits.player.release()
        }
    }

    companion object {
        /**
         * The class name prefix keeps the extra's key from clashing with other extras in the
         * intent.
         */
        private val EXTRA_URI = FullscreenVideoViewerActivity::class.java.name + ".EXTRA_URI"

        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri): Intent =
                Intent(context, FullscreenVideoViewerActivity::class.java).putExtra(EXTRA_URI, uri)
    }
}
