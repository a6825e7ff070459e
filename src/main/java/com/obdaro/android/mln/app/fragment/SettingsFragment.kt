/*
 * Builds and drives the app's settings screen from an XML preference tree stored in a private
 * shared-preferences file. It reports user edits to a SettingsPresenter supplied by the host
 * activity, and the presenter calls back through the SettingsView methods to hide, enable or fill
 * in rows. Clicks on informational rows open help and legal pages, privacy-control screens,
 * open-source info, the debug menu or a feedback email. The feedback email gathers process and log
 * output on an IO thread and attaches it when the file can be written. A hidden debug mode is
 * unlocked by repeated taps on the version row, and the click counter is kept in step with the
 * session's debug flag.
 */
package com.obdaro.android.mln.app.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.PushCustomizationActivity
import com.obdaro.android.mln.app.presenter.SettingsPresenter
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.debug.DebugActivity
import com.obdaro.android.mln.debug.DebugUtils
import com.obdaro.android.mln.push.PushUtils
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.settings.OssInfoActivity
import com.obdaro.android.mln.settings.ccpa.CcpaActivity
import com.obdaro.android.mln.settings.ccpa.CcpaActivity.CcpaPage
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.google.common.base.Preconditions
import com.google.common.base.Throwables

import java.io.File
import java.io.IOException
import java.nio.charset.Charset

import okio.Okio

import rx.Observable
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func0
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Acts as its own preference click and change listener and as the presenter's view. The presenter
 * is fetched in onActivityCreated, attached in onResume and detached in onPause, so view callbacks
 * arrive only while the fragment is resumed.
 */
class SettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, View.OnClickListener, SettingsPresenter.SettingsView {

    companion object {

        /**
         * Creates the fragment with an empty arguments bundle; no arguments are read anywhere in
         * this class.
         */
        @JvmStatic
        fun newInstance(): SettingsFragment {
            val args = Bundle()
            val fragment = SettingsFragment()
            fragment.arguments = args
            return fragment
        }

        @JvmField
        val TAG: String = SettingsFragment::class.java.simpleName
        /**
         * Number of taps on the version row that turns on debug mode; the last three taps before
         * it show a countdown toast.
         */
        const val CLICKS_TO_ENABLE_DEBUG = 10

        const val DEFAULT_PRIVACY_TITLE = "Privacy Policy"
    }

    private lateinit var pushCategory: PreferenceCategory
    private lateinit var pushSwitch: SwitchPreference
    private lateinit var pushSettings: Preference
    private lateinit var customizeAlerts: Preference
    private lateinit var pushSound: SwitchPreference
    private lateinit var pushVibration: SwitchPreference

    private lateinit var appSettingsCategory: PreferenceCategory
    private lateinit var autoPlay: ListPreference

    private lateinit var tempUnits: ListPreference

    private lateinit var infoCategory: PreferenceCategory
    private lateinit var helpPreference: Preference
    private lateinit var debugPreference: Preference
    private lateinit var feedbackPreference: Preference
    private lateinit var appVersion: Preference
    private lateinit var termsOfService: Preference
    private lateinit var privacyControls: Preference
    private lateinit var privacyPolicy: Preference
    private lateinit var openSource: Preference
    private lateinit var devTeam: Preference

    /**
     * Taps counted on the version row; it is set to CLICKS_TO_ENABLE_DEBUG while debug mode is
     * shown and reset to 0 when it is hidden.
     */
    private var debugClickCount: Int = 0
    /**
     * Set by configureCcpa and read on each privacy-policy click to pick between the CCPA screen
     * and a plain browser link.
     */
    private var hasCcpa: Boolean = false

    /**
     * List values loaded from resources in onCreatePreferences; onPreferenceChange compares
     * incoming values against them, so they must match the entry values declared in the preference
     * XML.
     */
    private lateinit var disabledValue: String
    private lateinit var wifiValue: String
    private lateinit var enabledValue: String
    private lateinit var celsiusValue: String
    private lateinit var fahrenheitValue: String

    private lateinit var presenter: SettingsPresenter

