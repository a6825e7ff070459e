/*
 * Opens the article named by the intent's MlnUri in a WebView, with the action bar titled by the
 * article's subcategory. onCreate decides between the article and the paywall prompt using the
 * session's paywall status. A prompt restored with the activity is left to call
 * onPaywallDismissed, which shows the article and counts the view. Each counted view records an
 * article-view event and a paywall meter view.
 */
package com.obdaro.android.mln.articles.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.navigation.ContentFallbackHandler;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.PaywallFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnUri;

import timber.log.Timber;

/**
 * Shows the article at an MlnUri through the app's ArticleTemplate. When the paywall's meter is
 * spent the PaywallFragment prompt shows instead, and the article once it is dismissed.
 */
public class ArticleStreamActivity extends CrossSubscribableActivity implements PaywallFragment.PaywallStatusListener {
    /**
     * The activity class name prefixes the extra keys so they cannot clash with other extras.
     */
    private static final String EXTRA_URI = ArticleStreamActivity.class.getName() + ".EXTRA_URI";
    private static final String EXTRA_AUTO_PLAY = ArticleStreamActivity.class.getName() + ".EXTRA_AUTO_PLAY";

    /**
     * autoPlay decides whether the page's media may start without a tap.
     */
    public static Intent newIntent(final Context context, final MlnUri uri, final boolean autoPlay) {
        return new Intent(context, ArticleStreamActivity.class)
                .putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_AUTO_PLAY, autoPlay);
    }

    /**
     * These stay null when onCreate returns early, which is why later callbacks check them.
     */
    private WebView webView;
    private Subcategory subcategory;
    private Article article;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On this early return nothing is set up, so the views and article stay null.
        if (isExpiring()) {
            return;
        }

        final MlnUri uri = (MlnUri) getIntent().getSerializableExtra(EXTRA_URI);
        article = ContentFallbackHandler.findArticle(uri);
        // An unknown URI closes the activity at once rather than showing an empty page.
        if (article == null) {
            Timber.w("No article found for %s", uri);
            finish();
            return;
        }
        subcategory = article.getParent();

        setContentView(R.layout.activity_article_stream);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(subcategory.getName());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        webView = (WebView) findViewById(R.id.article_web_view);
        final WebSettings settings = webView.getSettings();
        // The template renders the article with JavaScript
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The default of false keeps the usual rule that playback needs a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(!getIntent().getBooleanExtra(EXTRA_AUTO_PLAY, false));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Links in the article open outside the template
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Timber.w(e, "Nothing to open %s", url);
                }
                // Returning true keeps the WebView from navigating away from the rendered
                // template.
                return true;
            }
        });

        if (getSupportFragmentManager().findFragmentByTag(PaywallFragment.TAG) != null) {
            // A restored prompt shows the article when it is dismissed
            return;
        }
        if (MLNSession.getExistingInstance(this).getPaywall().getStatus().shouldPrompt()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.paywall_container, PaywallFragment.newInstance(), PaywallFragment.TAG)
                    .commit();
        } else {
            // The view is counted only on a fresh start; re-creation after, for example, a
            // rotation reloads the page without counting it again.
            showArticle(savedInstanceState == null);
        }
    }

    /**
     * Renders the template HTML against the subcategory's base URL, so relative links in the
     * template resolve there. With countView true it records one article-view event and one
     * paywall meter view.
     */
    private void showArticle(final boolean countView) {
        final ArticleTemplate template = MobileLocalNews.getArticleTemplate();
        webView.loadDataWithBaseURL(
                template.getTemplateBaseUrlForSubcategory(subcategory),
                template.getDisplayableContent(subcategory, article, this),
                "text/html", "UTF-8", null);
        if (countView) {
            final MLNSession session = MLNSession.getExistingInstance(this);
            session.recordEvent(session.getEventFactory().createArticleViewEvent(article));
            session.getPaywall().recordArticleView(article.getId());
        }
    }

    @Override
    public void onPaywallDismissed(final PaywallFragment dialog) {
        // Allowing state loss lets the prompt be removed even if dismissal comes after the state
        // was saved, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
        // webView is null if onCreate returned early, and then no article is shown.
        if (webView != null) {
            showArticle(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // No article means no share item, so the share branch below never runs without one.
        if (article != null) {
            menu.add(Menu.NONE, R.id.menu_share_id, Menu.NONE, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_share_id) {
            startActivity(MlnUriIntents.shareIntent(this, article.getShare()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Destroying the WebView releases its resources with the activity; it is null when
        // onCreate returned early.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
