/*
 * Receives Firebase push messages, rebuilds a PushMessage from two JSON data fields, and decides
 * whether to show it or drop it. onMessageReceived parses the payload, runs parseMessage under a
 * lock to get a PushAction, then either logs the Ignore reason or hands the Notify to
 * publishNotification. parseMessage applies an ordered chain of checks: the message is valid, the
 * channel is allowed, the app id matches, a title exists, the user is subscribed, and the version
 * range fits. The state shared across messages lives in SharedPreferences: the last sound time,
 * the last handled uuid, the unread titles and unregister requests.
 */
package com.obdaro.android.mln.push

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.content.data.PushMessage
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.tools.data.DataUtils
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.users.UserChannel
import com.obdaro.mlndata.channels.utils.JsonRepo
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.newscycle.android.mln.kotlin.extensions.isChannelEnabled
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import timber.log.Timber

class NcmFirebaseListenerService : FirebaseMessagingService() {

    /**
     * Serializes parseMessage so two messages cannot interleave the read-then-write of the last
     * sound time and last handled uuid in preferences.
     */
    private val lock = Any()

    /**
     * Lazy, so the service's application context is first used inside a callback and not during
     * construction.
     */
    private val notificationManagerCompat by lazy { NotificationManagerCompat.from(applicationContext) }
    private val notificationManager by lazy { applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val pushMessageJson = remoteMessage.data[MESSAGE]
        val attrsJson = remoteMessage.data[ATTRIBUTES]
        Timber.d("pushMessage = %s", pushMessageJson)
        Timber.d("pushAttributes = %s", attrsJson)
        var message: PushMessage? = null
        // Both fields are required; a missing field or a parse exception leaves message null,
        // which parseMessage turns into an Ignore.
        if (pushMessageJson.isNullOrBlank() || attrsJson.isNullOrBlank()) {
            Timber.w("Push Message content or attributes were null")
        } else
            try {
                message = PushMessage(pushMessageJson, attrsJson)
            } catch (e: Exception) {
                Timber.w(e, "Could not parse push message")
            }
        // Only the decision is locked; posting the notification happens outside the lock.
        val result = synchronized(lock) { parseMessage(message) }
        when (result) {
            is PushAction.Ignore -> Timber.i("Ignoring push message : %s", result.reason)
            is PushAction.Notify -> publishNotification(result)
        }
    }

    private fun parseMessage(message: PushMessage?): PushAction {
        val context = this
        val prefs = MobileLocalNews.getSharedPreferences(context)

        val appId = message?.attributes?.appId
        val pushType = message?.attributes?.type

        // Channels are registered before any check, even for a null message; the weather flag is
        // true only for WEATHER pushes.
        PushModule.addNotificationChannels(
            applicationContext,
            pushType == PushType.WEATHER
        )

        // The first matching branch wins, so the null check must come first, because every later
        // branch dereferences message.
        return when {
            message == null -> {
                Timber.e("invalid PushMessage")
                PushAction.Ignore("Invalid PushMessage")
            }
            isRestrictedFromShowing() -> PushAction.Ignore("User has this channel turned off in the system.")
            // A message with no app id is accepted; only an app id that differs from this build's
            // is dropped.
            appId != null && message.attributes!!.appId != BuildConfig.APP_ID ->
                PushAction.Ignore("Message is not for this app.")
            message.content.title.isNullOrBlank() ->
                PushAction.Ignore("Message is missing title")
            message.attributes!!.type == PushType.WEATHER && message.attributes!!.channelId.isNullOrBlank() ->
                PushAction.Ignore("Weather Push is missing channel id")
            // A push the user is not subscribed to also schedules an unregister, which itself
            // returns the Ignore.
            !isUserInterested(
                context,
                BuildConfig.APP_ID,
                message
            ) -> unregisterPush(prefs, message.attributes!!.channelId)
            !shouldDisplay(
                message.attributes!!.minVersion,
                message.attributes!!.maxVersion
            ) -> PushAction.Ignore("Message version is not supported")
            else -> createNotification(prefs, message)
        }
    }

    /**
     * Returns false whenever push is disabled in the state repo. WEATHER matches the message's
     * channelId, and NEWS matches its audienceId, except that a null or main-topic audience is
     * always accepted. OTHER is always false.
     */
    private fun isUserInterested(context: Context, appId: String, message: PushMessage): Boolean {
        val channelRepos =
            ChannelRepos(appId)
        val stateRepo = channelRepos.stateRepo(context)
        if (!PushManager.isPushEnabled(stateRepo)) {
            Timber.e("Push is disabled. Returning user not interested.")
            return false
        }
        val hasPending = PushManager.hasPending(stateRepo)
        var channelId = message.attributes!!.channelId
        val audienceId = message.attributes!!.audienceInfo?.audienceId
        val channels: JsonRepo<out List<UserChannel>>
        val type = message.attributes!!.type
        var pending: Map<String, Boolean?>? = null
        when (type) {
            PushType.WEATHER -> {
                channels = channelRepos.weatherRepo(context)
                if (hasPending) {
                    Timber.d("PushState has pending data.")
                    pending =
                        PushManager.getPendingWeather(
                            stateRepo
                        )
                }
            }
            PushType.NEWS -> {
                if (audienceId == null || PushManager.isMainTopic(audienceId)) {
                    Timber.d("Topic is \"%s\". Returning user interested in push.", audienceId)
                    return true
                }
                channels = channelRepos.userTopicRepo(context)
                if (hasPending) {
                    Timber.d("PushState has pending data.")
                    pending = PushManager.getPendingTopics(
                        stateRepo
                    )
                }
                // News topics are keyed by audience id, so the lookups below use it in place of
                // the attribute channelId.
                channelId = audienceId
            }
            PushType.OTHER -> {
                Timber.e("PushType.OTHER found. Returning user not interested.")
                return false
            }
        }
        // Pending subscription changes take precedence over the stored channel list.
        if (pending != null) {
            // A missing or null entry counts as unsubscribed; for example, a pending map {"a" to
            // null} yields false for channel "a" even if the stored list says subscribed.
            val pendingSubStatus =
                pending[channelId] == true
            Timber.d(
                "Getting push interest from pending. Returning %s for %s.",
                pendingSubStatus,
                channelId
            )
            return pendingSubStatus
        }
        // A repo with no stored list is treated as empty, so the method falls through to false.
        for (repoChannel in channels.get() ?: emptyList()) {
            if (repoChannel.channelId == channelId) {
                Timber.d(
                    "Found channel in channelList. Returning user push interest: %s",
                    repoChannel.isUserSubscribed
                )
                return repoChannel.isUserSubscribed
            }
        }
        Timber.e(
            "Unable to find channel:%s. Pending:%s PushType:%s. Returning user not interested.",
            channelId, hasPending, type.key
        )
        return false
    }

