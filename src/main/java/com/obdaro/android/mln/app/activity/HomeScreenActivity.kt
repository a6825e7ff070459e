/*
 * Runs the app's front page screen. onCreate sets up the toolbar, logo and notification menu
 * fragment, fades the front page in, shows user popups and configures the front page ad request.
 * The HomeScreenFragment host reads the presenter property, which is cached per session id in
 * activePresenter and sessionId. Menu handlers open settings or, in test builds, change
 * preferences, app id or tint and then restart the screen, either through AppLoadingActivity or by
 * relaunching this activity's own intent. colorPicker is the one mutable dialog reference that
 * onPause and the color handlers share.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.fragment.AlertIconOptionsFragment
import com.obdaro.android.mln.app.fragment.AppSelectionFragment
import com.obdaro.android.mln.app.fragment.HomeScreenFragment
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter
import com.obdaro.android.mln.application.InteractionWatchingActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.UserPopups
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.tools.ColorPicker
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.util.RxDataUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.common.base.Optional
import com.google.common.base.Preconditions
import com.google.common.base.Strings
import com.newscycle.android.mln.views.utils.AppThemeTinter
import com.squareup.picasso.Picasso

import rx.Observable

import timber.log.Timber

/**
 * Acts as host for HomeScreenFragment and AppSelectionFragment and receives the ColorPicker's
 * color callback.
 */
