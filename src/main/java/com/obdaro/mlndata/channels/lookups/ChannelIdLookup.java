package com.obdaro.mlndata.channels.lookups;

import rx.Observable;

/**
 * Finds the current details of a channel by its id.
 */
public interface ChannelIdLookup<C> {
    /** Emits the channel, or fails when it can't be found. */
    Observable<C> lookupChannelById(String id);
}
