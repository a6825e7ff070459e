package com.obdaro.android.mln.push

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.channels.users.UserChannel
import com.obdaro.mlndata.channels.utils.JsonRepo
import java.io.File
import java.lang.reflect.Type

/**
 * The push repositories of one content app, as JSON files under the app's files dir. Each call
 * makes a fresh repo over the same file, so the push manager and the message service share state.
 */
class ChannelRepos(private val appId: String) {

    fun stateRepo(context: Context): JsonRepo<PushManager.State> =
        repo(context, "state", PushManager.State::class.java)

    fun topicRepo(context: Context): JsonRepo<List<TopicChannel>> =
        repo(context, "topics", listType(TopicChannel::class.java))

    fun userTopicRepo(context: Context): JsonRepo<List<UserChannel>> =
        repo(context, "user-topics", listType(UserChannel::class.java))

    fun weatherRepo(context: Context): JsonRepo<List<UserChannel>> =
        repo(context, "weather", listType(UserChannel::class.java))

    /**
     * Each content app gets its own directory, e.g. appId "a" keeps its state in
     * push/a/state.json.
     */
    private fun <T> repo(context: Context, name: String, type: Type) =
        JsonRepo<T>(File(context.filesDir, "push/$appId/$name.json"), type)

    /**
     * Gson needs the parameterized List type. A raw List would read its elements as maps.
     */
    private fun listType(element: Class<*>): Type = TypeToken.getParameterized(List::class.java, element).type
}
