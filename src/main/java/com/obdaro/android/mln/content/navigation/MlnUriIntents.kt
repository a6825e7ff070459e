/*
 * Maps content URIs and click actions to Intents for the app's screens, builds back stacks of
 * those Intents, launches a stack as one task, and builds share choosers. forUri and navStack pick
 * the target by which filter on the MlnUri is set, checking article before subcategory before
 * category. forScreen picks by ClickAction.ScreenType and wraps the result with
 * ContentFallbackHandler. A list from navStack is meant for launchIntents, which sends every
 * intent through one PendingIntent so that the last one ends up on top of the others.
 */
package com.obdaro.android.mln.content.navigation

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.HomeScreenActivity
import com.obdaro.android.mln.app.activity.TesterLoginActivity
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity
import com.obdaro.android.mln.app.ui.stream.gallery.activities.ImageViewerActivity
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity
import com.obdaro.android.mln.articles.web.ArticleStreamActivity
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.video.FullscreenVideoViewerActivity
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.common.collect.ImmutableList
import timber.log.Timber

object MlnUriIntents {
    @JvmStatic
    fun forRoot(context: Context) = HomeScreenActivity.newIntent(context)
    /**
     * forCategory and forSubcategory build the same ViewCategoryActivity intent from the same URI.
     */
    @JvmStatic
    fun forCategory(context: Context, uri: MlnUri): Intent = ViewCategoryActivity.newIntent(context, uri)
    @JvmStatic
    fun forSubcategory(context: Context, uri: MlnUri): Intent = ViewCategoryActivity.newIntent(context, uri)
    @JvmStatic
    fun forArticle(context: Context, uri: MlnUri, shouldAutoPlay: Boolean = false) = ArticleStreamActivity.newIntent(context, uri, shouldAutoPlay)
    @JvmStatic
    fun forGallery(context: Context, uri: MlnUri) = GalleryActivity.newIntent(context, uri)
    @JvmStatic
    fun forImageViewer(context: Context, uri: MlnUri) = ImageViewerActivity.newIntent(context, uri)
    @JvmStatic
    fun forVideoViewer(context: Context, uri: MlnUri) = FullscreenVideoViewerActivity.newIntent(context, uri)
    @JvmStatic
    fun forVideoStream(context: Context, uri: MlnUri) = VideoStreamActivity.newIntent(context, uri, false)

    @JvmStatic
    fun forUri(context: Context, uri: MlnUri?, shouldAutoPlay: Boolean = false): Intent {
        // Branch order decides ties: a URI with both an article filter and a category filter opens
        // the article. A URI with no filter set falls back to the home screen, the same as null.
        return when {
            uri == null -> forRoot(context)
            uri.articleFilter != null -> forArticle(context, uri, shouldAutoPlay)
            uri.subcategoryFilter != null -> forSubcategory(context, uri)
            uri.categoryFilter != null -> forCategory(context, uri)
            else -> forRoot(context)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun navStack(context: Context, clickAction: ClickAction? = null, uri: MlnUri? = null): List<Intent> {
        var builder: ImmutableList.Builder<Intent> = ImmutableList.Builder<Intent>()
            .add(forRoot(context))
        if (uri != null) {
            if (uri.subcategoryFilter != null) builder.add(forSubcategory(context, uri)) else if (uri.categoryFilter != null) builder.add(forCategory(context, uri))
            if (uri.articleFilter != null) {
                if (clickAction != null) builder.add(forScreen(context, clickAction.screenType, clickAction.contentUri, null)) else builder.add(forArticle(context, uri, false))
            }
        } else {
            if (BuildConfig.TEST_MODE) {
                // A fresh builder is needed here because the root intent added above must be
                // dropped.
                builder = ImmutableList.builder()
                builder.add(TesterLoginActivity.newIntent(context))
            }
        }
        return builder.build()
    }

    @JvmStatic
    fun launchIntents(context: Context, intents: List<Intent>) {
        // Delegates to the vararg overload so both forms share one PendingIntent path.
        launchIntents(context, *intents.toTypedArray())
    }

    @JvmStatic
    fun launchIntents(context: Context, vararg intentList: Intent) {
        // getActivities starts the whole array as a back stack. FLAG_ONE_SHOT lets this
        // PendingIntent be sent only once, and each call creates and sends its own.
        val taskStackPI = PendingIntent.getActivities(context, NotificationIds.MLN_URI_INTENTS_TASK_STACK.getId(0), intentList, PendingIntent.FLAG_ONE_SHOT)
        // If the PendingIntent has been cancelled, send throws; the error is only logged, so the
        // caller is not told that no screen opened.
        try {
            taskStackPI.send()
        } catch (e: PendingIntent.CanceledException) {
            Timber.w(e, "Failed to launch task stack with")
        }
    }

    @JvmStatic
    fun shareIntent(context: Context, shareable: Shareable.Share): Intent {
        return shareIntent(context, shareable, null)
    }

    @JvmStatic
    fun shareIntent(context: Context, shareable: Shareable.Share, imageUri: Uri?): Intent {
        val session = MLNSession.getExistingInstance(context)

        val link = shareable.link
        val title = shareable.title
        // The share event is recorded as the intent is built, before the user picks an app, so it
        // is logged even if the chooser is dismissed.
        val event = session.eventFactory.createContentShareEvent(link)
        session.recordEvent(event)

        val body = context.getString(R.string.share_article_body, link, BuildConfig.APP_NAME)

        val email = Intent(Intent.ACTION_SEND).apply {
            // With an image, the MIME type is widened to any type so that targets accepting a
            // stream are offered. The grant flags let the chosen app open imageUri, and assigning
            // flags here replaces any flags set earlier.
            type = if (imageUri == null) "text/plain" else "*/*"
            putExtra(Intent.EXTRA_TEXT, body)
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TITLE, title)
            if (imageUri != null) {
                putExtra(Intent.EXTRA_STREAM, imageUri)
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            }
        }
        val chooser = Intent.createChooser(email, context.resources.getString(R.string.share))

        return chooser
    }

    @JvmStatic
    fun forScreen(context: Context, screenType: ClickAction.ScreenType, contentUri: MlnUri, fallbackUrl: String?, shouldAutoPlay: Boolean = false): Intent {
        // The when has no else branch, so as an expression it must cover every ScreenType.
        // shouldAutoPlay affects only the article case, and fallbackUrl is passed through
        // unchanged to ContentFallbackHandler.addFallback.
        return ContentFallbackHandler.addFallback(
            when (screenType) {
                ClickAction.ScreenType.IMAGE_VIEWER -> forImageViewer(context, contentUri)
                ClickAction.ScreenType.IMAGE_GALLERY -> forGallery(context, contentUri)
                ClickAction.ScreenType.VIDEO_VIEWER -> forVideoViewer(context, contentUri)
                ClickAction.ScreenType.VIDEO_GALLERY -> forVideoStream(context, contentUri)
                ClickAction.ScreenType.ARTICLE_VIEWER -> forArticle(context, contentUri, shouldAutoPlay)
                ClickAction.ScreenType.SUBCATEGORY_VIEWER -> forSubcategory(context, contentUri)
            },
            fallbackUrl
        )
    }
}
