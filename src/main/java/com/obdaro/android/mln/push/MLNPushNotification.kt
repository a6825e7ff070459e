/*
 * Turns one incoming push message into Android notifications. The constructor copies routing and
 * display fields out of the message. notify applies sound and vibration, then takes one of three
 * paths by OS level. On O and later it builds its own child and group summary on a
 * resource-defined channel. On N through N_MR1 it turns the shared builder into a child and then a
 * summary. Below N it posts one notification per push type. Each path attaches a RouterActivity
 * content intent and an MLNReceiver delete broadcast. isUpdate, isNoisy and isVibrating are read
 * during notify, so they must be set before calling it.
 */
package com.obdaro.android.mln.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.MLNReceiver
import com.obdaro.android.mln.app.activity.RouterActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.data.PushMessage
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.content.navigation.NotificationIds
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.newscycle.android.mln.views.picasso.RoundedSquareTransform
import com.squareup.picasso.Picasso

import timber.log.Timber

class MLNPushNotification(val message: PushMessage) {

    val clickAction: ClickAction?
    val pushType: PushType
    val crossSubscription: PushMessage.CrossSubscription?
    val title: String
    val pushAudience: String?
    val contentUri: MlnUri?
    val imageUrl: String?
    val channelId: String

    var unreadTitles: List<String>? = null
    /**
     * Read only on the below-N path, where true strips the sound so a replacement of the same push
     * type's slot does not alert again.
     */
    var isUpdate = false
    /**
     * Selects a sound in applySoundOptions; on O and later it also decides whether the child
     * notification is allowed to alert.
     */
    var isNoisy = false
    var isVibrating = false

    companion object {
        /**
         * Bundled group notifications exist from API 24 (N); below that every push type gets a
         * single replaceable notification.
         */
        private val SUPPORT_GROUP_NOTIFICATIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

        /**
         * Cancels pushType.notificationId, the id notifyGroup posts its summary under. Below N it
         * does nothing, so the single notification sharing that id stays posted.
         */
        @JvmStatic fun clearSummary(context: Context, pushType: PushType) {
            if (SUPPORT_GROUP_NOTIFICATIONS) {
                val compat = NotificationManagerCompat.from(context)
                compat.cancel(pushType.notificationId)
            }
        }
    }

    init {
        clickAction = message.attributes.clickAction
        pushType = message.attributes.type
        crossSubscription = message.attributes.crossSubscription
        title = message.content.title
        // A cross-subscription name wins over the audience name; both missing gives null.
        pushAudience = crossSubscription?.crossSubscribeName ?: message.attributes.audienceInfo?.audienceName
        // The click action's URI takes priority; otherwise attributes.url is parsed, and a URL
        // that cannot be parsed leaves this null.
        contentUri = clickAction?.contentUri ?: MlnUris.tryParseUri(message.attributes.url).orNull()
        imageUrl = message.content.imageUrl
        // The first non-null of cross-subscription id, explicit channel id and audience id, ending
        // at the literal "main-topic". The O path ignores this value and picks its own channel id.
        channelId = crossSubscription?.crossSubscribeId ?: message.attributes.channelId ?: message.attributes.audienceInfo?.audienceId ?: "main-topic"
    }

    /**
     * On N and later no fixed title is set; the grouped paths replace it with the audience name
     * when one exists.
     */
    private val contentTitle: String?
        get() = if (SUPPORT_GROUP_NOTIFICATIONS) null else "Sample News"

    fun notify(context: Context, managerCompat: NotificationManagerCompat, manager: NotificationManager) {
        Timber.i("Creating notification with title=%s and unread = %s", title, unreadTitles)
        // Only notifyGroup and notifySingle use this builder. notifyChannel creates a fresh one,
        // so the sound and vibration applied below never reach O and later notifications.
        val builder = NotificationCompat.Builder(context, channelId)
                .setContentTitle(contentTitle)
                .setContentText(title)
                .setTicker(title)
                .setAutoCancel(true)
                .setColor(ContextCompat.getColor(context, R.color.color_tint))
        applySoundOptions(builder, context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifyChannel(context, manager)
        } else if (SUPPORT_GROUP_NOTIFICATIONS) {
            notifyGroup(context, managerCompat, builder)
        } else {
            notifySingle(context, managerCompat, builder)
        }
    }

