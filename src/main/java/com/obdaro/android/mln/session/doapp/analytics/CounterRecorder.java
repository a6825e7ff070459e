/*
 * Keeps a session's tallies in memory for the getters to read. onEvent and every getter are
 * synchronized on the instance, so a read from another thread sees every event delivered before
 * it. Event kinds not handled here, such as front page views and shares, leave the counts
 * unchanged.
 */
package com.obdaro.android.mln.session.doapp.analytics;

import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts what a session showed: every article view and banner ad rotation, and the distinct
 * categories and subcategories visited (from subcategory views).
 */
public class CounterRecorder extends BaseEventRecorder {
    private int articlesViewed;
    private int bannerAdRotations;
    /**
     * Sets keep only distinct ids. For example, views of sports/a, sports/b and sports/a again
     * give 1 category and 2 subcategories.
     */
    private final Set<String> categories = new HashSet<>();
    private final Set<String> subcategories = new HashSet<>();

    @Override
    public synchronized void onEvent(Event event) {
        if (event instanceof MLNEventFactory.ArticleViewEvent) {
            // Every article view counts, repeat views included.
            articlesViewed++;
        } else if (event instanceof MLNEventFactory.BannerAdRotationEvent) {
            bannerAdRotations++;
        } else if (event instanceof MLNEventFactory.SubcategoryViewEvent) {
            MLNEventFactory.SubcategoryViewEvent view = (MLNEventFactory.SubcategoryViewEvent) event;
            categories.add(view.getCategoryId());
            // Subcategory ids are only unique within their category.
            subcategories.add(view.getCategoryId() + "/" + view.getSubcategoryId());
        }
    }

    public synchronized int getArticlesViewed() {
        return articlesViewed;
    }

    public synchronized int getBannerAdRotations() {
        return bannerAdRotations;
    }

    public synchronized int getCategoriesVisited() {
        return categories.size();
    }

    public synchronized int getSubcategoriesVisited() {
        return subcategories.size();
    }
}
