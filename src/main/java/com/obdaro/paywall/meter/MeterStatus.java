package com.obdaro.paywall.meter;

/**
 * PaywallService fills count with this month's distinct articles and limit with the configured
 * meterLimit.
 */
public class MeterStatus {
    private final int count;
    private final int limit;

    public MeterStatus(int count, int limit) {
        this.count = count;
        this.limit = limit;
    }

    /** Articles read in the current period. */
    public int getCount() {
        return count;
    }

    /** Free articles per period. */
    public int getLimit() {
        return limit;
    }
}
