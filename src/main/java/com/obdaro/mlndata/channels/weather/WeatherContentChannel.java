package com.obdaro.mlndata.channels.weather;

import androidx.annotation.Nullable;

import com.google.common.base.Objects;
import com.obdaro.mlndata.channels.PushChannel;

/**
 * A weather channel: the weather content and alerts for one area, as the weather server
 * describes it ({"id","name","pushEnabled","latitude","longitude","postalCode"}).
 */
public class WeatherContentChannel implements PushChannel {
    private final String id;
    private final String name;
    private final boolean pushEnabled;
    private double latitude;
    private double longitude;
    @Nullable
    private String postalCode;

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
        return name == null ? id : name;
    }

    @Override
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Nullable
    public String getPostalCode() {
        return postalCode;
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
