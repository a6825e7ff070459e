/*
 * Turns the article template download into a LoadingResult whose applier primes the loading
 * activity with the template; each template the inner Observable emits gives its own result.
 */
package com.obdaro.android.mln.application.loading;

import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;

import java.net.MalformedURLException;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

/** Downloads the article template(s) and primes the app with them. */
public class ArticleTemplateLoader {
    /**
     * Used as the loader name in the completion message, for example 'ArticleTemplateLoader done
     * in 120 ms'.
     */
    public static final String TAG = ArticleTemplateLoader.class.getSimpleName();

    public static Observable<LoadingResult> loadArticle(final OkNetwork network, final SettingRetriever settings,
                                                        final ContentRetriever content) {
        // Deferred so the start time is the subscription's and a bad or missing template URL
        // reaches the subscriber as an error.
        return Observable.defer(new Func0<Observable<LoadingResult>>() {
            @Override
            public Observable<LoadingResult> call() {
                final long start = AppLoadingActivity.getElapsedMs();
                final Observable<ArticleTemplate> template;
                try {
                    template = ArticleTemplate.createInstance(network, settings, content);
                } catch (MalformedURLException e) {
                    return Observable.error(e);
                }
                return template.map(new Func1<ArticleTemplate, LoadingResult>() {
                    @Override
                    public LoadingResult call(final ArticleTemplate articleTemplate) {
                        // Building the result does nothing to the activity. Priming waits until
                        // applyResult is called with this result, so the template is only handed
                        // over at that point.
                        return new LoadingResult(TAG, start, new LoadingResult.Applier() {
                            @Override
                            public void applyLoadingResult(final AppLoadingActivity activity) {
                                activity.primeArticleTemplate(articleTemplate);
                            }
                        });
                    }
                });
            }
        });
    }
}
