package com.obdaro.android.mln.content.navigation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnUri
import timber.log.Timber

/**
 * A click action's screen may find its content gone (e.g. the item left the feed): it then opens
 * the action's fallback web URL, carried as an intent extra, or just finishes.
 */
object ContentFallbackHandler {
    const val EXTRA_FALLBACK_URL = "ContentFallbackHandler.EXTRA_FALLBACK_URL"

    @JvmStatic
    fun addFallback(intent: Intent, fallbackUrl: String?): Intent {
        // A null or blank URL is not stored, so onContentMissing then only finishes.
        if (!fallbackUrl.isNullOrBlank()) {
            intent.putExtra(EXTRA_FALLBACK_URL, fallbackUrl)
        }
        return intent
    }

    /** Opens the fallback URL in the browser if the intent has one, and finishes the screen. */
    @JvmStatic
    fun onContentMissing(activity: Activity) {
        val url = activity.intent.getStringExtra(EXTRA_FALLBACK_URL)
        Timber.w("%s: content missing, fallback url %s", activity.javaClass.simpleName, url)
        if (url != null) {
            try {
                // With no app for the URL, startActivity throws ActivityNotFoundException. It is
                // logged and the screen still finishes.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                Timber.w(e, "No browser for %s", url)
            }
        }
        activity.finish()
    }

    /** The first subcategory of the loaded content the uri matches (a jump uri: the first of its type). */
    @JvmStatic
    fun findSubcategory(uri: MlnUri?): Subcategory? = uri?.let { subcategories(it).firstOrNull() }

    @JvmStatic
    fun findArticle(uri: MlnUri?): Article? {
        val articleId = uri?.articleFilter ?: return null
        // The item id is searched only within the uri's category and subcategory filters. When an
        // id appears twice, the first match wins.
        return subcategories(uri).flatMap { it.items }.firstOrNull { it.id == articleId }
    }

    // A null filter matches everything.
    private fun subcategories(uri: MlnUri): List<Subcategory> {
        // Empty while there is no content retriever or it has no categories, so every lookup then
        // finds nothing.
        val all = MobileLocalNews.getContentRetriever()?.categories.orEmpty()
                .filter { uri.categoryFilter == null || it.id == uri.categoryFilter }
                .flatMap { it.subcategories }
        // A jump uri picks by subcategory type and ignores its subcategory filter.
        return if (uri is MlnJumpUri) all.filter { it.subcategoryType == uri.type }
        else all.filter { uri.subcategoryFilter == null || it.id == uri.subcategoryFilter }
    }
}