    /**
     * Binds every row to a field and registers this fragment as the listener on the rows that need
     * one. Each lookup throws IllegalStateException naming the resource entry if the key is
     * missing from the XML or has an unexpected preference type. As a result, a renamed key fails
     * on screen creation rather than on first use.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must run before setPreferencesFromResource so the inflated preferences read and persist
        // their values in the app's named private file rather than the default one.
        this.preferenceManager.run {
            sharedPreferencesName = MobileLocalNews.SHARED_PREFS_NAME
            sharedPreferencesMode = Context.MODE_PRIVATE
        }
        setPreferencesFromResource(R.xml.preferences, rootKey)

        // Loaded before any listener is registered so the value fields are ready by the time a
        // change event arrives.
        enabledValue = getString(R.string.enabled_value)
        wifiValue = getString(R.string.wifi_only_value)
        disabledValue = getString(R.string.disabled_value)
        celsiusValue = getString(R.string.celsius_value)
        fahrenheitValue = getString(R.string.fahrenheit_value)

        // Push Section
        pushCategory = findPreference<Preference>(getString(R.string.PREFS_PUSH_CATEGORY)) as? PreferenceCategory
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_PUSH_CATEGORY)}")
        // A safe cast plus elvis turns both a missing key and a wrong preference class into the
        // same IllegalStateException.
        pushSwitch = findPreference<Preference>(getString(R.string.ns_news_alerts)) as? SwitchPreference
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.ns_news_alerts)}")
        pushSwitch.onPreferenceChangeListener = this
        pushSettings = findPreference(getString(R.string.ns_system_settings))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.ns_system_settings)}")
        pushSettings.onPreferenceClickListener = this
        customizeAlerts = findPreference(getString(R.string.ns_customize_alerts))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.ns_customize_alerts)}")
        customizeAlerts.onPreferenceClickListener = this
        pushSound = findPreference<Preference>(getString(R.string.PREFS_SETTINGS_NOTIFICATION_SOUND)) as? SwitchPreference
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_SETTINGS_NOTIFICATION_SOUND)}")
        pushVibration = findPreference<Preference>(getString(R.string.PREFS_SETTINGS_NOTIFICATION_VIBRATE)) as? SwitchPreference
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_SETTINGS_NOTIFICATION_VIBRATE)}")

        // App Settings section
        appSettingsCategory = findPreference<Preference>(getString(R.string.PREFS_APP_SETTINGS_CATEGORY)) as? PreferenceCategory
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_APP_SETTINGS_CATEGORY)}")
        autoPlay = findPreference<Preference>(getString(R.string.cnt_autoplay)) as? ListPreference
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.cnt_autoplay)}")
        autoPlay.onPreferenceChangeListener = this
        tempUnits = findPreference<Preference>(getString(R.string.PREFS_SETTING_WEATHER_UNITS)) as? ListPreference
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_SETTING_WEATHER_UNITS)}")
        tempUnits.onPreferenceChangeListener = this

        infoCategory = findPreference<Preference>(getString(R.string.PREFS_ABOUT_CATEGORY)) as? PreferenceCategory
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_ABOUT_CATEGORY)}")

        helpPreference = findPreference(getString(R.string.PREFS_HELP))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_HELP)}")
        helpPreference.onPreferenceClickListener = this

        debugPreference = findPreference(getString(R.string.PREFS_DEBUG_MENU_KEY))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_DEBUG_MENU_KEY)}")
        debugPreference.onPreferenceClickListener = this
        // Debug and feedback rows start hidden; only setDebugMode(true) makes them visible.
        debugPreference.isVisible = false

        feedbackPreference = findPreference(getString(R.string.PREFS_FEEDBACK_KEY))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_FEEDBACK_KEY)}")
        feedbackPreference.onPreferenceClickListener = this
        feedbackPreference.isVisible = false

        appVersion = findPreference(getString(R.string.PREFS_APP_VERSION))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_APP_VERSION)}")
        // The version row shows the build's version name and doubles as the tap target for
        // unlocking debug mode.
        appVersion.summary = BuildConfig.VERSION_NAME
        appVersion.onPreferenceClickListener = this

        termsOfService = findPreference(getString(R.string.PREFS_TERMS_OF_SERVICE))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_TERMS_OF_SERVICE)}")
        termsOfService.onPreferenceClickListener = this

        privacyControls = findPreference(getString(R.string.PREFS_PRIVACY_CONTROLS))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_PRIVACY_CONTROLS)}")
        privacyControls.onPreferenceClickListener = this

        privacyPolicy = findPreference(getString(R.string.PREFS_PRIVACY_POLICY))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_PRIVACY_POLICY)}")

        // Title and summary come from remote settings, with built-in text used when a key is
        // absent.
        MobileLocalNews.getSettingRetriever().apply {
            privacyPolicy.title = getSettingForKey("PP_TITLE").or(DEFAULT_PRIVACY_TITLE)
            privacyPolicy.summary = getSettingForKey("PP_DETAIL").or("View Privacy Policy")
        }
        privacyPolicy.onPreferenceClickListener = this

        openSource = findPreference(getString(R.string.PREFS_OPEN_SOURCE_SOFTWARE))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_OPEN_SOURCE_SOFTWARE)}")
        openSource.onPreferenceClickListener = this

        devTeam = findPreference(getString(R.string.PREFS_DEVELOPMENT_TEAM))
                ?: throw IllegalStateException("Unable to find preference for ${resources.getResourceEntryName(R.string.PREFS_DEVELOPMENT_TEAM)}")
        devTeam.onPreferenceClickListener = this

    }

    /**
     * Fails fast with IllegalStateException unless the host activity implements Callbacks. The
     * presenter must be assigned here because onResume and the click handlers use the lateinit
     * field.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Preconditions.checkState(activity is Callbacks, "Activity must implement Callbacks")
        presenter = (activity as Callbacks).getSettingsPresenter()
    }

    /**
     * Draws the list on the stream background colour; the view may be null, in which case it is
     * returned unchanged.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        view?.setBackgroundColor(ContextCompat.getColor(view.context, R.color.stream_background_color))
        return view
    }

    /**
     * Pushes the session's current debug flag into the presenter before attaching the view, so the
     * presenter starts from the stored state.
     */
    override fun onResume() {
        super.onResume()
        activity?.let { hostActivity ->
            presenter.setDebugMode(MLNSession.getExistingInstance(hostActivity).inDebugMode());
        }

        presenter.attachView(this)
    }

