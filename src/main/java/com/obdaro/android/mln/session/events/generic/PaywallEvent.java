/*
 * Records one step of the paywall login with its time. Firebase receives the status as the
 * lowercase enum name.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.firebase.FirebaseEvents;

import java.util.Locale;

import org.threeten.bp.Instant;

/**
 * A step of the paywall login: the prompt shown, then success or failure.
 */
public class PaywallEvent extends Event implements FirebaseEvents.Paywall {
    public enum Status {
        PROMPTED, SUCCESS, FAILURE
    }

    private final Status status;

    public PaywallEvent(Instant time, Status status) {
        super(time);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String getPaywallStatus() {
        // Locale.US keeps the result the same on every device, so SUCCESS always gives "success".
        return status.name().toLowerCase(Locale.US);
    }

    @Override
    public String toString() {
        return "Paywall " + status;
    }
}
