package com.obdaro.paywall;

/**
 * A metered paywall: how many articles were read against the limit, and whether the user has
 * logged in past it.
 */
public interface Paywall {
    /**
     * A snapshot of enabled, authorized and meter count against limit.
     */
    PaywallStatus getStatus();

    /**
     * Its getType() tells which credentials to ask for.
     */
    AuthenticationService getAuthenticationService();

    /** Counts one view of the article on the meter (unmetered when disabled or authorized). */
    void recordArticleView(String articleId);
}