    override fun onPause() {
        super.onPause()
        presenter.detachView();
    }

    /**
     * Only hides; passing false leaves the row as it is and does not re-show it.
     */
    override fun hideDoAppBranding(shouldHide: Boolean) {
        if (shouldHide) {
            devTeam.isVisible = false
        }
    }

    override fun hidePushPreference() {
        pushCategory.isVisible = false
    }

    override fun hideSoundVibrate() {
        pushSound.isVisible = false
        pushVibration.isVisible = false
    }

    override fun hideTopics() {
        customizeAlerts.isVisible = false
    }

    override fun hidePushSwitch() {
        pushSwitch.isVisible = false
    }

    override fun hidePushSettings() {
        pushSettings.isVisible = false
    }

    /**
     * Sets the switch state directly; a programmatic isChecked change does not invoke
     * onPreferenceChange.
     */
    override fun setPushEnabled(shouldEnable: Boolean) {
        pushSwitch.isChecked = shouldEnable
    }

    override fun setPushOptionsEnabled(shouldEnable: Boolean) {
        pushSound.isEnabled = shouldEnable
        pushVibration.isEnabled = shouldEnable
    }

    override fun hideWeatherPreference() {
        tempUnits.isVisible = false
    }

    /**
     * Maps the enum to the list value stored by the preference, for example IMPERIAL becomes
     * fahrenheitValue. Any other enum constant throws IllegalArgumentException.
     */
    override fun updateSelectedUnits(units: Units) {
        val unitValue = when (units) {
            Units.IMPERIAL -> fahrenheitValue
            Units.METRIC -> celsiusValue
            else -> throw IllegalArgumentException("Unknown unit:" + units)
        }
        tempUnits.value = unitValue
        // entry is the display label matching the value just set, so the summary shows the
        // human-readable choice.
        tempUnits.summary = tempUnits.entry
    }

    override fun updateAutoPlay(autoPlayValue: String) {
        autoPlay.value = autoPlayValue
        autoPlay.summary = autoPlay.entry
    }

    /**
     * Syncs the session flag, the visibility of the debug and feedback rows and the tap counter.
     * It does nothing when the fragment is not attached to an activity.
     */
    override fun setDebugMode(shouldShow: Boolean) {
        //show debug menu item

        activity?.let { hostActivity ->
            MLNSession.getExistingInstance(hostActivity).apply {
                // Writes to the session only when the flag actually differs from the stored one.
                if (shouldShow != inDebugMode()) {
                    setDebugMode(shouldShow)
                }
            }
            if (shouldShow) {
                debugPreference.isVisible = true
                feedbackPreference.isVisible = true
                // Setting the counter to the threshold means the next version tap makes it 11,
                // which falls to the build-info toast instead of re-enabling or counting down.
                debugClickCount = CLICKS_TO_ENABLE_DEBUG
            } else {
                debugPreference.isVisible = false
                feedbackPreference.isVisible = false
                debugClickCount = 0;
            }
        }
    }

