/*
 * Top level of the paywall text config. The two sections are never returned as null, while the
 * contact fields may be null.
 */
package com.obdaro.android.mln.articles.paywall.config;

import androidx.annotation.Nullable;

/**
 * Texts of the paywall, read with Gson from the PAYWALL_TEXT_CONFIG_OBJECT setting:
 * {"promptResources":{...},"loginResources":{...},"supportEmail":"..","emailSubject":"..","supportPhone":".."}
 */
public class PaywallResources {
    private PromptResources promptResources;
    private LoginResources loginResources;
    private String supportEmail;
    private String emailSubject;
    private String supportPhone;

    public PromptResources getPromptResources() {
        // A missing section yields a new empty PromptResources whose getters return null; it is
        // not stored, so each call builds another.
        return promptResources != null ? promptResources : new PromptResources();
    }

    public LoginResources getLoginResources() {
        // A missing section yields an empty LoginResources, whose getAssist is "" and
        // getAssistMode 0.
        return loginResources != null ? loginResources : new LoginResources();
    }

    @Nullable
    public String getSupportEmail() {
        return supportEmail;
    }

    @Nullable
    public String getEmailSubject() {
        return emailSubject;
    }

    @Nullable
    public String getSupportPhone() {
        return supportPhone;
    }
}
