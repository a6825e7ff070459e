package com.obdaro.mlndata.channels;

/**
 * A channel a user can subscribe to for push alerts (a news topic or a weather channel).
 */
public interface PushChannel {
    /**
     * Unique within a manager; it keys the stored choices and the push server's channels.
     */
    String getId();

    String getName();

    /** Whether the channel itself sends pushes; independent of the user's subscription. */
    boolean isPushEnabled();
}
