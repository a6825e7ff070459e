/*
 * Chooses which weather channel, or channel id, the current weather state points to, preferring
 * the channel the user activated, then the channel resolved from location, then the default, and
 * expands three-letter day names.
 */
package com.obdaro.android.mln.weather

import com.obdaro.android.mln.weather.data.CurrentWeatherState
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.PushChannel
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import java.util.Locale

object WeatherUtils {
    @JvmStatic
    fun resolveWeatherContentChannel(state: CurrentWeatherState, channelManager: ChannelManager<WeatherContentChannel>): WeatherContentChannel {
        val usersActiveChannel: ChannelManager.UserSubscription<out PushChannel>?
        if (state.userActivatedChannelId.isPresent) {
            // If no subscription comes back for the user's id, the location or default channel is
            // used below.
            usersActiveChannel = channelManager.getSubscription(state.userActivatedChannelId.get())
        } else {
            usersActiveChannel = null
        }
        return if (usersActiveChannel != null) {
            usersActiveChannel.channel as WeatherContentChannel
        } else {
            if (state.resolvedLocationChannel.isPresent) state.resolvedLocationChannel.get() else state.defaultChannel
        }
    }

    @JvmStatic
    fun resolveWeatherChannelId(state: CurrentWeatherState): String {
        // Unlike the channel resolver above, this returns the user's id without checking for a
        // subscription.
        var channelId = state.defaultChannel.id
        if (state.userActivatedChannelId.isPresent) {
            channelId = state.userActivatedChannelId.get()
        } else if (state.resolvedLocationChannel.isPresent) {
            channelId = state.resolvedLocationChannel.get().id
        }
        return channelId
    }

    @JvmStatic
    fun getFullDayNameFromThreeLetterName(shortName: String): String {
        // Locale.ROOT keeps matching the same on any device locale; "TUE" gives "tuesday", while
        // "Xyz" gives "unknown day:Xyz" with its case kept.
        return when (shortName.toLowerCase(Locale.ROOT)) {
            "mon" -> "monday"
            "tue" -> "tuesday"
            "wed" -> "wednesday"
            "thu" -> "thursday"
            "fri" -> "friday"
            "sat" -> "saturday"
            "sun" -> "sunday"
            else -> "unknown day:" + shortName
        }
    }
}
