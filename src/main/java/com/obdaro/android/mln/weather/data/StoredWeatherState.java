/*
 * CurrentWeatherState backed by SharedPreferences for the temperature units and the user's chosen
 * channel id. The resolved location channel lives only in memory and the default channel is fixed
 * at construction, so both must be supplied again after a restart. Writes use apply, so later
 * reads in the same process see the new value at once.
 */
package com.obdaro.android.mln.weather.data;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;

/**
 * The weather state kept in the app's preferences, so units and the user's channel survive a
 * restart. The resolved and default channels are found again at every load.
 */
public class StoredWeatherState implements CurrentWeatherState {
    /**
     * Preference keys under which the units' enum name and the user's channel id are stored.
     */
    private static final String UNITS = "WEATHER_UNITS";
    private static final String USER_CHANNEL = "WEATHER_USER_CHANNEL";
    private final SharedPreferences prefs;
    private final WeatherContentChannel defaultChannel;
    /**
     * Held only in memory and absent until setResolvedLocationChannel is called.
     */
    private Optional<WeatherContentChannel> resolvedChannel = Optional.absent();

    public StoredWeatherState(SharedPreferences prefs, WeatherContentChannel defaultChannel) {
        this.prefs = prefs;
        this.defaultChannel = defaultChannel;
    }

    public void setResolvedLocationChannel(@Nullable WeatherContentChannel channel) {
        // Passing null clears the resolved channel back to absent.
        resolvedChannel = Optional.fromNullable(channel);
    }

    @Override
    public WeatherService.Units getTemperatureUnit() {
        // With no stored value the units are IMPERIAL. A stored value is the enum name that
        // setTemperatureUnit writes.
        return WeatherService.Units.valueOf(prefs.getString(UNITS, WeatherService.Units.IMPERIAL.name()));
    }

    @Override
    public void setTemperatureUnit(WeatherService.Units units) {
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background.
        prefs.edit().putString(UNITS, units.name()).apply();
    }

    @Override
    public Optional<String> getUserActivatedChannelId() {
        // Absent when the user has made no choice or activateResolvedLocationChannel has removed
        // it.
        return Optional.fromNullable(prefs.getString(USER_CHANNEL, null));
    }

    @Override
    public Optional<WeatherContentChannel> getResolvedLocationChannel() {
        return resolvedChannel;
    }

    @Override
    public WeatherContentChannel getDefaultChannel() {
        return defaultChannel;
    }

    @Override
    public void activateResolvedLocationChannel() {
        // Removing the key, rather than storing the resolved channel's id, makes
        // getUserActivatedChannelId absent. The resolved channel then becomes current and follows
        // later location changes.
        prefs.edit().remove(USER_CHANNEL).apply();
    }
}
