/*
 * Lists the video items of its subcategory and plays the selected one in a player view above the
 * list. onCreateView builds the list and the player and resets the selection. The first onResume
 * after that opens the item the uri names, or the first item when autoplay is on. Clicks,
 * previous, next and returnToStream move the selection or close the player, which is paused in
 * onPause and released with the view. Autoplay comes from the creation arguments, then the
 * fullscreen manager service, then the user's setting.
 */
package com.obdaro.android.mln.app.ui.stream.video.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.categoryviewer.FullscreenManagerService
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.android.mln.video.FullscreenVideoViewerActivity
import com.obdaro.android.mln.video.FullscreeningFragment
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import com.newscycle.android.mln.kotlin.extensions.findView

/**
 * A video subcategory: the list of its video items, and a player above it for the selected one.
 * Back (and returnToStream) closes the player and leaves the list.
 */
class VideoStreamFragment : SubcategoryBaseFragment(), FullscreeningFragment {
    override val subcatType = SubcategoryType.VIDEO

    private var items: List<Article> = emptyList()
    private var playback: FullscreenVideoViewerActivity.Playback? = null
    private var playerView: View? = null
    private var listView: ListView? = null
    private var started = false

    /** The selected item's index, -1 while only the list shows. */
    private var position = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Only items with a video url are kept, so list positions index straight into items.
        items = subcategory?.items.orEmpty().filter { it.videoUrl != null }
        val root = inflater.inflate(R.layout.fragment_video_stream, container, false)
        playerView = root.findView<View>(R.id.video_player).also { playback = FullscreenVideoViewerActivity.Playback(it) }
        listView = root.findView<ListView>(R.id.video_stream_list).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_activated_1, items.map { it.title })
            choiceMode = AbsListView.CHOICE_MODE_SINGLE
            emptyView = root.findView(R.id.video_stream_empty)
            setOnItemClickListener { _, _, position, _ -> select(position, true) }
        }
        // A new view starts with nothing selected, and the next onResume opens the named item
        // again.
        position = -1
        started = false
        return root
    }

    override fun onResume() {
        super.onResume()
        if (!started) {
            // The first time the page shows: open the item the uri names, or the first one when autoplaying.
            started = true
            val named = items.indexOfFirst { it.id == uri.articleFilter }
            val autoPlay = getAutoPlay()
            // Examples: a named item at index 2 opens there and plays only with autoplay on; with
            // no named item and autoplay on, item 0 plays; with no named item and autoplay off,
            // only the list shows.
            if (named >= 0 || (autoPlay && items.isNotEmpty())) select(maxOf(named, 0), autoPlay)
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback stops while the page is not in front, and onResume does not restart it.
        playback?.setPlaying(false)
    }

    override fun onDestroyView() {
        playback?.release()
        playback = null
        playerView = null
        listView = null
        super.onDestroyView()
    }

    private fun select(index: Int, play: Boolean) {
        // After onDestroyView there is no player, so a late call does nothing.
        val playback = playback ?: return
        position = index
        listView?.setItemChecked(index, true)
        playerView?.visibility = View.VISIBLE
        playback.play(items[index], play)
    }

    fun previous() {
        if (position > 0) select(position - 1, true)
    }

    fun next() {
        // With nothing selected (position -1), this opens the first item.
        if (position + 1 < items.size) select(position + 1, true)
    }

    /** See PlayerActivity's actions; any other action closes the player. */
    fun returnToStream(action: String) {
        when (action) {
            PlayerActivity.ACTION_NEXT -> next()
            PlayerActivity.ACTION_PREVIOUS -> previous()
            else -> {
                // The player is stopped and hidden and the list's checked row is cleared, leaving
                // only the list.
                playback?.stop()
                playerView?.visibility = View.GONE
                listView?.clearChoices()
                listView?.requestLayout()
                position = -1
            }
        }
    }

    /** Forced by the opener, else what the category viewer allows for this page, else the autoplay setting. */
    fun getAutoPlay(): Boolean {
        // A forced flag always wins; without an activity the answer is false.
        if (arguments?.getBoolean(ARG_FORCE_AUTO_PLAY) == true) return true
        val activity = activity ?: return false
        val manager = activity.getSystemService(FullscreenManagerService.Util.SERVICE_NAME) as? FullscreenManagerService
        return manager?.canAutoPlay(subcategoryId) ?: ExoUtils.getAutoPlay(activity)
    }

    override fun backPressed(): Boolean {
        // With only the list showing, back is left to the host.
        if (position < 0) return false
        returnToStream(PlayerActivity.ACTION_CLOSE)
        return true
    }

    companion object {
        private val ARG_FORCE_AUTO_PLAY = VideoStreamFragment::class.java.name + ".ARG_FORCE_AUTO_PLAY"

        /**
         * The overload lets Java callers leave out the flag.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(uri: MlnUri, forceAutoPlay: Boolean = false) = VideoStreamFragment().apply {
            arguments = createArguments(uri).apply { putBoolean(ARG_FORCE_AUTO_PLAY, forceAutoPlay) }
        }
    }
}
