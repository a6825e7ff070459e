/*
 * Shows a WEB_VIEW subcategory's url in a WebView with JavaScript and DOM storage turned on. The
 * view is created in onCreateView and kept in a field, so onResume and onPause can resume and
 * pause it. The same field lets onSaveInstanceState store its history in the fragment's bundle,
 * and lets onDestroyView destroy it and drop the reference. On recreation the saved history is
 * restored in place of a fresh load. An activity that implements Host supplies the chrome client.
 */
package com.obdaro.android.mln.categoryviewer.webfragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment
import com.obdaro.android.mln.web.browser.DefaultChromeClient
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnUri
import timber.log.Timber

/**
 * Shows a WEB_VIEW subcategory's page. The host's chrome client plays full-screen video in the
 * theater and passes file uploads on to the host.
 */
class WebViewFragment : SubcategoryBaseFragment() {
    /**
     * Null before onCreateView and after onDestroyView; each lifecycle call then skips the view.
     */
    private var webView: WebView? = null

    override val subcatType
        get() = SubcategoryType.WEB_VIEW

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return WebView(inflater.context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Links open inside the page rather than in a browser.
            webViewClient = WebViewClient()
            (activity as? Host)?.let { webChromeClient = it.chromeClient }
            // restoreState returns null when the bundle holds no web view state, so such a bundle
            // still leads to a fresh load of the url.
            if (savedInstanceState == null || restoreState(savedInstanceState) == null) {
                val url = subcategory?.url
                // When the subcategory or its url is gone, the page stays blank and only a warning
                // is logged.
                if (url != null) loadUrl(url) else Timber.w("No url for web view %s", uri)
            }
            webView = this
        }
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes into the fragment's own bundle, which comes back to onCreateView as
        // savedInstanceState.
        webView?.saveState(outState)
    }

    override fun onDestroyView() {
        // The fragment can outlive its view, so the WebView is released here and the field
        // cleared.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    /**
     * An activity without this interface leaves the WebView with its default chrome client.
     */
    interface Host {
        val chromeClient: DefaultChromeClient
    }

    companion object {
        @JvmStatic
        fun newInstance(uri: MlnUri) = WebViewFragment().apply { arguments = createArguments(uri) }
    }
}
