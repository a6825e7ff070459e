/*
 * Immutable record of one stored choice, written as JSON by ChannelManager.store and read back
 * when the managers are built.
 */
package com.obdaro.mlndata.channels.users;

import androidx.annotation.Nullable;

/**
 * The stored subscription of the user to one channel.
 */
public class UserChannel {
    private final String channelId;
    /**
     * A topic rebuilt from a null name shows its id instead.
     */
    @Nullable
    private final String name;
    private final boolean userSubscribed;

    public UserChannel(String channelId, @Nullable String name, boolean userSubscribed) {
        this.channelId = channelId;
        this.name = name;
        this.userSubscribed = userSubscribed;
    }

    public String getChannelId() {
        return channelId;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public boolean isUserSubscribed() {
        return userSubscribed;
    }
}