    /**
     * When CCPA is not live the controls row is hidden, and privacy-policy clicks open the URL
     * directly.
     */
    override fun configureCcpa(config: CcpaConfiguration) {
        hasCcpa = config.isLive;
        if (config.isLive) {
            privacyControls.isVisible = true
            privacyControls.title = config.getSettingsText().getControlSettingText()
            privacyControls.summary = config.getSettingsText().getControlSummary()
        } else {
            privacyControls.isVisible = false
        }
    }

    //Intent launcher
    override fun onPreferenceClick(preference: Preference): Boolean {
        // Matches the clicked key against each field's key in order; an unmatched key does
        // nothing. The retriever is fetched once and passed to the launchers that read remote
        // settings.
        val settingRetriever = MobileLocalNews.getSettingRetriever()
        when (preference.key) {
            customizeAlerts.key -> launchAlertCustomization()
            pushSettings.key -> launchSystemSettings()
            helpPreference.key -> launchHelp(settingRetriever)
            appVersion.key -> appVersionHit()
            termsOfService.key -> launchTermsOfService(settingRetriever)
            privacyControls.key -> launchPrivacyControls()
            privacyPolicy.key -> launchPrivacyPolicy(settingRetriever, hasCcpa)
            openSource.key -> launchOSS()
            devTeam.key -> launchDevTeamSite()
            debugPreference.key -> launchDebugMenu()
            feedbackPreference.key -> launchContactSupport(settingRetriever)
        }
        // Returning true marks every click as handled, including unmatched keys.
        return true;
    }

