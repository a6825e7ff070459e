package com.obdaro.android.mln.app.presenter

import android.os.Build

import com.obdaro.android.mln.app.injection.ComplianceModule
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.weather.data.CurrentWeatherState
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.RxDataUtils
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.google.common.base.Strings
import com.newscycle.android.mln.kotlin.extensions.WeakRef

/**
 * [SettingsPresenter] handles all interactions with the [pushModule][PushModule],
 * [weatherModule][WeatherModule], represents the temperatureUnit state the weatherModule,
 * and handles interactions between the settings fragment and the rest of the app.
 *
 * @param settings [SettingRetriever] the app settings
 * @param pushModule [PushModule] the app's push module
 * @param weatherModule [WeatherModule] the app's weather module
 * @param inDebugMode [Boolean] the app's current debug state
 */
class SettingsPresenter(
    settings: SettingRetriever,
    private val pushModule: PushModule,
    private val weatherModule: WeatherModule,
    private val complianceModule: ComplianceModule,
    private var inDebugMode: Boolean
) {
    /**
     * Read once at construction; later changes to the module are not reflected.
     */
    private val isWeatherPresent = weatherModule.isWeatherContentPresent

    /**
     * This holds the module's own state object, so unit changes made here are visible to
     * everything sharing weatherModule.state.
     */
    private var weatherState: CurrentWeatherState = weatherModule.state
    // WeakReference to the Fragment presenting the settings views
    private var viewRef by WeakRef<SettingsView?>(null)
    // Whether config for push alerts should be included
    private val canCustomize = PushModule.canCustomizeAlerts(pushModule, weatherModule)
    // If the app should hide the contact support section on the settings page
    private val shouldHideContactSupport =
        Strings.isNullOrEmpty(settings.getSettingForKey("SUPPORT_EMAIL").orNull())
    // If the app should hide the DOAPP branding section on the settings page
    private val shouldHideDoAppBranding =
        settings.getSettingForKey("HIDE_DOAPP_BRANDING", RxDataUtils.STRING_AS_BOOLEAN).or(false)!!

    // We should enable push preferences if the app supports push and push is enabled in the PushManager.
    private fun shouldEnablePushOptions() = pushModule.run {
        doesAppSupportPush() && pushManager.isPushEnabled
    }

    /**
     * Updates the attached view's push switch and enables or disables its push options
     * depending on whether push is supported and enabled.
     * @param shouldEnable [Boolean] whether push is shown as enabled
     */
    fun setPushEnabled(shouldEnable: Boolean) {
        // Does nothing when no view is attached or the weak reference has been cleared.
        viewRef?.apply {
            setPushEnabled(shouldEnable)
            // Options are enabled only when the app supports push and PushManager reports push
            // enabled, so the switch can show on while its options stay disabled.
            setPushOptionsEnabled(shouldEnablePushOptions())
        }
    }

    fun attachView(view: SettingsView) {
        viewRef = view

        // this is the hierarchy of where push alert-related preferences appear in the pushPrefs->notificationPrefs->weatherPrefs
        // no alerts => all hidden
        // news alerts only => make parents visible, only news parent visible
        // weather alerts only => make weather parent visible only
        // both => all visible
        if (!pushModule.fcmPushToken.isPresent || (!pushModule.canPush && !weatherModule.isWeatherAlertsEnabled)) {
            view.hidePushPreference()
        } else {
            val pushEnabled = pushModule.pushManager.isPushEnabled
            view.setPushEnabled(pushEnabled)
            // On attach, the options follow PushManager alone, without the doesAppSupportPush
            // check used by setPushEnabled.
            view.setPushOptionsEnabled(pushEnabled)

            when {
                // Android 8 enforces that Settings for preferences (ie sound/vibrate) are maintained by OS
                // thus, on Android 8 and up the sound/vibrate and push switch preferences are hidden,
                // otherwise the push settings preference is hidden
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    view.hideSoundVibrate()
                    view.hidePushSwitch()
                }
                else -> view.hidePushSettings()
            }

            // if the app doesn't support picking alerts, we don't need to show topic preferences
            if (!canCustomize) {
                view.hideTopics()
            }
        }

        // if there's no valid weather view, then hide the preferences
        if (!isWeatherPresent) {
            view.hideWeatherPreference()
        }

        // Emit current temperatureUnit state
        view.updateSelectedUnits(weatherState.temperatureUnit)
        view.hideDoAppBranding(shouldHideDoAppBranding)
        view.setDebugMode(inDebugMode)
        // The CCPA configuration is read at each attach, so a reattached view gets the current
        // value.
        view.configureCcpa(complianceModule.ccpaConfig)
    }

    /**
     * Sets the viewRef to null when view is detached in lifecycle
     */
    fun detachView() {
        // After detaching, every view update from this presenter becomes a no-op until attachView
        // is called again.
        viewRef = null
    }

    /**
     * Sets the current temperatureUnit units state
     * @param units the new temperatureUnit [Units]
     */
    fun setWeatherUnits(units: Units) {
        // The state is updated even when no view is attached; the view only mirrors it.
        weatherState.temperatureUnit = units
        viewRef?.updateSelectedUnits(units)
    }

    /**
     * Sets the new autoPlay value
     * @param autoPlayValue [String] the new autoPlay value
     */
    fun setAutoPlay(autoPlayValue: String) {
        viewRef?.updateAutoPlay(autoPlayValue)
    }

    /**
     * Sets whether debug mode is enabled and updates the view when it changes
     * @param shouldEnableDebug [Boolean] whether to show debug mode in the app
     */
    fun setDebugMode(shouldEnableDebug: Boolean) {
        // The view is notified only on an actual change, so repeating the current value makes no
        // view call.
        if (inDebugMode != shouldEnableDebug) {
            inDebugMode = shouldEnableDebug
            viewRef?.setDebugMode(inDebugMode)
        }
    }

    /**
     * This is the view that presents the presenter's data to the user
     *
     * The presenter interacts with the view via these methods
     */
    interface SettingsView {
        fun setPushEnabled(shouldEnable: Boolean)
        fun setPushOptionsEnabled(shouldEnable: Boolean)
        fun hidePushPreference()
        fun hideWeatherPreference()
        fun hidePushSwitch()
        fun hideSoundVibrate()
        fun hidePushSettings()
        fun hideTopics()
        /**
         * Sets the temperatureUnit text view of the temperatureUnit preference to the passed parameter [units]
         * @param units [Units] displayed in the preference summary
         */
        fun updateSelectedUnits(units: Units)

        /**
         * Sets the text view of the autoPlay preference to the passed parameter [autoPlayValue]
         * @param autoPlayValue [String] displayed in the preference summary
         */
        fun updateAutoPlay(autoPlayValue: String)

        /**
         * Hides any branding that is deemed inappropriate for specific cases by this service.
         * @param shouldHide [Boolean] boolean state of what is to be shown.
         */
        fun hideDoAppBranding(shouldHide: Boolean)

        /**
         * Sets whether a debug prefs section should be available
         * @param shouldShow [Boolean] if true, debug prefs should appear
         */
        fun setDebugMode(shouldShow: Boolean)

        /**
         * Styling of CCPA button
         * @param config CcpaConfiguration
         */
        fun configureCcpa(config: CcpaConfiguration)
    }
}