    private fun notifyChannel(context: Context, manager: NotificationManager) {
        // Weather pushes go to a separate channel from every other type; this local shadows the
        // channelId property.
        var channelId = context.getString(if (pushType === PushType.WEATHER)
            R.string.wx_notification_channel_id
        else
            R.string.alert_notification_channel_id)
        val bigTextStyle = createBigTextStyle()
        val timestamp = MobileLocalNews.getClock().instant().toEpochMilli()
        // Newer posts get smaller keys, and all keys have the same digit count, so text order
        // matches numeric order. For example, timestamp 1000 gives 9223372036854774807 and 2000
        // gives 9223372036854773807, so the newer one sorts first.
        val sortKey = (Long.MAX_VALUE - timestamp).toString()
        // Both ids come from the message uuid, so each message gets its own notification slot and
        // request codes. A repeated uuid replaces the earlier notification.
        val pushIntentId = NotificationIds.MLN_PUSH_NOTIFICATION.getId(message.uuid.hashCode())
        val deleteIntentId = NotificationIds.MLN_DELETE_NOTIFICATION.getId(message.uuid.hashCode())

        var builder = NotificationCompat.Builder(context, channelId)
                .setStyle(bigTextStyle)
                .setOnlyAlertOnce(true)
                .setContentTitle(contentTitle)
                .setContentText(title)
                .setTicker(title)
                .setAutoCancel(true)
                .setSmallIcon(pushType.icon)
                .setColor(ContextCompat.getColor(context, R.color.color_tint))
                .setWhen(timestamp)
                .setSortKey(sortKey)
                .setGroup(pushType.name)
                .setGroupSummary(false)
                .setContentIntent(createUriIntent(context, pushIntentId, contentUri, crossSubscription?.crossSubscribeId, clickAction))
                .setDeleteIntent(createRemoveIntent(context, deleteIntentId, title))
        // May block while the image is downloaded; a failed download just leaves no large icon.
        builder = setLargeIcon(builder, imageUrl)
        (message.attributes.crossSubscription?.crossSubscribeName ?: message.attributes.audienceInfo?.audienceName)?.let {  builder.setContentTitle(it) }

        // The summary below uses GROUP_ALERT_CHILDREN, so when the push is not noisy neither the
        // child nor the summary alerts.
        if (!isNoisy)
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
        val notification = builder.build()

        // Keyed by push type name only, so each type has one summary that every new post of that
        // type replaces.
        val summaryHash = pushType.name.hashCode()
        val summaryId = NotificationIds.GROUP_STACK_NOTIFICATION.getId(summaryHash)
        val summaryDeleteId = NotificationIds.GROUP_STACK_DELETE_NOTIFICATION.getId(summaryHash)
        val groupNotification = NotificationCompat.Builder(context, channelId)
                .setStyle(bigTextStyle)
                .setSmallIcon(pushType.stackIcon)
                .setColor(ContextCompat.getColor(context, R.color.color_tint))
                .setWhen(timestamp)
                .setSortKey(sortKey)
                .setGroup(pushType.name)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setContentIntent(createUriIntent(context, summaryId, MlnJumpUri(SubcategoryType.PUSH), null, null))
                .setDeleteIntent(createRemoveIntent(context, summaryDeleteId, title))
                .build()
        // The summary is posted before its child.
        manager.notify(summaryId, groupNotification)
        manager.notify(pushIntentId, notification)
    }

