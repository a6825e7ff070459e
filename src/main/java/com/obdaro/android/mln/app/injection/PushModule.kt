/*
 * Builds and holds the app's push state. The static create call gathers a tester override, content
 * and weather settings and an FCM token, then chains token fetch, push service and push manager
 * construction into an Observable that emits a PushModule. Construction migrates the legacy opt-in
 * preference, records the current content topics, and on supported setups refreshes the push
 * manager and registers Android notification channels. Afterwards the instance answers support and
 * customization queries, lists topic and weather channels from the push manager's subscriptions,
 * and relays incoming alerts through a named bus to observers of notificationObservable.
 */
package com.obdaro.android.mln.app.injection

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.content.data.PushMessage
import com.obdaro.android.mln.kotlin.getSetting
import com.obdaro.android.mln.kotlin.immutableCopy
import com.obdaro.android.mln.push.ChannelRepos
import com.obdaro.android.mln.push.PushUtils
import com.obdaro.android.tools.rx.RxBus
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.data.ChannelConfigData
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup
import com.obdaro.mlndata.channels.managers.ChannelManagerBuilder
import com.obdaro.mlndata.channels.managers.PushManagerBuilder
import com.obdaro.mlndata.channels.managers.TopicManagerBuilder
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.channels.topics.TopicChannels
import com.obdaro.mlndata.channels.topics.TopicOrderingService
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.util.Categories
import com.obdaro.mlndata.content.util.RxDataUtils
import com.obdaro.mlndata.content.util.Subcategories
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.obdaro.mlndata.push.PushService
import com.obdaro.mlndata.push.data.v2.AppVpd
import com.google.common.base.Optional
import com.google.common.collect.FluentIterable

import rx.Observable
import rx.Subscription

import timber.log.Timber

/**
 * context and hasWxPush are plain constructor parameters, not properties, so they are used only
 * during init and are not kept by the instance.
 */
