/*
 * Login-screen texts deserialised by Gson; any key missing from the JSON leaves its field at null
 * or 0.
 */
package com.obdaro.android.mln.articles.paywall.config;

import com.google.common.base.Strings;

/** "loginResources" of PAYWALL_TEXT_CONFIG_OBJECT: {"assist":"..","assistMode":3,"errorTitle":"..","errorDescription":".."} */
public class LoginResources {
    private String assist;
    // 0 = none, 1 = email only, 2 = phone only, 3 = email and phone
    private int assistMode;
    private String errorTitle;
    private String errorDescription;

    public String getAssist() {
        // A missing assist text comes back as an empty string, so callers need no null check.
        return Strings.nullToEmpty(assist);
    }

    /**
     * Absent from the JSON, this stays 0, meaning no assist contact.
     */
    public int getAssistMode() {
        return assistMode;
    }

    public String getErrorTitle() {
        // Null when the JSON has no errorTitle; the same holds for errorDescription.
        return errorTitle;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
