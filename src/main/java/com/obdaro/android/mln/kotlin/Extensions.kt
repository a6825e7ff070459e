package com.obdaro.android.mln.kotlin

import com.obdaro.mlndata.content.SettingRetriever
import java.util.Collections

/** The setting's value, or null when it is missing. */
fun SettingRetriever.getSetting(key: String): String? = getSettingForKey(key).orNull()

/** An unmodifiable copy; later changes to this list do not show through. */
fun <T> List<T>.immutableCopy(): List<T> = Collections.unmodifiableList(ArrayList(this))
