/*
 * Hosts a web page's full-screen custom view inside a black frame that is created with visibility
 * GONE. The web views use chromeClient, which calls back into this fragment. onShowCustomView adds
 * the page's view and keeps it together with its callback. onHideCustomView and onDestroyView take
 * the view away and tell the page. Show and hide also notify the activity, as Listener and as
 * WebChromeDefaultSupportCallback, when it implements those. File pick requests are handed to the
 * activity and started with FILE_CHOOSER_REQUEST so the activity's result handling can answer
 * them.
 */
package com.obdaro.android.mln.app.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.web.browser.DefaultChromeClient
import com.obdaro.android.mln.web.browser.DefaultChromeClient.WebChromeDefaultSupportCallback
import timber.log.Timber

/**
 * Shows a web page's custom view (full-screen video) over the whole activity. Its chrome client
 * goes to the web views; every callback is passed on to the activity too when it listens.
 */
class TheaterFragment : Fragment(), WebChromeDefaultSupportCallback {
    interface Listener {
        /** true = the theater is shown. */
        fun onShowStateChanged(root: Boolean)
    }

    /**
     * Created together with the fragment, so web views can take it before the fragment's view
     * exists. Calls that arrive with no view are declined in onShowCustomView.
     */
    val chromeClient = DefaultChromeClient(this)
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * True from a successful onShowCustomView until onHideCustomView or onDestroyView runs.
     */
    val showIsRunning: Boolean
        get() = customView != null

    /**
     * Null when the fragment is detached or the activity does not implement the callback, so every
     * forward to it below is optional.
     */
    private val activityCallback
        get() = activity as? WebChromeDefaultSupportCallback

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return FrameLayout(inflater.context).apply {
            setBackgroundColor(Color.BLACK)
            // Keeps touches from reaching the pages underneath while shown.
            isClickable = true
            visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        // The fields are cleared before the page is told, so a re-entrant onHideCustomView finds
        // nothing left to hide.
        val callback = customViewCallback
        customViewCallback = null
        customView = null
        callback?.onCustomViewHidden()
        super.onDestroyView()
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        val theater = getView() as? ViewGroup
        // A second custom view while one is running, or any view arriving before the fragment has
        // a view, is declined at once through that view's own callback.
        if (customView != null || theater == null) {
            callback.onCustomViewHidden()
            return
        }
        theater.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        customView = view
        customViewCallback = callback
        (activity as? Listener)?.onShowStateChanged(true)
        // The activity is told only after the view is in place and both fields are set.
        activityCallback?.onShowCustomView(view, callback)
    }

    override fun onHideCustomView() {
        // Returns at once when no custom view is running, so repeated hide calls do nothing.
        val view = customView ?: return
        // Cleared before the web view is told, as it may call back into onHideCustomView.
        customView = null
        (getView() as? ViewGroup)?.removeView(view)
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        (activity as? Listener)?.onShowStateChanged(false)
        activityCallback?.onHideCustomView()
    }

    override fun getVideoLoadingProgressView(): View? = activityCallback?.videoLoadingProgressView

    override fun getDefaultVideoPoster(): Bitmap? = activityCallback?.defaultVideoPoster

    override fun onPickFileRequested(uploadMessage: ValueCallback<Array<Uri>?>, acceptTypes: Array<String>?) {
        val activity = activity
        val activityCallback = activityCallback
        // With no activity to pick from, the page is answered with null right away, which the web
        // view takes as a cancelled pick.
        if (activity == null || activityCallback == null) {
            uploadMessage.onReceiveValue(null)
            return
        }
        // The activity keeps the callback and answers it from onActivityResult.
        activityCallback.onPickFileRequested(uploadMessage, acceptTypes)
        val pick = Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(acceptTypes?.firstOrNull { it.contains('/') } ?: "*/*")
        try {
            activity.startActivityForResult(Intent.createChooser(pick, getString(R.string.category_pick_file)), FILE_CHOOSER_REQUEST)
        } catch (e: ActivityNotFoundException) {
            Timber.w(e, "No app to pick a file")
            // With no app able to pick a file, the page still gets an answer, null.
            uploadMessage.onReceiveValue(null)
        }
    }

    companion object {
        // The request code ViewCategoryActivity.onActivityResult expects.
        const val FILE_CHOOSER_REQUEST = 100
    }
}
