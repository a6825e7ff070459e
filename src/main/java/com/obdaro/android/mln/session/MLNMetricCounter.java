package com.obdaro.android.mln.session;

/**
 * What the user looked at during a session.
 */
public interface MLNMetricCounter {
    int getArticlesViewed();

    /**
     * Counts of distinct categories and subcategories, not visits.
     */
    int getCategoriesVisited();

    int getSubcategoriesVisited();
}
