package com.newscycle.android.mln.kotlin.extensions

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

/** A property delegate that holds its value only weakly; reads give null once it is collected. */
class WeakRef<T>(initial: T? = null) {
    /**
     * Each set makes a new reference and never clears the old one. Setting null stores an empty
     * reference, which reads as null just like a collected value.
     */
    private var ref = WeakReference<T>(initial)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = ref.get()

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        ref = WeakReference<T>(value)
    }
}

/** A read-only weak delegate that throws when its referent has been collected. */
class CheckedWeakRef<T : Any>(value: T) {
    /**
     * Held only weakly, so this delegate never keeps the referent alive.
     */
    private val ref = WeakReference(value)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T =
        ref.get() ?: throw IllegalStateException("${property.name} has been garbage collected")
}
