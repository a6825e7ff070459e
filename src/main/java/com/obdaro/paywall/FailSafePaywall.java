package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterStatus;

import timber.log.Timber;

/**
 * Wraps the paywall so that an error never keeps content from the reader: after
 * triggerFailThroughMode (an authorization error) or a failure of the paywall itself, the paywall
 * reports itself disabled for the rest of this session.
 */
public class FailSafePaywall implements Paywall {
    private final PaywallService service;
    /**
     * Volatile, so a switch made on one thread is seen by the others. Nothing resets it, so
     * fail-through lasts as long as this object.
     */
    private volatile boolean failThrough = false;

    public FailSafePaywall(PaywallService service) {
        this.service = service;
    }

    public void triggerFailThroughMode() {
        Timber.w("Paywall switched to fail-through mode");
        failThrough = true;
    }

    @Override
    public PaywallStatus getStatus() {
        if (!failThrough) {
            try {
                return service.getStatus();
            } catch (RuntimeException e) {
                Timber.e(e, "Paywall failed, failing through");
                triggerFailThroughMode();
            }
        }
        // Disabled, unauthorized and a 0-of-0 meter. Because paywallEnabled is false,
        // shouldPrompt() is false.
        return new PaywallStatus(false, false, new MeterStatus(0, 0));
    }

    @Override
    public AuthenticationService getAuthenticationService() {
        // Not guarded: fail-through mode doesn't change logging in, and errors from here reach the
        // caller.
        return service.getAuthenticationService();
    }

    @Override
    public void recordArticleView(String articleId) {
        if (failThrough) {
            return;
        }
        try {
            service.recordArticleView(articleId);
        } catch (RuntimeException e) {
            Timber.e(e, "Paywall meter failed, failing through");
            triggerFailThroughMode();
        }
    }
}