    /**
     * Receives the builder from notify, which already carries title, text, auto-cancel and any
     * sound or vibration.
     */
    private fun notifyGroup(context: Context, manager: NotificationManagerCompat, builder: NotificationCompat.Builder) {
        val bigTextStyle = createBigTextStyle()
        val timestamp = MobileLocalNews.getClock().instant().toEpochMilli()
        val sortKey = (Long.MAX_VALUE - timestamp).toString()
        val pushIntentId = NotificationIds.MLN_PUSH_NOTIFICATION.getId(message.uuid.hashCode())
        val deleteIntentId = NotificationIds.MLN_DELETE_NOTIFICATION.getId(message.uuid.hashCode())

        builder.setStyle(bigTextStyle)
                .setOnlyAlertOnce(true)
                .setSmallIcon(pushType.icon)
                .setWhen(timestamp)
                .setSortKey(sortKey)
                .setGroupSummary(false)
                .setGroup(pushType.name)
                .setContentIntent(createUriIntent(context, pushIntentId, contentUri, crossSubscription?.crossSubscribeId, clickAction))
                .setDeleteIntent(createRemoveIntent(context, deleteIntentId, title))
                .setColor(ContextCompat.getColor(context, R.color.color_tint))
        setLargeIcon(builder, imageUrl)

        val channelTitle = message.attributes.crossSubscription?.crossSubscribeName ?: message.attributes.audienceInfo?.audienceName
        // The title is replaced only by a non-empty name; otherwise the null contentTitle from
        // notify stays.
        if (channelTitle.isNullOrEmpty().not())
            builder.setContentTitle(channelTitle)

        // The child is built here, before the same builder is mutated into the summary. Later
        // setters therefore affect only groupNotification.
        val notification = builder.build()

        // Unlike the O path, the hash includes appId. The result is used only for the summary's
        // request codes, not its notification id.
        val summaryHash = (message.attributes.appId + "." + pushType.name + ".SUMMARY").hashCode()
        val summaryNotificationId = NotificationIds.GROUP_STACK_NOTIFICATION.getId(summaryHash)
        val summaryDeleteIntentId = NotificationIds.GROUP_STACK_DELETE_NOTIFICATION.getId(summaryHash)

        // The summary inherits the child's title, style and large icon; clearing sound and
        // vibration keeps it from alerting a second time.
        val groupNotification = builder.setSmallIcon(pushType.stackIcon)
                .setSound(null)
                .setVibrate(null)
                .setGroupSummary(true)
                .setContentIntent(createUriIntent(context, summaryNotificationId, MlnJumpUri(SubcategoryType.PUSH), null, null))
                .setDeleteIntent(createRemoveIntent(context, summaryDeleteIntentId, title))
                .build()
        // Posted under the push type's fixed id, which is why clearSummary cancels that id.
        manager.notify(pushType.notificationId, groupNotification)
        manager.notify(pushIntentId, notification)
    }

    private fun notifySingle(context: Context, manager: NotificationManagerCompat, builder: NotificationCompat.Builder) {
        // One slot per push type, used as both notification id and request code, so a new message
        // of a type replaces the previous one.
        val pushTypeId = pushType.notificationId
        builder.setStyle(createBigTextStyle())
                .setSmallIcon(pushType.icon)
        setLargeIcon(builder, imageUrl)
        if (isUpdate)
            builder.setSound(null)

        val pendingIntent = createUriIntent(context, pushTypeId, contentUri, crossSubscription?.crossSubscribeId, clickAction)
        // Keyed by the push type ordinal and sent without a title, unlike the grouped paths.
        val deleteIntent = createRemoveIntent(context, NotificationIds.MLN_DELETE_NOTIFICATION.getId(pushType.ordinal))
        val notification = builder.setContentIntent(pendingIntent).setDeleteIntent(deleteIntent).build()
        manager.notify(pushTypeId, notification)
    }

    private fun applySoundOptions(builder: NotificationCompat.Builder, context: Context): NotificationCompat.Builder {
        if (isNoisy) {
            // The custom sound is a raw resource addressed through the package name and resource
            // id; otherwise the system's default notification sound is used.
            val soundUri = if (BuildConfig.HAS_CUSTOM_PUSH_SOUND)
                Uri.parse(String.format("android.resource://%s/%s", context.packageName, R.raw.custom_push))
            else
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            builder.setSound(soundUri)
        }
        if (isVibrating) {
            // The pattern is no delay, 500 ms on, 200 ms off, 500 ms on.
            builder.setVibrate(longArrayOf(0L, 500L, 200L, 500L))
        }
        return builder
    }

    /**
     * A null URL or a failed load leaves the builder unchanged; it is returned for chaining.
     */
    private fun setLargeIcon(builder: NotificationCompat.Builder, url: String?): NotificationCompat.Builder {
        url?.let {
            val largeIcon = resolveImage(url, true)
            largeIcon?.let {
                builder.setLargeIcon(largeIcon)
            }
        }
        return builder
    }

