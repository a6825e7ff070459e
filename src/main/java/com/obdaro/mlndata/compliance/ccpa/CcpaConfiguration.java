package com.obdaro.mlndata.compliance.ccpa;

import androidx.annotation.Nullable;

import com.google.common.base.Strings;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.util.OkUtil;

/**
 * The app's CCPA ("do not sell my information") setup, from the JSON setting CCPA_CONFIG:
 * {"live":true,"controlSettingText":"..","controlSummary":"..","policyUrl":".."}.
 */
public class CcpaConfiguration {
    public static final String SETTING_KEY = "CCPA_CONFIG";

    /**
     * Gson fills these fields from the setting's JSON, so they are not final and keys left out
     * keep their defaults.
     */
    private boolean live;
    @Nullable
    private String controlSettingText;
    @Nullable
    private String controlSummary;
    @Nullable
    private String policyUrl;

    /** A missing or unparsable setting gives a configuration that is not live, with empty texts. */
    public static CcpaConfiguration fromSettings(SettingRetriever settings) {
        // A transform failure reads as absent, so malformed JSON falls back to the default below.
        return settings.getSettingForKey(SETTING_KEY, OkUtil.mapJsonFromString(CcpaConfiguration.class))
                .or(new CcpaConfiguration());
    }

    public boolean isLive() {
        return live;
    }

    public SettingsText getSettingsText() {
        // Missing texts become empty strings, never null.
        return new SettingsText(Strings.nullToEmpty(controlSettingText), Strings.nullToEmpty(controlSummary));
    }

    /** The privacy policy page the CCPA screen shows; null when not configured. */
    @Nullable
    public String getPolicyUrl() {
        // An empty URL is treated the same as a missing one.
        return Strings.emptyToNull(policyUrl);
    }

    /** The texts of the settings screen's privacy-controls entry. */
    public static class SettingsText {
        private final String controlSettingText;
        private final String controlSummary;

        public SettingsText(String controlSettingText, String controlSummary) {
            this.controlSettingText = controlSettingText;
            this.controlSummary = controlSummary;
        }

        public String getControlSettingText() {
            return controlSettingText;
        }

        public String getControlSummary() {
            return controlSummary;
        }
    }
}
