package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterStatus;

/**
 * An immutable snapshot taken when the paywall was asked.
 */
public class PaywallStatus {
    private final boolean paywallEnabled;
    private final boolean userAuthorized;
    private final MeterStatus meterStatus;

    public PaywallStatus(boolean paywallEnabled, boolean userAuthorized, MeterStatus meterStatus) {
        this.paywallEnabled = paywallEnabled;
        this.userAuthorized = userAuthorized;
        this.meterStatus = meterStatus;
    }

    public boolean isPaywallEnabled() {
        return paywallEnabled;
    }

    public boolean isUserAuthorized() {
        return userAuthorized;
    }

    public MeterStatus getMeterStatus() {
        return meterStatus;
    }

    /** The same rule PaywallFragment applies: the prompt shows once the meter is spent. */
    public boolean shouldPrompt() {
        // With limit 3, counts 0 to 2 don't prompt, while 3 and above do. Disabled or authorized
        // never prompts.
        return paywallEnabled && !userAuthorized && meterStatus.getCount() >= meterStatus.getLimit();
    }
}
