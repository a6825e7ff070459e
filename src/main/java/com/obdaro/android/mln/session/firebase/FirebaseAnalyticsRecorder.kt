/*
 * Sends the app's session events to Firebase Analytics. attach or startSession must run first,
 * since it stores the Firebase instance and app name; until then screens and events are dropped
 * without error. Activity lifecycle callbacks track the current activity, which screen names need.
 * onEvent maps each event type to a Firebase event name and a Bundle that always carries app_name,
 * with string values cut to under 100 characters.
 */
package com.obdaro.android.mln.session.firebase

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.ReadableSessionInfo
import com.obdaro.android.mln.session.events.BaseEventRecorder
import com.obdaro.android.mln.session.events.Event
import com.google.firebase.analytics.FirebaseAnalytics
import com.newscycle.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

/**
 * All events: app_name
 * Opens: AppOpen, app_open, open_to
 * Paywall: Paywall, paywall, paywall_status
 * (Clear group): ChangeGroup when isJoining = false, leave_group
 * (Set group): ChangeGroup when isJoining = true, join_group
 */
class FirebaseAnalyticsRecorder : BaseEventRecorder() {

    /**
     * APP_NAME is used both as a user property in setup and as a parameter on every logged event.
     */
    private companion object {
        const val APP_NAME = "app_name"
        const val APP_ID = "app_id"
        const val OPEN_TO = "open_to"
        const val PAYWALL = "paywall"
        const val PAYWALL_STATUS = "paywall_status"
        const val LEAVE_GROUP = "leave_group"
        const val SCROLL_CONTENT = "scroll_content"
        const val SCROLL_DISTANCE = "scroll_distance"
    }

    /**
     * Only logScreen reads this, and it is cleared when the matching activity is destroyed.
     */
    private var currentActivity by WeakRef<Activity?>()
    private var firebase: FirebaseAnalytics? = null
    private var appName: String? = null

    override fun attach(context: Context, appName: String, appVersion: String) {
        super.attach(context, appName, appVersion)
        setup(context, appName, appVersion)
    }

    override fun startSession(context: Context, appName: String, appVersion: String,
                              info: ReadableSessionInfo?) {
        super.startSession(context, appName, appVersion, info)
        setup(context, appName, appVersion)
    }

    /**
     * Each attach or startSession call runs this again and replaces the stored instance and app
     * name.
     */
    private fun setup(context: Context, appName: String, appVersion: String) {
        Timber.d("Initialized firebase for $appName($appVersion)")
        val analytics = FirebaseAnalytics.getInstance(context)
        analytics.setUserProperty(APP_NAME, appName)
        analytics.setUserProperty(APP_ID, BuildConfig.APP_ID)
        // Firebase ends its session after the same ten idle minutes as the app's own session.
        analytics.setSessionTimeoutDuration(MLNSession.APP_TIMEOUT_LENGTH)
        firebase = analytics
        this.appName = appName
    }

    override fun onActivityCreated(activity: Activity) {
        super.onActivityCreated(activity)
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        super.onActivityDestroyed(activity)
        // The check keeps a newer activity that was created before an older one is destroyed.
        if (currentActivity == activity) currentActivity = null
    }

    override fun onEvent(event: Event) {
        super.onEvent(event)
        // Screen is checked before the when, so it is handled apart from the event branches below.
        if (event is FirebaseEvents.Screen) {
            logScreen(event.screenName)
        }
        when(event) {
            is FirebaseEvents.AppOpen -> logEvent("app_open") {
                it.string(OPEN_TO, event.openToName)
            }
            is FirebaseEvents.Paywall -> logEvent(PAYWALL) {
                it.string(PAYWALL_STATUS, event.paywallStatus)
            }
            is FirebaseEvents.ChangeGroup -> {
                // The same group_id parameter is logged for both joining and leaving, and only the
                // event name differs.
                val name = if(event.isJoining) "join_group" else LEAVE_GROUP
                logEvent(name) {
                    it.string("group_id", event.group)
                }
            }

            is FirebaseEvents.Share -> logEvent("share") {
                it.string("item_id", event.shareId)
                it.string("content_type", "news")
                it.string("method", "android")
            }

            is FirebaseEvents.ViewContent -> logEvent("view_item") {
                it.string("item_id", event.contentId)
                it.string("item_name", event.contentName)
                it.string("item_category", event.contentCategory)
                // contentType is logged as its enum constant name in lowercase.
                it.string("content_type", event.contentType.name.lowercase())
            }

            is FirebaseEvents.SelectContent -> logEvent("select_content") {
                it.string("item_id", event.contentId)
                it.string("content_type", event.contentType.name.lowercase())
            }

            is FirebaseEvents.ScrollContent -> logEvent(SCROLL_CONTENT) {
                it.string("item_id", event.contentId)
                it.string("content_type", event.contentType.name.lowercase())
                // The distance is stored as a Long, so it is not cut like the string values.
                it.putLong(SCROLL_DISTANCE, event.distance)
            }

            else -> Timber.v("Ignoring unknown event %s", event::class.java.simpleName)
        }
    }

    private fun logScreen(name: String) {
        // Screens are skipped with no current activity or before setup.
        val activity = currentActivity ?: return
        val analytics = firebase ?: return

        // Names of 100 or more characters keep only their last 100 characters; a 120-character
        // name keeps characters 20 to 119.
        val screenId = if(name.length >= 100) {
            name.substring(name.length - 100)
        } else {
            name
        }

        Timber.v("Setting screen name to %s", screenId)
        analytics.setCurrentScreen(activity, screenId, null)
    }

    /**
     * Returns before building a Bundle if setup has not run. app_name is put before params runs,
     * so every event carries it.
     */
    private inline fun logEvent(event: String, params: (Bundle) -> Unit) {
        val analytics = firebase ?: return
        val app = appName ?: return
        Timber.v("Logging event $event")

        val bundle = Bundle()
        bundle.putString(APP_NAME, app)
        params(bundle)

        analytics.logEvent(event, bundle)
    }

    /**
     * Values of 100 or more characters keep their first 99 characters, so a 150-character value
     * keeps characters 0 to 98. Unlike screen names, the start of the value is kept, not the end.
     */
    private fun Bundle.string(key: String, value: String) {
        val valueId = if(value.length >= 100) {
            value.subSequence(0, 99).toString()
        } else {
            value
        }
        putString(key, valueId)
    }

}
