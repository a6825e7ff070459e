package com.obdaro.android.mln.weather.data;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;

/**
 * The user's weather state: units and which channel is current (the user's choice, else the one
 * resolved from the location, else the default one from the settings).
 */
public interface CurrentWeatherState {
    WeatherService.Units getTemperatureUnit();

    void setTemperatureUnit(WeatherService.Units units);

    /**
     * Absent when the user has not picked a channel.
     */
    Optional<String> getUserActivatedChannelId();

    /**
     * Absent when the location has not been resolved to a channel.
     */
    Optional<WeatherContentChannel> getResolvedLocationChannel();

    WeatherContentChannel getDefaultChannel();

    /** Drops the user's choice, so the resolved location channel becomes current. */
    void activateResolvedLocationChannel();
}
