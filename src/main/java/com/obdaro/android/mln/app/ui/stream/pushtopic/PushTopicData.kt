package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.obdaro.android.mln.content.data.PushType
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.channels.weather.WeatherContentChannel

/**
 * One row of the alert customization list: a news topic (NEWS) or a weather channel (WEATHER).
 * The subscription itself is read from the PushManager when the row is shown.
 */
data class PushTopicData(val id: String, val name: String, val type: PushType) {

    /**
     * The name is what list adapters display for the row.
     */
    override fun toString(): String = name

    companion object {
        /**
         * Equality covers the type too, so a news topic and a weather channel with the same id are
         * different rows.
         */
        fun newInstance(channel: TopicChannel): PushTopicData =
            PushTopicData(channel.id, channel.name, PushType.NEWS)

        fun newInstance(channel: WeatherContentChannel): PushTopicData =
            PushTopicData(channel.id, channel.name, PushType.WEATHER)
    }
}
