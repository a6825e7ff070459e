/*
 * Holds one weather channel's id, display name and push flag for the PushChannel interface.
 * Identity uses the id alone, so two instances with the same id but different names or flags are
 * equal and hash alike.
 */
package com.obdaro.mlndata.channels.weather;

import com.google.common.base.Objects;
import com.obdaro.mlndata.channels.PushChannel;

/**
 * A weather channel: the weather content and alerts for one area, as the weather server
 * describes it ({"id","name","pushEnabled",...}).
 */
public class WeatherContentChannel implements PushChannel {
    private final String id;
    private final String name;
    private final boolean pushEnabled;

    public WeatherContentChannel(String id, String name, boolean pushEnabled) {
        this.id = id;
        this.name = name;
        this.pushEnabled = pushEnabled;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        // A null name falls back to the id, e.g. id "nyc" with no name gives "nyc" here and "nyc
        // (nyc)" from toString.
        return name == null ? id : name;
    }

    @Override
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WeatherContentChannel && Objects.equal(id, ((WeatherContentChannel) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return getName() + " (" + id + ")";
    }
}