    @Suppress("UNCHECKED_CAST") // Should only have a single PreferenceChangeListner that is getting 3 different types of events
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // Handles three value types on one listener, casting newValue according to which
        // preference fired. Returning true at the end lets the preference library persist the new
        // value.
        val mlnSession = getActivity().let { MLNSession.getExistingInstance(it) }
        when (preference.key) {
            pushSwitch.key -> {
                val optedIn = newValue as Boolean
                if (optedIn) {
                    // Opts in or out through PushUtils first, then tells the presenter the new
                    // state.
                    PushUtils.optIn(mlnSession)
                } else {
                    PushUtils.optOut(mlnSession)
                }
                presenter.setPushEnabled(optedIn)
            }
            tempUnits.key -> {
                // Converts the stored string back to an enum, for example celsiusValue becomes
                // METRIC. An unexpected string throws IllegalArgumentException before the
                // presenter is called.
                val unit = when (newValue as String) {
                    celsiusValue -> Units.METRIC
                    fahrenheitValue -> Units.IMPERIAL
                    else -> throw IllegalArgumentException("Unknown units value:" + newValue)
                }

                presenter.setWeatherUnits(unit)
            }
            autoPlay.key -> {
                // Maps each known value to itself, which only validates it; any other string
                // throws IllegalArgumentException.
                val autoPlay = when (newValue as String) {
                    enabledValue -> enabledValue
                    wifiValue -> wifiValue
                    disabledValue -> disabledValue
                    else -> throw IllegalArgumentException("Unknown autoPlay value:" + newValue)
                }
                presenter.setAutoPlay(autoPlay)
            }
            else -> {
                Timber.e("Unknown preference:" + preference.key + ": -> val:" + newValue)
            }
        }
        // Reached for unknown keys too, after logging them, so the change is still saved.
        return true
    }

    /**
     * On API 26 and above, opens the system notification settings for this package, using the
     * platform action and extra names as literals. Older devices get a toast instead.
     */
    private fun launchSystemSettings() {
        val api = Build.VERSION.SDK_INT
        if (api >= Build.VERSION_CODES.O) {
            val intent = Intent()
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"

            intent.putExtra("android.provider.extra.APP_PACKAGE", requireContext().packageName)
            startActivity(intent)
        } else {
            Toast.makeText(activity, "This action is unsupported on this device OS.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchAlertCustomization() {

        // Opens topic customization for news when the push module supports push, otherwise for
        // weather.
        val type = if (MobileLocalNews.getPushModule().doesAppSupportPush()) PushType.NEWS else PushType.WEATHER;
        startActivity(PushCustomizationActivity.getLaunchIntent(requireContext(), type))
    }

    private fun launchContactSupport(settings: SettingRetriever) {
        // Falls back to a built-in address when the remote setting is absent.
        val supportEmail = settings.getSettingForKey("SUPPORT_EMAIL").or("help@devteam.example")
        this.sendEmail(supportEmail)
    }

    private fun launchHelp(settings: SettingRetriever) {
        // Only a missing setting triggers the toast; any present value, even an empty one, is
        // parsed and launched as a view intent.
        val supportPage = settings.getSettingForKey("SUPPORT_WEBSITE").orNull()
        if (supportPage != null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(supportPage)))
        } else {
            Toast.makeText(activity, "Unable to open FAQ Page. Url missing.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each tap increments the counter. Taps 7, 8 and 9 show a countdown of 3, 2 and 1 remaining,
     * tap 10 enables debug mode through the presenter, and any other count shows build date and
     * version code.
     */
    private fun appVersionHit() {
        var message: String;
        ++debugClickCount
        if (debugClickCount == CLICKS_TO_ENABLE_DEBUG) {
            presenter.setDebugMode(true);
            message = getString(R.string.enable_debug_mode);
        } else if (CLICKS_TO_ENABLE_DEBUG - 3 <= debugClickCount && CLICKS_TO_ENABLE_DEBUG > debugClickCount) {
            message = getString(R.string.entering_debug_mode, CLICKS_TO_ENABLE_DEBUG - debugClickCount);
        } else {
            // Also reached after debug mode is on, since the counter then stays above the
            // threshold.
            message = getString(R.string.build_info, BuildConfig.BUILD_DATE, BuildConfig.VERSION_CODE);
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private fun launchTermsOfService(settings: SettingRetriever) {
        val termsPage = settings.getSettingForKey("MLN_TERMS").orNull()
        loadUrl(termsPage)
    }

    private fun launchPrivacyControls() {
        activity?.let { activity -> startActivity(CcpaActivity.newIntent(activity, CcpaPage.CONTROLS, true)) }
    }

    /**
     * With CCPA live, the policy opens inside CcpaActivity with the URL passed along, possibly
     * null. Otherwise it goes to loadUrl, which ignores a null or empty URL.
     */
    private fun launchPrivacyPolicy(settings: SettingRetriever, hasCcpa: Boolean) {
        val privacyPage = settings.getSettingForKey("MLN_PRIVACY_POLICY").orNull()
        if (hasCcpa) {
            launchCcpaActivity(privacyPage)
        } else {
            loadUrl(privacyPage);
        }
    }

    private fun launchOSS() {
        startActivity(Intent(activity, OssInfoActivity::class.java))
    }

    private fun launchDevTeamSite() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("http://www.devteam.example")
        startActivity(intent)
    }

    private fun launchDebugMenu() {
        activity?.let { activity -> startActivity(DebugActivity.newIntent(activity)) }
    }

    /**
     * Contract the host activity must implement; onActivityCreated checks it and takes the
     * presenter from getSettingsPresenter.
     */
    interface Callbacks {
        fun getSettingsPresenter(): SettingsPresenter
        fun openNotificationSettings()
    }

    /**
     * Shows a progress toast and then sends the email. It does so either at once without logs, or
     * after writing a log file on the IO scheduler and returning to the main thread to send it.
     */
    private fun sendEmail(emailAddress: String) {
        val context = requireContext()
        Toast.makeText(context, "Building E-mail...", Toast.LENGTH_SHORT).show()
        // With no external files directory, the email is sent with the debug text body only.
        val tempDir = context.getExternalFilesDir("logs") //this may return null if FS isn't accessible.
        if (tempDir == null) {
            Toast.makeText(context, "Unable to get log files", Toast.LENGTH_LONG).show()
            sendFeedbackEmail(emailAddress)
        } else {
            // defer runs writeDebugLogs on subscription, so the file work happens on the IO thread
            // chosen by subscribeOn.
            Observable.defer(object : Func0<Observable<File>> {
                override fun call(): Observable<File> {
                    return try {
                        Observable.just(writeDebugLogs(tempDir))
                    } catch (e: IOException) {
                        // An empty Observable makes toSingle signal an error, which routes to
                        // onError and sends the email without an attachment.
                        Observable.empty()
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .toSingle()
                    .subscribe(object : SingleSubscriber<File>() {
                        // Runs on the main thread because of observeOn, which startChooser
                        // requires.
                        override fun onSuccess(value: File) {
                            sendFeedbackEmail(emailAddress, value)
                        }

                        override fun onError(error: Throwable) {
                            Timber.e(error, "Failed to get log files")
                            sendFeedbackEmail(emailAddress)
                        }
                    })
        }
    }

    /**
     * Captures the ps output and a full logcat dump into a new temp file in dir. A failure to run
     * either command becomes error text in the file. Only creating or writing the file can throw
     * IOException.
     */
    @Throws(IOException::class)
    private fun writeDebugLogs(dir: File): File {
        val pids: String = try {
            val process = ProcessBuilder("ps").start()
            try {
                String(Okio.buffer(Okio.source(process.inputStream)).readByteString().toByteArray(), Charset.defaultCharset())
            } finally {
                // Destroys the child process whether or not reading its output succeeded.
                process.destroy()
            }
        } catch (e: IOException) {
            "Failed to get pids.\n $e \n ${Throwables.getStackTraceAsString(e)}"
        }

        val logs: String = try {
            // The command string is split on spaces into separate arguments, since ProcessBuilder
            // takes an argument list rather than a shell line.
            val process = ProcessBuilder("logcat -d -v threadtime -b all".split(" ")).start()
            try {
                String(Okio.buffer(Okio.source(process.inputStream)).readByteString().toByteArray(), Charset.defaultCharset())
            } finally {
                process.destroy()
            }
        } catch (e: IOException) {
            "Failed to get logs.\n $e \n ${Throwables.getStackTraceAsString(e)}"
        }

        // The file is named with a Feedback prefix and .txt suffix. The process list is written
        // first, then the logs, each under a dashed header, and the sink is closed before the file
        // is returned.
        return File.createTempFile("Feedback", ".txt", dir).apply {
            val bufferedSink = Okio.buffer(Okio.sink(this))
            bufferedSink.writeString("-----------------------------] PIDS [----------------------\n", Charset.defaultCharset())
            bufferedSink.writeString(pids, Charset.defaultCharset())
            bufferedSink.writeString("\n\n\n", Charset.defaultCharset())
            bufferedSink.writeString("-----------------------------] LOGS [----------------------\n", Charset.defaultCharset())
            bufferedSink.writeString(logs, Charset.defaultCharset())
            bufferedSink.writeString("\n", Charset.defaultCharset())
            bufferedSink.close()
        }
    }

    /**
     * Builds a chooser intent for a message/rfc822 email. The body starts with separator lines
     * around a placeholder line, followed by the debug text blob, and the log file is attached
     * only when one was given.
     */
    private fun sendFeedbackEmail(emailAddress: String, logfile: File? = null) {
        val hostActivity = activity
        // Can be reached from an async callback after the fragment has detached, so the activity
        // is checked first.
        if (hostActivity == null) {
            Timber.e("Unable to send feedback without being attached to an activity")
            return
        }
        // Separator, placeholder line and separator, followed by blank lines, put above the debug
        // text.
        val endSeparator = "\n\n" + getString(R.string.email_separator) + " \n" + getString(R.string.email_replace_line) + " \n" + getString(R.string.email_separator) + " \n\n\n"

        val emailBody = endSeparator + DebugUtils.getDebugTextBlob(hostActivity).toString()

        val intentBuilder = ShareCompat.IntentBuilder.from(hostActivity)
                .addEmailTo(emailAddress)
                .setType("message/rfc822")
                .setSubject(getString(R.string.email_support_title, "Sample News", BuildConfig.VERSION_NAME))
                .setText(emailBody)
        // Attaches only when the file is readable. FileProvider must be configured under
        // BuildConfig.FILE_PROVIDER with a path covering the logs directory, or getUriForFile
        // throws.
        logfile?.let {
            if (it.canRead())
                intentBuilder.addStream(FileProvider.getUriForFile(requireContext(), BuildConfig.FILE_PROVIDER, it))
        }
        intentBuilder.startChooser()
    }

    override fun onClick(v: View) {}//no-op

    /**
     * A null or empty URL is ignored with no feedback to the user; otherwise a view intent is
     * started.
     */
    private fun loadUrl(url: String?) {
        if (!url.isNullOrEmpty()) {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            startActivity(i)
        }
    }

    /**
     * Opens the policy page of CcpaActivity with the given URL; it does nothing when detached.
     */
    private fun launchCcpaActivity(url: String?) {
        activity?.let { activity -> startActivity(CcpaActivity.newIntent(activity, CcpaPage.POLICY, true, url)) }
    }
}