    private fun inboxStyle(builder: NotificationCompat.Builder, context: Context, titles: List<String>): NotificationCompat.Builder {
        val stringId = when (pushType) {
            PushType.WEATHER -> R.plurals.push_notification_weather_title
            PushType.NEWS -> R.plurals.push_notification_news_title
            PushType.OTHER -> R.plurals.push_notification_other_title
        }
        // The count includes the current message. Two unread titles give a count of 3, and the
        // lines become this title, the two unread titles, then the action line.
        val count = titles.size + 1
        val summary = context.resources.getQuantityString(stringId, count, count)

        val style = NotificationCompat.InboxStyle()
                .setSummaryText(summary)
                .addLine(title)

        titles.forEach { unreadTitle ->
            style.addLine(unreadTitle)
        }
        style.addLine(context.getString(R.string.inbox_notification_action_line))
        builder.setContentText(summary).setStyle(style)

        return builder
    }

    /**
     * Returns null when there is no URL or the image fails to load; bigLargeIcon(null) hides the
     * large icon while expanded.
     */
    private fun createBigPictureStyle(imageUrl: String?): NotificationCompat.BigPictureStyle?  {
        if (imageUrl != null) {
            resolveImage(imageUrl, false)?.let { largePic ->
                return NotificationCompat.BigPictureStyle()
                        .setBigContentTitle(contentTitle)
                        .setSummaryText(title)
                        .bigLargeIcon(null as Bitmap?)
                        .bigPicture(largePic)
            }
        }
        return null
    }

    /**
     * Expanded view shows the full message title, which the collapsed text line may truncate.
     */
    private fun createBigTextStyle(): NotificationCompat.BigTextStyle {
        return NotificationCompat.BigTextStyle()
                .setBigContentTitle(contentTitle)
                .bigText(title)
    }

    /**
     * Created lazily, once per instance, and shared by every iconified image load.
     */
    private val roundedSquareTransform : RoundedSquareTransform by lazy { RoundedSquareTransform() }

    /**
     * Loads synchronously through Picasso's get(). Icons are decoded as ARGB_4444, centre-cropped
     * to 192×192 and rounded; otherwise the full image is returned. Any exception, including get()
     * refusing to run on the main thread, is logged and gives null.
     */
    private fun resolveImage(url: String, iconify: Boolean): Bitmap? {
        val currentThread = Thread.currentThread()
        Timber.d("Resolving image on thread " + currentThread.name)

        return try {
            Picasso.get().load(url).run {
                if (iconify) this.config(Bitmap.Config.ARGB_4444).centerCrop().resize(192, 192).transform(roundedSquareTransform) else this
            }.get()
        } catch (e: Exception) {
            Timber.e(e, "Failed to get remote image %s", url)
            null
        }
    }

    /**
     * Without a URI the intent carries only the timestamp and flags. openFromGroupPush is true
     * only for the MlnJumpUri used by summaries.
     */
    private fun createUriIntent(context: Context, requestCode: Int, uri: MlnUri?, crossSubId: String?, clickAction: ClickAction?): PendingIntent {
        val intentBuilder = RouterActivity.IntentBuilder(MobileLocalNews.getClock().instant())
        if (uri != null) {
            intentBuilder.apply {
                setUri(uri, title, pushAudience, pushType, crossSubId, clickAction)
                setPushId(uri, MobileLocalNews.getClock().instant().toEpochMilli())
                resetAppId(BuildConfig.TEST_MODE)
            }
        }
        intentBuilder.setOpenFromGroupPush(uri is MlnJumpUri)

        // Cross-subscription notifications don't resume the app
        if (crossSubId != null) {
            intentBuilder.resumeApp(false)
        }

        val intent = intentBuilder.createIntent(context)

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code, so
        // request codes must differ for notifications that should stay clickable together.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    private fun createRemoveIntent(context: Context, requestCode: Int, title: String? = null): PendingIntent {
        // Tapping away the notification broadcasts to MLNReceiver with the push type and optional
        // title, using the same cancel-current rule for request codes.
        return PendingIntent.getBroadcast(context, requestCode, MLNReceiver.clearPushIntent(context, pushType, title), PendingIntent.FLAG_CANCEL_CURRENT)
    }
}
