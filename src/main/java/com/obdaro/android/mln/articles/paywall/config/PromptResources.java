/*
 * Prompt texts filled by Gson; each getter returns null when its key is absent.
 */
package com.obdaro.android.mln.articles.paywall.config;

/** "promptResources" of PAYWALL_TEXT_CONFIG_OBJECT: {"title":"..","description":"..","action":".."} */
public class PromptResources {
    private String title;
    private String description;
    private String action;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAction() {
        return action;
    }
}
