/*
 * Decorator that gives any CurrentWeatherState a change stream. Reads pass straight to the wrapped
 * state. The two mutating calls, setTemperatureUnit and activateResolvedLocationChannel, update
 * the wrapped state first and then emit this wrapper on a BehaviorSubject. Subscribers therefore
 * read the new values when they are told, and a new subscriber gets the current state at once.
 * Changes made directly on the wrapped object, bypassing this wrapper, are not emitted.
 */
package com.obdaro.android.mln.weather.data;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * A weather state that also tells its subscribers when it changes.
 */
public class ObservableWeatherState implements CurrentWeatherState {
    private final CurrentWeatherState state;
    private final BehaviorSubject<CurrentWeatherState> changes;

    private ObservableWeatherState(CurrentWeatherState state) {
        this.state = state;
        // Seeding the subject with this lets every subscriber receive the state on subscribe,
        // before any change.
        this.changes = BehaviorSubject.create((CurrentWeatherState) this);
    }

    public static ObservableWeatherState wrap(CurrentWeatherState state) {
        // Returning an existing wrapper as is avoids stacking two subjects, where a change made
        // through the inner one would not reach the outer one's subscribers.
        return state instanceof ObservableWeatherState ? (ObservableWeatherState) state : new ObservableWeatherState(state);
    }

    /** Emits this state now and after every change. */
    public Observable<CurrentWeatherState> asObservable() {
        return changes.asObservable();
    }

    @Override
    public WeatherService.Units getTemperatureUnit() {
        return state.getTemperatureUnit();
    }

    @Override
    public void setTemperatureUnit(WeatherService.Units units) {
        state.setTemperatureUnit(units);
        // The emit comes after the delegate call, so a subscriber that reads getTemperatureUnit
        // sees the new units.
        changes.onNext(this);
    }

    @Override
    public Optional<String> getUserActivatedChannelId() {
        return state.getUserActivatedChannelId();
    }

    @Override
    public Optional<WeatherContentChannel> getResolvedLocationChannel() {
        return state.getResolvedLocationChannel();
    }

    @Override
    public WeatherContentChannel getDefaultChannel() {
        return state.getDefaultChannel();
    }

    @Override
    public void activateResolvedLocationChannel() {
        state.activateResolvedLocationChannel();
        // After this emit, getUserActivatedChannelId on the wrapped state reflects the cleared
        // choice.
        changes.onNext(this);
    }
}
