package com.obdaro.android.tools.rx;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

/** A named publish bus: every publishBus call with the same name returns the same bus. */
public final class RxBus<T> {
    /**
     * Buses are never removed; the map is only touched inside the synchronized publishBus.
     */
    private static final Map<String, RxBus<?>> BUSES = new HashMap<>();

    /**
     * Serialized so send() may be called from several threads. A publish subject drops items sent
     * while nobody subscribes.
     */
    private final SerializedSubject<T, T> subject = new SerializedSubject<>(PublishSubject.<T>create());

    private RxBus() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> RxBus<T> publishBus(String name) {
        RxBus<?> bus = BUSES.get(name);
        if (bus == null) {
            bus = new RxBus<T>();
            BUSES.put(name, bus);
        }
        // Unchecked: a name must always be used with the same item type.
        return (RxBus<T>) bus;
    }

    /** Delivers {@code item} to the current subscribers. */
    public void send(T item) {
        subject.onNext(item);
    }

    public Observable<T> asObservable() {
        return subject.asObservable();
    }
}