class PushModule(
    context: Context, // access to device context
    val pushManager: PushManager,
    val fcmPushToken: Optional<String>,
    private val isAppPushEnabled: Boolean,
    hasWxPush: Boolean,
    private val doesDeviceSupportPush: Optional<Boolean>
) {
    /**
     * onNewAlert sends into this bus and notificationObservable reads from it, so alerts reach
     * only observers of that property.
     */
    val notificationBus = RxBus.publishBus<PushMessage>(NOTIFICATION_PUSH_BUS)
    /**
     * The getter calls asObservable on every access rather than caching one Observable.
     */
    val notificationObservable: Observable<PushMessage>
        get() = notificationBus.asObservable()
    /**
     * Assigned once in init from the app and device checks, so it does not follow later changes to
     * the push manager.
     */
    val canPush: Boolean

    fun onNewAlert(message: PushMessage) {
        notificationBus.send(message)
    }

    fun doesDeviceSupportPush(): Boolean {
        // Guava's Optional.or returns the held value when present, so a tester override wins.
        // Otherwise support means an FCM token was obtained. For example, an override of false
        // gives false even when a token exists.
        return doesDeviceSupportPush.or(fcmPushToken.isPresent)
    }

    fun doesAppSupportPush(): Boolean {
        return isAppPushEnabled
    }

    private var streamSubscription: Subscription? = null
    /**
     * Collects the ids of subscribed-or-tracked channels that have a content URI. Every
     * subscription channel must be a TopicChannel, or the cast throws ClassCastException.
     */
    fun getContentTopics(): Set<String> {
        val allPushChannels = HashSet<String>()
        for (sub in pushManager.topicManager.allSubscriptions) {
            if ((sub.channel as TopicChannel).contentUri() != null) {
                allPushChannels.add(sub.channel.id)
            }
        }
        return allPushChannels
    }

    /**
     * Passing -1 means no cap, so every eligible topic is returned.
     */
    fun getTopicList(tryToFilterOutSubscribed: Boolean): List<PushTopicData>? {
        return getTopicList(tryToFilterOutSubscribed, -1)
    }

    /**
     * Returns null, not an empty list, when the device or app lacks push support; callers such as
     * canCustomizeTopics treat null as no topics.
     */
    private fun getTopicList(tryToFilterOutSubscribed: Boolean, maxCount: Int): List<PushTopicData>? {
        return if (!doesDeviceSupportPush() || !doesAppSupportPush()) {
            null
        } else {
            val channelInfos: MutableList<PushTopicData> = ArrayList()
            val listFromContent: List<TopicChannel> =
                TopicChannels.fromContent(MobileLocalNews.getContentRetriever())
            for (sub in pushManager.topicManager.allSubscriptions) {
                if (tryToFilterOutSubscribed && sub.isSubscribed) {
                    continue
                }
                // Keeps only channels that appear in the topic list built from the current
                // content; the check relies on the channels' equality.
                if (!listFromContent.contains(sub.channel)) {
                    continue
                }
                channelInfos.add(
                    PushTopicData.newInstance(
                        sub.channel as TopicChannel
                    )
                )
                // The cap is checked after adding, so exactly maxCount items are returned when
                // enough exist. For example, maxCount 2 with three eligible topics yields the
                // first two in subscription order.
                if (maxCount > -1) {
                    if (channelInfos.size >= maxCount) {
                        break
                    }
                }
            }
            channelInfos.immutableCopy()
        }
    }

    val weatherChannelList: List<PushTopicData>
        get() {
            val subscriptions: List<ChannelManager.UserSubscription<WeatherContentChannel>> =
                pushManager.weatherManager.allSubscriptions
            // Maps every weather subscription, subscribed or not, and skips the push support
            // checks that getTopicList applies. It is rebuilt on each access.
            return subscriptions.asSequence()
                .map { PushTopicData.newInstance(it.channel) }
                .toList()
        }

    private fun printMap(map: Map<String?, Boolean>?) {
        if (map == null) {
            Timber.d("MAP EMPTY\n")
            return
        }
        for ((key, value) in map) {
            Timber.d(" entry:(" + key + "," + value + ") \n")
        }
    }

    companion object {
        @JvmField
        val TAG = PushModule::class.java.simpleName
        /**
         * Evaluates to the class's simple name plus ".NOTIFICATION_PUSH_BUS", for example
         * "PushModule.NOTIFICATION_PUSH_BUS".
         */
        @JvmField
        val NOTIFICATION_PUSH_BUS = "$TAG.NOTIFICATION_PUSH_BUS"

        @JvmStatic
        fun canCustomizeTopics(pushModule: PushModule): Boolean {
            if (!pushModule.doesAppSupportPush()) {
                return false
            }
            val topicList = pushModule.getTopicList(false)
            return topicList != null && !topicList.isEmpty()
        }

        @JvmStatic
        fun canCustomizeWeather(weatherModule: WeatherModule): Boolean {
            // Reads only the weather module's flag; no push support check is made here.
            return weatherModule.isWeatherAlertsEnabled
        }

        @JvmStatic
        fun canCustomizeAlerts(
            pushModule: PushModule,
            weatherModule: WeatherModule
        ): Boolean {
            // The device check sits outside the parentheses, so even weather-only customization
            // needs device push support.
            return (canCustomizeTopics(pushModule) || canCustomizeWeather(weatherModule)) && pushModule.doesDeviceSupportPush()
        }

        @JvmStatic
        fun channelIsSubscribable(pushModule: PushModule, id: String?): Boolean {
            if (pushModule.doesAppSupportPush()) {
                if (pushModule.doesDeviceSupportPush()) {
                    val topicManager = pushModule.pushManager.topicManager
                    if (id != null && topicManager.isTrackingChannel(id)) {
                        val sub = topicManager.getSubscription(id)
                        if (sub != null) {
                            if (sub.channel as TopicChannel != null) {
                                return true
                            }
                        }
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun create(
            context: Context, // access to device context
            realAppId: String,
            network: OkNetwork,
            settings: SettingRetriever,
            warden: ContentWarden
        ): Observable<PushModule> {
            // Reads a tester setting from shared preferences. Only the enabled and disabled
            // choices produce a value. The device choice, an empty or missing value, and any
            // unknown string all leave it absent so the token decides support.
            val pushDeviceSupport: Optional<Boolean> = run {
                val prefs = MobileLocalNews.getSharedPreferences(context)
                val forceSupportKey = context.getString(R.string.PREFS_TESTER_DEVICE_PUSH_SUPPORT)
                val optKey = prefs.getString(forceSupportKey, null)
                if (optKey.isNullOrEmpty()) {
                    Optional.absent()
                } else if (context.getString(R.string.tester_push_support_device) == optKey) {
                    // this option means 'let the normal logic take over'
                    Optional.absent()
                } else if (context.getString(R.string.tester_push_support_enabled) == optKey) {
                    Optional.of(true)
                } else if (context.getString(R.string.tester_push_support_disabled) == optKey) {
                    Optional.of(false)
                } else {
                    Optional.absent()
                }
            }
            // App push is enabled when any subcategory of any content category has the PUSH type;
            // this becomes isAppPushEnabled.
            val contentPushEnabled = FluentIterable
                .from(warden.categories)
                .transformAndConcat(Categories.TO_SUBCATS)
                .anyMatch(
                    RxDataUtils.filterAsPredicate(
                        Subcategories.getTypeFilter(SubcategoryType.PUSH)
                    )
                )
            val contentAppId = MobileLocalNews.getAppId()

            val channelMap = settings.getSetting("CHANNEL_CONFIG")

            // The CHANNEL_CONFIG JSON is parsed into a map keyed by channel name. The !! throws if
            // Gson yields null for the setting.
            val wxConfig = OkUtil.gson().fromJson<Map<String, ChannelConfigData>>(
                channelMap, ChannelConfigData.MAP_TYPE
            )!!["wx"]
            // isPushEnabled is compared with true so that a null value counts as disabled. A
            // missing "wx" entry also gives false.
            val pushInnerWxEnabled = wxConfig != null && wxConfig.isPushEnabled == true

            // This runs before any subscription, so a missing channel config or "wx" entry makes
            // create throw at once instead of emitting an error.
            val weatherLookup = createWeatherDiscovery(network, warden)
            // A failed token fetch is logged and turned into an absent token, so the chain
            // continues and createPushService falls back to the no-op service instead of failing.
            return PushUtils
                .getInstanceId(context)
                .map { Optional.fromNullable(it.token) }
                .doOnError { Timber.e(it, "Failed to get push token") }
                .onErrorReturn { Optional.absent<String>() }
                .toObservable()
                .publish { tokenObservable ->
                    tokenObservable.flatMap { token ->
                        val pushService = createPushService(
                            context,
                            realAppId,
                            contentAppId,
                            network,
                            token,
                            settings
                        )
                        createPushManagerObservable(
                            context,
                            contentAppId,
                            pushService,
                            network,
                            settings,
                            warden,
                            weatherLookup
                        ).map { pushManager ->
                            PushModule(
                                context,
                                pushManager,
                                token,
                                contentPushEnabled,
                                pushInnerWxEnabled,
                                pushDeviceSupport
                            )
                        }
                    }
                }
        }

        /**
         * Forces an integration issue to fail fast, it is either a fatal error or it is treated as no push support
         */
        @JvmStatic
        internal fun createPushService(
            context: Context,
            appId: String?,
            contentAppId: String?,
            network: OkNetwork,
            token: Optional<String>,
            settings: SettingRetriever
        ): PushService {
            // The real service needs both a token and a matching app id. If either fails, for
            // example when the token is absent even though the ids match, NO_OP is returned and
            // PUSH_DOMAIN is never read.
            return if (token.isPresent && appId == contentAppId) {
                val tokenValue = token.get()
                val uuidValue = MobileLocalNews.getUUID(context)
                Timber.d("Building PushService with: appId:$appId, uuid:$uuidValue")
                // A missing PUSH_DOMAIN throws only on the real-service path, surfacing a
                // configuration gap instead of silently disabling push.
                val domain = settings.getSettingForKey("PUSH_DOMAIN").orNull()
                    ?: throw IllegalStateException("Unable to find push domain")
                // Describes the installed build: app version name, device name, SDK level as a
                // string and the OS release string.
                val vpd = AppVpd(
                    BuildConfig.VERSION_NAME,
                    Build.DEVICE,
                    Build.VERSION.SDK_INT.toString(), // ex: 17
                    Build.VERSION.RELEASE // ex: 4.2
                )
                PushService.Impl(network, domain, appId, tokenValue, uuidValue, vpd)
            } else {
                Timber.d("Using No-Op push service, token:" + token.isPresent + " isAppReal:" + (appId == contentAppId))
                PushService.NO_OP
            }
        }

        @JvmStatic
        private fun createWeatherDiscovery(
            network: OkNetwork,
            settings: SettingRetriever
        ): WeatherChannelDiscovery {
            // Unlike create, this reads the config through getSettingForKey and throws when either
            // the setting or its "wx" entry is missing.
            val channelMapSetting = settings.getSettingForKey("CHANNEL_CONFIG").orNull()
                ?: throw IllegalStateException("Unable to find channel config for app")
            val wxConfig = OkUtil.gson().fromJson<Map<String, ChannelConfigData>>(
                channelMapSetting, ChannelConfigData.MAP_TYPE
            )!!["wx"]
                ?: throw IllegalStateException("Unable to find WX Channel config")
            return WeatherChannelDiscovery(
                network,
                wxConfig.discoverHost,
                wxConfig.idLookupHost
            )
        }

        @JvmStatic
        internal fun createPushManagerObservable(
            context: Context,
            contentAppId: String,
            pushService: PushService,
            network: OkNetwork,
            settings: SettingRetriever,
            content: ContentRetriever,
            weatherDiscovery: ChannelIdLookup<WeatherContentChannel>
        ): Observable<PushManager> {
            // Every repository below comes from the same ChannelRepos built with contentAppId.
            val repos = ChannelRepos(contentAppId)
            val stateRepo = repos.stateRepo(context)
            val topicConfig = TopicManagerBuilder.Config(
                repos.topicRepo(context),
                repos.userTopicRepo(context),
                TopicChannels.fromContent(content),
                TopicOrderingService.Impl.from(network, settings)
            )
            val channelConfig = ChannelManagerBuilder.Config(
                repos.weatherRepo(context),
                weatherDiscovery
            )
            // Converted to an Observable so create can flatMap it after the token is resolved.
            return PushManagerBuilder
                .create(stateRepo, pushService, topicConfig, channelConfig)
                .toObservable()
        }

        @JvmStatic
        fun addNotificationChannels(context: Context, hasWxPush: Boolean) {
            // Notification channels exist only on API 26 and above; older devices skip all of
            // this.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Timber.v("starting to add channels and force enabling push")

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Android reads this as alternating off and on durations in milliseconds: start at
                // once, buzz 500, pause 200, buzz 500.
                val vibrationPattern = longArrayOf(0, 500, 200, 500)


                val pushSound: Uri = if (BuildConfig.HAS_CUSTOM_PUSH_SOUND) {
                    Uri.parse(
                        String.format(
                            "android.resource://%s/%s",
                            context.packageName,
                            R.raw.custom_push
                        )
                    )
                } else {
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                }

                val att = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()


                // Both preferences default to true, so a fresh install with no stored values gets
                // IMPORTANCE_DEFAULT. Sound off with vibrate on is the only case that gives
                // IMPORTANCE_LOW.
                val importance: Int
                val preferences = MobileLocalNews.getSharedPreferences(context)
                val userOptInStatus = Persistence.getUserOptInStatus(preferences)
                // 2 = user opted out
                if (userOptInStatus == 2) {
                    importance = NotificationManager.IMPORTANCE_NONE
                } else if (preferences.getBoolean(PushUtils.SETTING_SOUND, true) || !preferences.getBoolean(
                        PushUtils.SETTING_VIBRATE,
                        true
                    )
                ) {
                    // Sound on, or both sound and vibrate off
                    importance = NotificationManager.IMPORTANCE_DEFAULT
                } else {
                    // Sound off with vibrate on
                    importance = NotificationManager.IMPORTANCE_LOW
                }

                val alertChannel = NotificationChannel(
                    context.getString(R.string.alert_notification_channel_id),
                    context.getString(R.string.alert_notification_channel_name),
                    importance
                )

                alertChannel.setSound(pushSound, att)
                alertChannel.vibrationPattern = vibrationPattern
                // Recreating a channel with an existing id does not restore sound or vibration
                // settings the user has changed on it.
                notificationManager.createNotificationChannel(alertChannel)


                // The weather channel copies the alert channel's importance, sound and vibration
                // and is added only when weather push is enabled in the channel config.
                if (hasWxPush) {
                    val wxChannel = NotificationChannel(
                        context.getString(R.string.wx_notification_channel_id),
                        context.getString(R.string.wx_notification_channel_name),
                        importance
                    )

                    wxChannel.setSound(pushSound, att)
                    wxChannel.vibrationPattern = vibrationPattern

                    notificationManager.createNotificationChannel(wxChannel)
                    Timber.v("added wxChannel as well.")
                }

                Timber.v("finished adding channels.")
            }
        }
    }

    init {
        // Runs after the property initializers above, so notificationBus already exists. canPush
        // is fixed here.
        canPush = doesAppSupportPush() && doesDeviceSupportPush()
        var preferences = MobileLocalNews.getSharedPreferences(context)
        // This migrates the legacy opt-in preference. The key is removed at the end, so the block
        // runs at most once. Status 1 or 3 enables push; any other stored status disables it here.
        if (preferences.contains(Persistence.USER_PUSH_OPTED_IN)) {
            val userOptInStatus = Persistence.getUserOptInStatus(preferences)
            // 1 = opted in, 3 = opted in with customized topics
            pushManager.setPushEnabled(userOptInStatus == 1 || userOptInStatus == 3)
            if (userOptInStatus == 3) {
                Persistence.clearHasOnboardedPush(preferences)
            } else {
                Persistence.setUserHasOnboarded(preferences, true)
            }
            // The key is removed only after the push flag and onboarding state are written, so a
            // crash mid-block leaves the key and the migration runs again.
            preferences
                .edit()
                .remove(Persistence.USER_PUSH_OPTED_IN)
                .apply()
        }
        preferences = MobileLocalNews.getSharedPreferences(context)
        val topicList = getContentTopics()
        // The scroller flag is set when any current content topic was not in the stored list. For
        // example, stored {a,b} against current {a,b,c} sets true, while current {a} or an empty
        // set gives false. The current list then replaces the stored one.
        if (!Persistence.getOldTopicList(preferences)
                .containsAll(topicList)
        ) {
            Persistence.setShouldShowHomeScreenScroller(preferences, true)
        } else {
            Persistence.setShouldShowHomeScreenScroller(preferences, false)
        }
        Persistence.setTopicList(preferences, topicList)
        // Same condition as canPush. forceUpdate runs before the channels are built.
        if (doesAppSupportPush() && doesDeviceSupportPush()) {
            this.pushManager.forceUpdate()

            // Build our notification channels here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This runs after the migration, so on API 26 and above push is switched on even
                // when the migrated status turned it off. An opted-out user gets channels with
                // IMPORTANCE_NONE instead.
                pushManager.setPushEnabled(true)
                addNotificationChannels(context, hasWxPush)
            }
        }
    }
}
