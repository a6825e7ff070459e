/*
 * Sends app errors and crashes to Sentry, tagged with app, build and device data. configureSentry
 * must run first: it starts the Sentry client and sets tags, release and environment on both the
 * context and the client. On its first call only, it puts a crash handler on the given thread and
 * plants a SenTree in Timber; the threadId field records that this has happened. On an uncaught
 * exception, the handler builds a FATAL event and sends it, then hands the crash to the handler it
 * replaced. The event holds the exception chain, a transaction name and fingerprints taken from
 * app-package stack frames, and channel and push extras.
 */
package com.obdaro.android.mln.session.sentry

import android.content.Context
import android.os.Build

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.debug.DebugUtils
import com.obdaro.android.mln.weather.data.CurrentWeatherState
import com.obdaro.android.tools.data.DataUtils
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.google.common.base.Predicate

import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import io.sentry.event.Breadcrumb
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import io.sentry.event.User
import io.sentry.event.interfaces.ExceptionInterface
import io.sentry.event.interfaces.SentryException

import java.util.ArrayDeque
import java.util.regex.Pattern

import rx.exceptions.CompositeException

import timber.log.Timber

class SentryManager {

    companion object {

        private var threadId: Long? = null

        private val versionRegex = Regex("""[0-9]+\.[0-9]+\.[0-9]+\.[0-9]+""")

        @JvmStatic
        fun isValidVersion(minVersion: String?, appVersion: String?): Boolean {
            // No minimum version means any app version is accepted
            if (minVersion == null) return true
            if (appVersion != null) {
                val minVersionMatch = versionRegex.find(minVersion)?.value
                val appVersionMatch = versionRegex.find(appVersion)?.value
                // The matched versions are compared part by part as numbers.
                if (minVersionMatch != null && appVersionMatch != null && DataUtils.compareVersions(appVersionMatch, minVersionMatch) >= 0) return true
            }
            return false
        }

        @JvmStatic
        fun configureSentry(context: Context, dsn: String, thread: Thread) {
            // Must come before the getContext and getStoredClient calls below, which work on the
            // client this creates.
            Sentry.init(dsn, AndroidSentryClientFactory(context))
            val versionParts: List<String> = BuildConfig.VERSION_NAME.split(".")
            val majorVersion = versionParts.subList(0, Math.min(3, versionParts.size)).joinToString(".")
            val tags = linkedMapOf(
                    "AppId" to BuildConfig.APP_ID,
                    "AppName" to "Sample Local News",
                    "BuildDate" to BuildConfig.BUILD_DATE,
                    "BuildNumber" to Integer.toString(BuildConfig.VERSION_CODE),
                    "DeviceBrand" to Build.BRAND,
                    "DeviceType" to Build.MODEL,
                    "AndroidApi" to Integer.toString(Build.VERSION.SDK_INT),
                    "MajorRelease" to majorVersion
            )
            val appId = MobileLocalNews.getAppId()
            // DebugAppId is added only when the running app id differs from the built-in one.
            if (BuildConfig.APP_ID != appId) {
                tags["DebugAppId"] = appId
            }
            Sentry.getContext().run {
                // Clearing first means a later call does not keep tags from an earlier call, such
                // as a DebugAppId that no longer applies. The user is reset to one with every
                // field null.
                clearTags()
                for ((key, value) in tags) addTag(key, value)
                user = User(null, null, null, null)
            }
            Sentry.getStoredClient().apply {
                release = BuildConfig.VERSION_NAME
                dist = "1"
                environment = majorVersion
                // The same tag map goes on the stored client as well as the context.
                setTags(tags)
            }
            // The crash handler and the log tree are installed only on the first call. Later calls
            // would otherwise wrap the previous handler again and send each crash and log line more
            // than once.
            if (threadId == null) {
                threadId = thread.id
                // The replaced handler may be null. It is kept so that the crash still reaches it
                // after Sentry is told.
                val defaultHandler = thread.uncaughtExceptionHandler
                thread.uncaughtExceptionHandler = NewscycleCrashHandler(defaultHandler)
                Timber.plant(SenTree())
            }
        }

        @JvmStatic
        fun addBreadcrumb(breadcrumb: Breadcrumb) {
            // The breadcrumb goes on the current Sentry context, so it rides along with events
            // sent from that context later.
            Sentry.getContext().recordBreadcrumb(
                    breadcrumb
            )
        }

        @JvmField
        internal val DOAPP_REGEX = Pattern.compile("com.obdaro.*")
        @JvmField
        internal val NCS_REGEX = Pattern.compile("com.newscycle.*")


        @JvmStatic
        private fun setChannelExtras(eventBuilder: EventBuilder, wxModule: WeatherModule,
                                     pushModule: PushModule) {
            // The cast assumes the weather module's state is a CurrentWeatherState; any other type
            // throws here, inside the crash handler.
            val state = wxModule.state as CurrentWeatherState
            val channel: WeatherContentChannel = if (state.resolvedLocationChannel.isPresent)
                state.resolvedLocationChannel.get()
            else
                state.defaultChannel

            // Falls back to the detected channel's id when the user has not activated a channel.
            val userSelectedChannelId = if (state.userActivatedChannelId.isPresent)
                state.userActivatedChannelId.get()
            else
                channel.id
            val pushManager = pushModule.pushManager

            eventBuilder.withExtra("PushEnabled", pushManager.isPushEnabled)
            val wxMan = pushManager.weatherManager
            // Lists every weather subscription, subscribed or not, with both the channel's push
            // flag and the user's flag.
            val channels = wxMan.allSubscriptions
                    .map { subscription ->
                        val weatherContentChannel = subscription.channel
                        weatherContentChannel.name + " (" + weatherContentChannel.id + ") " + "channelPush:" + weatherContentChannel.isPushEnabled + ", userPush:" + subscription.isSubscribed
                    }
            val detectedChannel = channel.name + " (" + channel.id + ") " + "channelPush:" + channel.isPushEnabled
            eventBuilder.withExtra("DetectedChannel", detectedChannel)
            eventBuilder.withExtra("SelectedChannelId", userSelectedChannelId)
            if (!channels.isEmpty()) {
                eventBuilder.withExtra("WeatherChannels", channels)
            }
            val topicMan = pushManager.topicManager
            // Only subscribed topics are kept, so each entry's userPush is always true. As with
            // weather channels, the extra is left out when the list is empty.
            val topics = topicMan.allSubscriptions
                    .mapNotNull { subscription ->
                        val topicChannel = subscription.channel
                        if (subscription.isSubscribed) topicChannel.name + " (" + topicChannel.id + ") " + "userPush:" + subscription.isSubscribed else null
                    }
            if (!topics.isEmpty()) {
                eventBuilder.withExtra("TopicChannels", topics)
            }
        }

        @JvmStatic
        private fun setThrowableData(eventBuilder: EventBuilder, throwable: Throwable) {
            eventBuilder.withMessage(throwable.message)
            val transactionName = getTransactionName(throwable)
            if (transactionName != null) {
                eventBuilder.withTransaction(transactionName)
            }
            // Report the exception chain bottom-up
            val extractedDeque = SentryException.extractExceptionQueue(throwable)
            // The queue from extractExceptionQueue is reversed and copied into a fresh ArrayDeque,
            // since ExceptionInterface takes a Deque.
            val sortedExceptions = ArrayDeque<SentryException>()
            sortedExceptions.addAll(extractedDeque.reversed())
            eventBuilder.withSentryInterface(ExceptionInterface(sortedExceptions))
            val fingerprints = getFingerprints(throwable)
            if (fingerprints != null) {
                eventBuilder.withFingerprint(fingerprints)
            }
            // Heap data is added only for OutOfMemoryError, and only when DebugUtils returns some.
            if (throwable is OutOfMemoryError) {
                val heapDebugInfo = DebugUtils.getHeapDebugInfo()
                if (heapDebugInfo != null) {
                    eventBuilder.withExtra("Heap Info", heapDebugInfo)
                }
            }
        }

        @JvmStatic
        private fun getTransactionName(throwable: Throwable): String? {
            var transactionName: String? = null
            // Each inner exception that has culprits overwrites the name, so the last such one
            // wins. For [A with no app frames, B whose top app frame is com.obdaro.Foo.bar], the
            // name becomes B's "com.obdaro.Foo.bar (Foo.kt:12)". The result is null when no
            // exception has an app frame.
            if (throwable is CompositeException) {
                for (e in throwable.exceptions) {
                    val culprits = getCulprits(e)
                    if (!culprits.isEmpty()) {
                        transactionName = culprits[0]
                    }
                }
            } else {
                val culprits = getCulprits(throwable)
                if (!culprits.isEmpty()) {
                    transactionName = culprits[0]
                }
            }
            return transactionName
        }

        @JvmStatic
        private fun getCulprits(throwable: Throwable?): List<String> {
            // Walks the throwable, then each cause in turn, and adds app frames in stack order.
            // culprits[0] is therefore the top app frame of the outermost exception that has one.
            // Duplicate frames are kept.
            val culprits = ArrayList<String>()
            // Only frames from the app's own packages count as culprits
            val predicate = Predicate<String> { className ->
                DOAPP_REGEX.matcher(className).matches() || NCS_REGEX.matcher(className).matches()
            }
            var current = throwable
            while (current != null) {
                for (st in current.stackTrace) {
                    if (predicate.apply(st.className)) {
                        culprits.add(st.className + "." + st.methodName
                                + " (" + st.fileName + ":" + st.lineNumber + ")")
                    }
                }
                current = current.cause
            }
            return culprits
        }

        @JvmStatic
        private fun getFingerprints(throwable: Throwable): List<String>? {
            val fingerprints = ArrayList<String>()
            // For a CompositeException, each inner exception adds one fingerprint per culprit,
            // named by that inner exception's class.
            if (throwable is CompositeException) {
                for (e in throwable.exceptions) {
                    val culprits = getCulprits(e)
                    // One fingerprint per culprit, for example "NullPointerException from
                    // com.obdaro.X.run (X.kt:12)".
                    val fingerprint = culprits.map { culprit -> e.javaClass.simpleName + " from " + culprit }
                    fingerprints.addAll(fingerprint)
                }
            } else {
                val culprits = getCulprits(throwable)
                val fingerprint = culprits.map { culprit -> throwable.javaClass.simpleName + " from " + culprit }
                fingerprints.addAll(fingerprint)
            }
            if (fingerprints.isEmpty()) {
                // The fallback uses the top frame of the outer throwable itself, a
                // CompositeException included. It drops the line number and uses " : " as the
                // separator, so it never matches a culprit-based fingerprint.
                val top = throwable.stackTrace.getOrNull(0)
                //fallback for parsing
                if (top != null) {
                    val fingerprint = throwable.javaClass.simpleName + " : " + top.className + "." + top.methodName + " (" + top.fileName + ")"
                    fingerprints.add(fingerprint)
                }
            }
            // Null, not an empty list, is returned when the stack trace is empty too, so
            // setThrowableData sets no fingerprint.
            return if (fingerprints.isEmpty()) null else fingerprints
        }
    }

    /**
     * Wraps the thread's earlier handler, which may be null, so crashes go to Sentry first and
     * then on as before.
     */
    private class NewscycleCrashHandler(val defaultHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            //building a new event here allows us tag the crash event properly
            val builder = EventBuilder()
            builder.withLevel(Event.Level.FATAL)
            setThrowableData(builder, throwable)
            // Channel extras need the weather and push modules from MobileLocalNews, so they are
            // added only once loading is complete.
            if (MobileLocalNews.isLoadingComplete()) {
                val wxModule = MobileLocalNews.getWeatherModule()
                val pushModule = MobileLocalNews.getPushModule()
                setChannelExtras(builder, wxModule, pushModule)
            }
            val client = Sentry.getStoredClient()
            // The event is built by hand, not sent as a builder, so the client's builder helpers,
            // release and environment are applied to it before build().
            client.runBuilderHelpers(builder)
            builder.withRelease(client.release)
            builder.withEnvironment(client.environment)
            Sentry.capture(builder.build())
            //Then use the defaultHandler to perform the app crash.
            defaultHandler?.uncaughtException(thread, throwable)
        }

    }
}
