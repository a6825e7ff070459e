package com.obdaro.android.mln.articles.web;

/**
 * The app's settings for the article template's JavaScript, serialised with Gson into
 * "var application={...};" (field names are what the template reads).
 */
public class ArticleTemplateAppSettings {
    private final String color;
    private final boolean inverted;
    private final int fontSize;
    private final boolean nativeAudio;
    private final boolean testMode;
    private final String appId;
    private final String appName;
    private final String appVersion;

    public ArticleTemplateAppSettings(String color, boolean inverted, int fontSize, boolean nativeAudio,
                                      boolean testMode, String appId, String appName, String appVersion) {
        this.color = color;
        this.inverted = inverted;
        this.fontSize = fontSize;
        this.nativeAudio = nativeAudio;
        this.testMode = testMode;
        this.appId = appId;
        this.appName = appName;
        this.appVersion = appVersion;
    }
}
