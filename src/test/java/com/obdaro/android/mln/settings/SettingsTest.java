/*
 * Drives the settings screens from the home menu and checks each preference's effect. Effects
 * include values written through list preferences, intents started by taps, toasts, screens
 * reached, and state read back from app modules and shared preferences. open() launches the app
 * once per test, clicks a menu item and keeps the fragment in the content view in f. pref() and
 * tap() therefore act on the screen opened last. tap() takes the next started intent before
 * letting the driver settle, so it both returns that intent and lets the driver start it.
 */
package com.obdaro.android.mln.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.*;

import com.google.common.base.Optional;
import com.obdaro.android.mln.AppDriver;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.*;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.settings.ccpa.CcpaActivity;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.mln.video.ExoUtils;
import com.obdaro.mlndata.weather.service.WeatherService.Units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDriver d;
    private PreferenceFragmentCompat f;

    private void open(int menuItem) throws Exception {
        // Launches only on the first call in a test; later calls reuse the running app.
        if (d == null) {
            d = AppDriver.withServer().launchApp();
            d.until(() -> d.top() instanceof HomeScreenActivity, 60000);
        }
        shadowOf(d.top()).clickMenuItem(menuItem);
        d.settle(20000);
        // The screen hosts its fragment in android.R.id.content; f is fetched again on every open,
        // since each open shows a new screen.
        f = (PreferenceFragmentCompat) ((AppCompatActivity) d.top()).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    private <T extends Preference> T pref(int key) {
        // Keys are string resources, resolved through the fragment.
        return f.findPreference(f.getString(key));
    }

    // the intent a tap started; the driver then starts it if it is the app's
    private Intent tap(int key) {
        pref(key).performClick();
        // peekNextStartedActivity leaves the intent in place and gives null when the tap started
        // nothing, as when a toast is shown instead.
        Intent started = shadowOf(app).peekNextStartedActivity();
        d.settle(20000);
        return started;
    }

    private void choose(int key, String value) {
        ListPreference list = pref(key);
        // Applies a choice as a user's would be applied: the value is stored only if the change
        // listener accepts it. An exception from the listener leaves the old value.
        if (list.callChangeListener(value)) {
            list.setValue(value);
        }
    }

    @Test
    public void settingsFromTheHomeScreenMenu() throws Exception {
        open(R.id.menu_setting_id);
        choose(R.string.cnt_autoplay, "disabled");
        // The summary shows the entry's label, Never, and the autoplay setting now reads false.
        assertEquals("Never", pref(R.string.cnt_autoplay).getSummary());
        assertFalse(ExoUtils.getAutoPlay(app));
        choose(R.string.PREFS_SETTING_WEATHER_UNITS, "celsius");
        assertEquals("Celsius", pref(R.string.PREFS_SETTING_WEATHER_UNITS).getSummary());
        // Celsius switches the weather module to metric units.
        assertEquals(Units.METRIC, MobileLocalNews.getWeatherModule().getState().getTemperatureUnit());

        String server = AppDriver.server().url();
        // Help and terms come from the stub server's pages; the development team link is a fixed
        // URL.
        assertEquals(server + "pages/support.html", tap(R.string.PREFS_HELP).getDataString());
        assertEquals(server + "pages/terms.html", tap(R.string.PREFS_TERMS_OF_SERVICE).getDataString());
        assertEquals("http://www.devteam.example", tap(R.string.PREFS_DEVELOPMENT_TEAM).getDataString());
        assertEquals("Do Not Sell My Info", pref(R.string.PREFS_PRIVACY_CONTROLS).getTitle());
        tap(R.string.PREFS_PRIVACY_CONTROLS);
        // For this app, privacy controls open the CCPA screen with its do-not-sell control.
        assertTrue(d.top() instanceof CcpaActivity && d.top().findViewById(R.id.ccpa_do_not_sell) != null);
        d.back();
        // With CCPA live, the policy also opens in that screen, with its URL passed as an extra.
        assertEquals(server + "pages/privacy.html", tap(R.string.PREFS_PRIVACY_POLICY).getStringExtra("CcpaActivity.EXTRA_URL"));
        assertTrue(d.top() instanceof CcpaActivity);
        d.back();
        tap(R.string.PREFS_OPEN_SOURCE_SOFTWARE);
        assertTrue(d.top() instanceof OssInfoActivity && d.visibleTexts().toString().contains("RxJava"));
        d.back();

        // Ten taps on the version enable debug mode and reveal the debug menu item.
        for (int i = 0; i < 10; i++) {
            tap(R.string.PREFS_APP_VERSION);
        }
        assertTrue(MLNSession.getExistingInstance(app).inDebugMode());
        tap(R.string.PREFS_DEBUG_MENU_KEY);
        // The debug screen shows the current app id, 2193.
        assertTrue(d.top() instanceof DebugActivity && d.visibleTexts().toString().contains("App Id: 2193"));
        d.back();
        pref(R.string.PREFS_FEEDBACK_KEY).performClick();
        Intent[] chooser = new Intent[1];
        // The chooser is started later, so the driver history is polled for up to 20000 ms; the
        // one-element array carries the result out of the lambda.
        d.until(() -> (chooser[0] = d.history.stream().filter(i -> Intent.ACTION_CHOOSER.equals(i.getAction()))
                .findFirst().orElse(null)) != null, 20000);
        // The chooser wraps the email intent, whose attachment is a content URI under the logs
        // feedback path.
        Intent email = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@afnpacific.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getParcelableExtra(Intent.EXTRA_STREAM).toString().contains("fileprovider/logs/Feedback"));

        // restored in a new process: the screen loads the app first and restores no fragment without it
        Bundle state = new Bundle();
        Intent intent = SettingsActivity.getLaunchIntent(app);
        // Saves the state of a fully set-up settings screen.
        Robolectric.buildActivity(SettingsActivity.class, intent).setup().saveInstanceState(state);
        AppDriver.withServer();
        // The screen rebuilt from that state after the driver restarts must report isExpiring.
        assertTrue(Robolectric.buildActivity(SettingsActivity.class, intent).setup(state).get().isExpiring());
    }

    @Test
    public void pushPreferencesFollowTokenAndAndroidVersion() throws Exception {
        open(R.id.menu_setting_id);
        assertFalse(pref(R.string.PREFS_PUSH_CATEGORY).isVisible()); // no push token here
        d.back();
        PushModule loaded = MobileLocalNews.getPushModule();
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK 25, before notification channels, for the screen built next; finally restores
        // the real value for later screens and tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            // a legacy opt-in with customized topics (3) migrates as opted in
            MobileLocalNews.getSharedPreferences(app).edit().putInt(Persistence.USER_PUSH_OPTED_IN, 3).commit();
            // A new push module with a token, so the push section shows; the other arguments are
            // copied from the loaded module.
            MobileLocalNews.getInstance(app).setPushModule(new PushModule(app, loaded.getPushManager(),
                    Optional.of("token"), loaded.doesAppSupportPush(), true, Optional.<Boolean>absent()));
            open(R.id.menu_setting_id);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        TwoStatePreference push = pref(R.string.ns_news_alerts);
        Preference sound = f.findPreference(PushUtils.SETTING_SOUND), vibrate = f.findPreference(PushUtils.SETTING_VIBRATE);
        // Below API 26 the in-app switch and vibrate show, and the system settings link does not.
        assertTrue(push.isVisible() && vibrate.isVisible() && !pref(R.string.ns_system_settings).isVisible());
        // Pass 0 checks the loaded state without a tap; each later pass taps the switch and
        // expects stored status 2 (out), then 1 (in).
        for (int status : new int[]{0, 2, 1}) { // as loaded, then opted out, then in again
            if (status > 0) {
                tap(R.string.ns_news_alerts);
                assertEquals(status, Persistence.getUserOptInStatus(MobileLocalNews.getSharedPreferences(app)));
            }
            boolean on = status != 2;
            // Joins four booleans so one assertion checks the switch, sound, vibrate and the push
            // manager, e.g. "falsefalsefalsefalse" when opted out.
            assertEquals("" + on + on + on + on, "" + push.isChecked() + sound.isEnabled() + vibrate.isEnabled()
                    + loaded.getPushManager().isPushEnabled());
        }
        d.back();

        // Reopened at the real SDK level, the screen hides the switch and sound and offers the
        // system notification settings instead.
        open(R.id.menu_setting_id);
        assertFalse(pref(R.string.ns_news_alerts).isVisible() || pref(R.string.PREFS_SETTINGS_NOTIFICATION_SOUND).isVisible());
        Intent system = tap(R.string.ns_system_settings);
        // The link opens the system notification settings for this package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(app.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        tap(R.string.ns_customize_alerts);
        assertTrue(d.top() instanceof PushCustomizationActivity);
    }

    @Test
    public void debugTapCountAndUnknownValues() throws Exception {
        open(R.id.menu_setting_id);
        for (int key : new int[]{R.string.cnt_autoplay, R.string.PREFS_SETTING_WEATHER_UNITS}) {
            // An unknown value makes the listener throw and leaves the stored value unchanged.
            assertThrows(IllegalArgumentException.class, () -> choose(key, "bogus"));
            assertNotEquals("bogus", ((ListPreference) pref(key)).getValue());
        }
        String info = "Built August 13 2020 (4908032)";
        // Index 0 is unused, so toasts[i] is the toast after tap i: build info for taps 1 to 6, a
        // countdown for 7 to 9, enabling on tap 10, build info again on 11.
        String[] toasts = {"", info, info, info, info, info, info, "3 more taps to debug mode",
                "2 more taps to debug mode", "1 more taps to debug mode", "Debug mode enabled", info};
        for (int i = 1; i <= 11; i++) {
            tap(R.string.PREFS_APP_VERSION);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The debug menu item shows from tap 10 on.
            assertEquals(i >= 10, pref(R.string.PREFS_DEBUG_MENU_KEY).isVisible());
        }
        // debug mode ended elsewhere hides the items when the screen returns, and counting restarts
        tap(R.string.PREFS_DEBUG_MENU_KEY);
        // Ends debug mode outside the settings screen while the debug screen is on top.
        MLNSession.getExistingInstance(app).setDebugMode(false);
        d.back();
        // Back on settings, the feedback item is hidden again.
        assertFalse(pref(R.string.PREFS_FEEDBACK_KEY).isVisible());
        tap(R.string.PREFS_APP_VERSION);
        // The next tap shows build info rather than a countdown, since counting restarted.
        assertEquals(info, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutLiveCcpaThePolicyOpensInTheBrowser() throws Exception {
        // App 3001 has no live CCPA and no support website.
        MobileLocalNews.getInstance(app).setAppId("3001");
        open(R.id.menu_setting_id);
        assertFalse(pref(R.string.PREFS_PRIVACY_CONTROLS).isVisible());
        // Without privacy controls, the policy opens as a plain view intent to the server's page.
        Intent policy = tap(R.string.PREFS_PRIVACY_POLICY);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(AppDriver.server().url() + "pages/privacy.html", policy.getDataString());
        assertNull(tap(R.string.PREFS_HELP)); // no SUPPORT_WEBSITE: a toast instead
        assertEquals("Unable to open FAQ Page. Url missing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testerSettingsReachTheirReaders() throws Exception {
        open(R.id.developer_settings); // a test build's home menu item
        // The developer settings fragment now sits in f.
        assertTrue(f instanceof AdvancedSettingsFragment);
        f.findPreference(AdvancedSettingsFragment.PREFS_TESTER_DISABLE_ADS).performClick();
        f.findPreference("DEBUG_WEATHER_BANNER").performClick(); // on
        // Two clicks toggle the banner on and then off.
        f.findPreference("DEBUG_WEATHER_BANNER").performClick(); // off: the banner is hidden
        ((ListPreference) f.findPreference(AdvancedSettingsFragment.PREFS_TESTER_PAYWALL_OVERRIDE)).setValue("OFF");
        choose(R.string.PREFS_TESTER_DEVICE_PUSH_SUPPORT, "disabled");
        d.back();
        // Reloads from the home menu and waits for home again, so the values below are read as the
        // reloaded app sees them.
        shadowOf(d.top()).clickMenuItem(R.id.reload_app);
        d.settle(20000).until(() -> d.top() instanceof HomeScreenActivity, 60000);
        // Disabled ads, the paywall override and device push support come back as set, and no
        // weather banner text is visible.
        assertTrue(AdvancedSettingsFragment.shouldDisableAds(MobileLocalNews.getSharedPreferences(app)));
        assertEquals(AdvancedSettingsFragment.PaywallOverride.OFF,
                AdvancedSettingsFragment.getPaywallOverride(MobileLocalNews.getSharedPreferences(app)));
        assertFalse(MobileLocalNews.getPushModule().doesDeviceSupportPush());
        assertFalse(d.visibleTexts().contains("Weather: Fort Meade, MD"));
    }
}