    /**
     * If either bound is blank, the message is always shown. Otherwise it is hidden when comparing
     * the min version returns a positive number or comparing the max version returns a negative
     * one.
     */
    private fun shouldDisplay(minVersion: String?, maxVersion: String?): Boolean {
        return if (minVersion.isNullOrBlank() || maxVersion.isNullOrBlank()) true
        else
            !(DataUtils.compareToCurrentAppVersion(minVersion) > 0
                    || DataUtils.compareToCurrentAppVersion(maxVersion) < 0)
    }

    private fun unregisterPush(prefs: SharedPreferences, channelId: String?): PushAction.Ignore {
        // With no channel id there is nothing to unregister per channel, so the old-token entry is
        // cleared.
        if (channelId == null)
            Persistence.clearUnregisterOldGCMToken(prefs)
        else // otherwise, request a deferred unregister for this channel.
            Persistence.requestDeferredUnregister(prefs, channelId)
        return PushAction.Ignore("User not interested in push, requesting deferred unregister")
    }

    private fun createNotification(prefs: SharedPreferences, message: PushMessage): PushAction.Notify {

        val now = Clock.systemDefaultZone().instant()
        val lastPushSound = Persistence.getLastPushSound(prefs)

        // Sound needs a non-blank sound attribute and at least 30000 ms since the last noisy push;
        // for example, a push 20 s after the last one gives 20000 < 30000, so it is silent and
        // does not vibrate.
        val hasSound = !message.attributes!!.sound.isNullOrBlank() && Duration
            .between(lastPushSound, now)
            .toMillis() >= LAST_PUSH_SOUND_MIN_DELAY_MS

        // Both settings default to on when the user has never set them.
        val playSound = hasSound && prefs.getBoolean(
            PushUtils.SETTING_SOUND,
            true
        )
        val vibrate = hasSound && prefs.getBoolean(
            PushUtils.SETTING_VIBRATE,
            true
        )

        // The timestamp moves only when sound or vibration is actually used, so a silent push does
        // not restart the 30-second window.
        if (playSound || vibrate) {
            Persistence.setLastPushSound(prefs, now)
        }

        // Only the single previous uuid is remembered: the sequence A, A marks the second A as an
        // update, but A, B, A does not.
        val isUpdate =
            Persistence.getLastHandledPushUuid(prefs) == message.uuid
        Persistence.setLastHandledPushUuid(prefs, message.uuid)

        return PushAction.Notify(
            message,
            isUpdate,
            playSound,
            vibrate
        )
    }

    private fun publishNotification(result: PushAction.Notify) {
        val pushNotification =
            MLNPushNotification(result.message)
        pushNotification.isUpdate = result.isUpdate
        pushNotification.isNoisy = result.sound
        pushNotification.isVibrating = result.vibrate
        // The unread titles RouterActivity and MLNReceiver remove; a repeat uuid replaces its notification.
        if (!result.isUpdate)
            // Skipped for updates, so a repeated uuid does not add a second unread title for the
            // same notification.
            Persistence.addUnreadPushTitle(MobileLocalNews.getSharedPreferences(this), pushNotification.pushType, pushNotification.title)

        pushNotification.notify(
            this,
            notificationManagerCompat,
            notificationManager
        )

        // The in-app alert is sent only after app loading has finished; before that, only the
        // system notification appears.
        if (MobileLocalNews.isLoadingComplete()) {
            MobileLocalNews.getPushModule().onNewAlert(result.message)
        }
    }

    /**
     * Below Android O there are no notification channels, so this returns false. On newer versions
     * it checks the alert channel for every push type.
     */
    private fun isRestrictedFromShowing() : Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !isChannelEnabled(
            notificationManager, baseContext.getString(R.string.alert_notification_channel_id)
        )
    }

    companion object {
        /**
         * Keys into RemoteMessage.data that hold the attributes JSON and the message JSON.
         */
        private const val ATTRIBUTES = "attrs"
        private const val MESSAGE = "message"
        /**
         * Sound and vibrate are debounced with a minimum of 30 seconds between sounds or vibrates.
         **/
        private const val LAST_PUSH_SOUND_MIN_DELAY_MS = 30 * 1000
    }

    /**
     * Result of parseMessage. Ignore carries a reason that is only logged, and Notify carries the
     * update, sound and vibrate flags that are copied onto MLNPushNotification.
     */
    sealed class PushAction {
        data class Ignore(val reason: String) : PushAction()
        data class Notify(
            val message: PushMessage,
            val isUpdate: Boolean,
            val sound: Boolean,
            val vibrate: Boolean
        ) : PushAction()
    }
}