class HomeScreenActivity : InteractionWatchingActivity(), HomeScreenFragment.HomeScreenHost, AppSelectionFragment.Host,
                           ColorPicker.OnColorSelected {
    private lateinit var navIcon: ImageView
    private lateinit var toolbar: Toolbar
    private lateinit var appTinter: AppThemeTinter
    /**
     * Holds the open picker so that opening another one, or pausing, can dismiss it first; onPause
     * resets it to null.
     */
    private var colorPicker: ColorPicker? = null
    /**
     * Cached presenter, valid only for the session id stored in sessionId.
     */
    private var activePresenter: HomeScreenPresenter? = null
    private var sessionId: String? = null

    override val audioFrameId: Int?
        get() = R.id.audio_dash_frame

    /**
     * Each read builds a new Impl over the network service; nothing is cached.
     */
    override val loginInteractor: AppListLoginInteractor
        get() = AppListLoginInteractor.Impl(MobileLocalNews.getNetworkService())

    override fun findAdContainerView(): CoordinatorLayout {
        return findViewById<View>(R.id.coordinator_layout) as CoordinatorLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning here leaves the lateinit views and tinter unassigned, so none of the setup
        // below runs for this instance.
        if (isExpiring || isFinishing) {
            Timber.d("onCreate: Skipping home screen creation because app is going away")
            return
        }

        appTinter = MobileLocalNews.getAppThemeTinter()
        setContentView(R.layout.activity_homescreen)

        toolbar = findViewById(R.id.toolbar)
        navIcon = findViewById(R.id.nav_icon_view)
        navIcon.setContentDescription("Example News logo")

        val toolbarFrame = findViewById<FrameLayout>(R.id.toolbar_frame)
        // Clearing the scroll flags keeps the toolbar frame fixed instead of scrolling with the
        // content.
        val params = toolbarFrame.layoutParams as AppBarLayout.LayoutParams
        params.scrollFlags = 0
        toolbarFrame.layoutParams = params
        navIcon.visibility = View.VISIBLE

        configureSupportActionBar()
        configureNotificationMenu()
        // Fade the front page in only on the first creation, not after a state restore
        if (savedInstanceState == null || !savedInstanceState.containsKey(SS_HOMESCREEN_LOADED)) {
            val frontPageContainer = findViewById<View>(R.id.homescreen_fragment)
            frontPageContainer.alpha = 0f
            // The container starts transparent, waits 500 ms, then reaches full opacity over
            // another 500 ms, about one second after creation.
            frontPageContainer.animate().setStartDelay(500).alpha(1f).setDuration(500)
                    .setInterpolator(DecelerateInterpolator()).start()
        }

        UserPopups.launchUserPopups(this)

        // Requests front page ads, targeted by the detected location.
        configureAdRequest(ContextId.FRONT_PAGE, AdTargeting.frontpage(MobileLocalNews.getDetectedLocation()))
    }

    override fun onResume() {
        super.onResume()
        if (!isExpiring) {
            val elapsedMs = AppLoadingActivity.getElapsedMs()
            // Only values above -1 are logged, so a result of -1 skips the timing line.
            if (elapsedMs > -1) {
                Timber.d("HomePage visible in %s ms", elapsedMs)
            }
            // Records a front page view on every resume, including returns from other screens.
            MLNSession.getExistingInstance(this).apply {
                recordEvent(eventFactory.createFrontPageViewEvent())
            }
            // Does nothing until the presenter getter has built a presenter.
            activePresenter?.refreshSubscriptions(this)
        }
    }

    override fun onPause() {
        super.onPause()
        colorPicker?.dismiss()
        colorPicker = null
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate reads this marker to skip the fade-in when the activity is recreated.
        outState.putBoolean(SS_HOMESCREEN_LOADED, true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val settingsIcon = ContextCompat.getDrawable(this, R.drawable.icon_menu_settings)
        // getDrawable may return null; the item is then added without a tinted icon.
        if (settingsIcon != null) {
            settingsIcon.colorFilter = MobileLocalNews.getAppThemeTinter().invertibleColorFilter()
        }
        menu.add(0, R.id.menu_setting_id, 1, "Settings")
                .setIcon(settingsIcon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // The debug items are inflated only in test builds, and updateMenuValues needs them to
        // exist.
        if (BuildConfig.TEST_MODE) {
            val inflater = MenuInflater(this)
            inflater.inflate(R.menu.home_activity_debug_menu, menu)
            updateMenuValues(menu)
        }
        if (!BuildConfig.TEST_MODE) {
            // Keeps this item out of non-test builds; removeItem is a no-op when the id is absent.
            menu.removeItem(R.id.invert_tint_color)
        }
        return true
    }

    /**
     * Syncs the debug check marks with stored state; it calls findItem without null checks, so
     * both ids must be in the inflated debug menu.
     */
    private fun updateMenuValues(menu: Menu) {
        val prefs = MobileLocalNews.getSharedPreferences(this)
        val showHiddenContentItem = menu.findItem(R.id.toggle_hidden_content)
        showHiddenContentItem.isChecked = Persistence.shouldShowHiddenContent(prefs)
        val invertTintItem = menu.findItem(R.id.invert_tint_color)
        invertTintItem.isChecked = appTinter.isInverted

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.developer_settings -> onLaunchDeveloperSettings()
            R.id.invert_tint_color -> {
                // The new state is the opposite of the current check. setTintColor restarts the
                // activity, so the next menu shows the stored value.
                val setChecked = !item.isChecked
                setTintColor(appTinter.color, setChecked)
                true
            }
            R.id.menu_setting_id -> onSettingsMenuSelected()
            R.id.reload_app -> onAppReloadSelected()
            R.id.set_app_id -> onSetAppIdSelected()
            R.id.set_tint_color -> {
                val color = appTinter.color
                // Dismisses any picker already open, so that only one is showing.
                colorPicker?.dismiss()
                colorPicker = ColorPicker(this).setListener(this).setColor(color)
                colorPicker?.show()
                true
            }
            R.id.toggle_hidden_content -> onToggleHiddenContentSelected(item)
            else -> super.onOptionsItemSelected(item)
        }

    }

    private fun onAppReloadSelected(): Boolean {
        // Restarts through the loading screen with this activity's intent, then closes this
        // screen.
        startActivity(AppLoadingActivity.newIntent(this, intent))
        finish()
        Toast.makeText(this, getString(R.string.reloading_app), Toast.LENGTH_SHORT).show()
        return true
    }

    private fun onSettingsMenuSelected(): Boolean {
        startActivity(SettingsActivity.getLaunchIntent(this))
        return true
    }

    private fun onToggleHiddenContentSelected(item: MenuItem): Boolean {
        val prefs = MobileLocalNews.getSharedPreferences(this)
        // Flips the stored flag, then restarts through AppLoadingActivity as onAppReloadSelected
        // does.
        val showHiddenContent = Persistence.shouldShowHiddenContent(prefs)
        Persistence.setShowHiddenContent(prefs, !showHiddenContent)
        item.isChecked = !showHiddenContent
        startActivity(AppLoadingActivity.newIntent(this, intent))
        finish()
        Toast.makeText(this, getString(R.string.reloading_app), Toast.LENGTH_SHORT).show()
        return true
    }

    private fun onSetAppIdSelected(): Boolean {
        val prefs = MobileLocalNews.getSharedPreferences(this)
        // Cached tester credentials become null when none are stored.
        val user = TesterLoginActivity.getCachedUser(prefs).orNull()
        val password = TesterLoginActivity.getCachedPassword(prefs).orNull()
        // Adding to the back stack lets the back button pop the selection fragment.
        supportFragmentManager.beginTransaction()
                .add(R.id.root_view, AppSelectionFragment.newFragment(true, user, password), FRAGMENT_TAG_APP_SELECTION)
                .addToBackStack(FRAGMENT_TAG_APP_SELECTION)
                .commit()
        return true
    }

    override fun removeSearch() {
        val fm = supportFragmentManager
        // Removes the app selection fragment, found by its tag, if it is present.
        val search = fm.findFragmentByTag(FRAGMENT_TAG_APP_SELECTION)
        if (search != null) {
            fm.beginTransaction().remove(search).commit()
        }
    }

    override fun onAppSelected(appId: String) {
        // Stores the chosen app id before the restart, so loading runs against the new app.
        MobileLocalNews.getInstance(this).setAppId(appId)
        startActivity(AppLoadingActivity.newIntent(this, intent))
        finish()
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        Preconditions.checkNotNull(fm, "Unable to get fragment manager")
        // popBackStackImmediate returns false when nothing was popped, and only then does the
        // default back handling close the activity.
        if (!fm.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }


    private fun onLaunchDeveloperSettings(): Boolean {
        startActivity(SettingsActivity.settingsIntent(this, SettingsActivity.SettingType.TEST_APP))
        return true
    }

    // Rebuilt whenever the session changes
    override val presenter: HomeScreenPresenter
        get() {
            val sessionId = MLNSession.getExistingInstance(this).sessionId
            // Rebuilds when no presenter exists yet or when the session id differs, e.g. from "A"
            // to "B", from the one that built the cached instance.
            if (activePresenter == null || sessionId != this.sessionId) {
                this.sessionId = sessionId
                val settingRetriever = MobileLocalNews.getSettingRetriever()
                val prefs = MobileLocalNews.getSharedPreferences(this)
                // HIDE_WEATHER_WIDGET defaults to false, so the banner is shown unless the setting
                // is true. A non-null debug override on the next line wins over it.
                var showWeatherBanner = !settingRetriever.getSettingForKey("HIDE_WEATHER_WIDGET", RxDataUtils.STRING_AS_BOOLEAN).or(false)!!
                showWeatherBanner = Persistence.getDebugWeatherBannerOverride(prefs) ?: showWeatherBanner
                val frontPageStyle = settingRetriever.getSettingForKey("FRONT_PAGE_STYLE").orNull()
                val pushModule = MobileLocalNews.getPushModule()
                // When push is unsupported, an empty observable gives the interactor no
                // notifications.
                val pushNotificationSource = when {
                    pushModule.doesAppSupportPush() -> pushModule.notificationObservable
                    else -> Observable.empty()
                }
                val isFullWidth = resources.getBoolean(R.bool.frontpage_article_list_use_wide_layout)
                activePresenter = HomeScreenPresenter(
                        MobileLocalNews.getContentRetriever().categories,
                        PushNotificationInteractor.Impl(pushNotificationSource),
                        Optional.fromNullable(MobileLocalNews.getAdModule().getFrontPageNativeAd()),
                        showWeatherBanner,
                        frontPageStyle,
                        isFullWidth, this
                )
            }
            // Non-null here, because the branch above assigns it whenever it was null.
            return activePresenter!!
        }

    override fun onColorSelected(color: Int) {
        // Keeps the current inversion and changes only the color; setTintColor restarts the
        // screen.
        setTintColor(color, appTinter.isInverted)
        colorPicker?.dismiss()
    }

    private fun configureSupportActionBar() {
        setSupportActionBar(toolbar)
        val supportActionBar = supportActionBar
        // Throws IllegalStateException if no action bar was installed.
        checkNotNull(supportActionBar)
        supportActionBar.setDisplayShowTitleEnabled(false)
        navIcon.visibility = View.VISIBLE
        appTinter.tintActivity(this, toolbar)
        // Test builds may load the logo from a configured URL
        var logoUrl: String? = null
        // Only test builds look up the TABLET_LOGO setting, so release builds always show the
        // bundled drawable.
        if (BuildConfig.TEST_MODE) {
            logoUrl = MobileLocalNews.getSettingRetriever().getSettingForKey("TABLET_LOGO").orNull()
        }
        // A null or empty URL falls back to the bundled logo; otherwise Picasso loads the image
        // into navIcon.
        if (Strings.isNullOrEmpty(logoUrl)) {
            navIcon.setImageResource(R.drawable.tablet_logo)
        } else {
            Picasso.get().load(logoUrl).into(navIcon)
        }
    }

    private fun configureNotificationMenu() {
        // Removes any notification fragment restored from saved state before adding a fresh one,
        // so the tag never refers to two fragments.
        val oldPushFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_NOTIFICATION_MENU)
        val transaction = supportFragmentManager.beginTransaction()
        if (oldPushFragment != null) {
            transaction.remove(oldPushFragment)
        }
        val pushModule = MobileLocalNews.getPushModule()
        // The alert fragment is added only when push is supported. The transaction is still
        // committed so that the removal takes effect.
        if (pushModule.doesAppSupportPush()) {
            val alertFragment = AlertIconOptionsFragment.newInstance(MlnJumpUri(SubcategoryType.PUSH))
            transaction.add(alertFragment,
                    FRAGMENT_TAG_NOTIFICATION_MENU)
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        transaction.commit()
    }

    // Stores the debug tint override and restarts the activity to apply it
    private fun setTintColor(color: Int, isChecked: Boolean) {
        val app = MobileLocalNews.getInstance(this)
        val prefs = MobileLocalNews.getSharedPreferences(this)
        Persistence.setDebugTintOverride(prefs, isChecked)
        // Masking drops the alpha byte, so 0xFF3366CC is stored as "#3366CC".
        Persistence.setDebugColorOverride(prefs, "#%06X".format(0xFFFFFF and color))
        // The inversion flag and the color are stored in prefs and also applied at once to the app
        // tinter.
        app.setAppThemeTint(AppThemeTinter(color, isChecked))
        // Relaunching the same intent and finishing this instance re-creates the screen with the
        // new tint.
        startActivity(intent)
        finish()
    }

    companion object {
        val TAG = HomeScreenActivity::class.java.simpleName
        /**
         * Fragment tags and the saved-state key are prefixed with the class name so they stay
         * unique.
         */
        private val FRAGMENT_TAG_APP_SELECTION = TAG + ".FRAGMENT_TAG_APP_SELECTION"
        private val FRAGMENT_TAG_NOTIFICATION_MENU = TAG + ".FRAGMENT_TAG_NOTIFICATION_MENU"
        private val SS_HOMESCREEN_LOADED = TAG + ".SS_HOMESCREEN_LOADED"

        /**
         * A plain intent with no extras.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, HomeScreenActivity::class.java)
        }
    }
}
