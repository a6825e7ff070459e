/*
 * Checks weather channel resolution and temperature units by relaunching the app and reading the
 * weather module's state. Geo replaces Geocoder.getFromLocation for every instance and returns one
 * shared static list, so a test controls reverse geocoding by editing that list between launches.
 * The list is cleared before each test. The tests cover the settings' default channel, a detected
 * location resolved by postal code or else by nearness, a stored user channel honoured only once
 * the weather manager tracks it, and a unit choice that reaches the banner and the weather page
 * and persists across a relaunch.
 */
package com.obdaro.android.mln.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaro.android.mln.AppDriver;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.weather.data.CurrentWeatherState;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService.Units;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registers Geo for every test in this class, in place of Robolectric's own per-instance Geocoder
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherTest.Geo.class)
public class WeatherTest {
    /** The addresses every Geocoder finds (Robolectric's own shadow is per instance). */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Static and mutable: it survives from test to test unless cleared, and edits made between
         * launches take effect on the next lookup.
         */
        static final List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // The list itself comes back for any coordinates and any max, so an empty list means
            // no address was found.
            return found;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each launch and read by shows, units and the tests; it is null until launch first
     * runs.
     */
    private AppDriver driver;

    @Before
    public void reset() {
        // The static address list would otherwise carry one test's addresses into the next.
        Geo.found.clear();
    }

    private CurrentWeatherState launch() throws Exception {
        driver = AppDriver.withServer().launchApp();
        // The wait ends once the home screen is on top or the bound passes, and the extra settle
        // gives the weather loading time to finish before the state is read.
        driver.until(() -> driver.top() instanceof HomeScreenActivity, 60000).settle(2000);
        assertTrue(driver.top() instanceof HomeScreenActivity);
        // Each call launches the app anew, so resolution runs again against the current
        // preferences, location and Geo list.
        return MobileLocalNews.getWeatherModule().getState();
    }

    private static String id(CurrentWeatherState s) {
        // Returns null when nothing was resolved, so assertEquals can compare it directly with a
        // channel id.
        return s.getResolvedLocationChannel().isPresent() ? s.getResolvedLocationChannel().get().getId() : null;
    }

    private static Address postalCode(String code) {
        // Only the postal code is set, and null is allowed, so tests can supply an address that
        // has no code.
        Address a = new Address(Locale.US);
        a.setPostalCode(code);
        return a;
    }

    @Test
    public void startResolvesTheNearestChannelForTheDefaultLocation() throws Exception {
        CurrentWeatherState state = launch();
        WeatherModule module = MobileLocalNews.getWeatherModule();
        assertEquals("wx-20755", state.getDefaultChannel().getId());
        assertEquals("wx-20755", id(state));
        assertTrue(module.isWeatherAlertsEnabled() && module.isWeatherContentPresent());
        assertTrue(module.getRadarProvider().isAvailable());
        assertTrue(driver.visibleTexts().contains("Weather: Fort Meade, MD"));

        // The debug screen reports the current channel and how it was chosen; the default channel
        // appears here with "(resolved)".
        driver.start(DebugActivity.newIntent(driver.top()));
        assertTrue(driver.visibleTexts().toString().contains("Current channel: wx-20755 (resolved)"));
    }

    @Test
    public void detectedLocationResolvesByPostalCodeElseByLocation() throws Exception {
        // Without these permissions the app cannot read the location set on the shadow location
        // manager below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location seattle = new Location(LocationManager.NETWORK_PROVIDER);
        seattle.setLatitude(47.6);
        seattle.setLongitude(-122.3);
        seattle.setTime(System.currentTimeMillis());
        ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The shadow reports the Seattle coordinates as the network provider's last known
        // location, which is what the launch below resolves against.
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, seattle);
        // no address: the channel nearest to the detected location; the default one stays the settings'
        CurrentWeatherState state = launch();
        assertEquals("wx-98101", id(state));
        assertEquals("wx-20755", state.getDefaultChannel().getId());
        assertTrue(driver.visibleTexts().contains("Weather: Seattle, WA"));

        // The postal code picks the channel directly: "21201" leads to "wx-21201" rather than the
        // channel nearest to Seattle.
        Geo.found.add(postalCode("21201"));
        assertEquals("wx-21201", id(launch()));
        Geo.found.set(0, postalCode(null)); // an address without one: by location again
        assertEquals("wx-98101", id(launch()));
        // an address the server has no channel for: none resolved, the default one is current
        Geo.found.set(0, postalCode("00000"));
        state = launch();
        assertFalse(state.getResolvedLocationChannel().isPresent());
        assertTrue(driver.visibleTexts().contains("Weather: Fort Meade, MD"));
    }

    @Test
    public void userChannelWinsOnlyWhileTheWeatherManagerTracksIt() throws Exception {
        // A stored user channel by itself is not enough: with the weather manager not tracking it,
        // the state has no user channel, and resolution falls back to the default "wx-20755".
        MobileLocalNews.getSharedPreferences(app).edit().putString("WEATHER_USER_CHANNEL", "wx-98101").commit();
        CurrentWeatherState state = launch();
        assertFalse(state.getUserActivatedChannelId().isPresent());
        assertEquals("wx-20755", WeatherUtils.resolveWeatherChannelId(state));

        // Once the weather manager tracks "wx-98101", the same preference value takes precedence
        // over the default channel.
        MobileLocalNews.getPushModule().getPushManager().weatherManager
                .track(new WeatherContentChannel("wx-98101", "Seattle", true), true);
        // The preference is stored again after tracking so that it is in place for the next
        // launch, whatever the first launch did with it.
        MobileLocalNews.getSharedPreferences(app).edit().putString("WEATHER_USER_CHANNEL", "wx-98101").commit();
        state = launch();
        assertEquals("wx-98101", WeatherUtils.resolveWeatherChannelId(state));
        assertTrue(driver.visibleTexts().contains("Weather: Seattle, WA"));
    }

    private boolean shows(String text) {
        // Waits up to the bound for the text to appear, then checks again, so a timeout gives
        // false instead of throwing.
        return driver.until(() -> driver.visibleTexts().contains(text), 20000).visibleTexts().contains(text);
    }

    @Test
    public void unitsChosenInSettingsReachBannerAndWeatherPageAndSurviveARestart() throws Exception {
        // Imperial is the starting unit, before any choice is made in settings.
        assertEquals(Units.IMPERIAL, launch().getTemperatureUnit());
        assertTrue(shows("72°F Sunny"));
        // The settings menu item opens SettingsActivity, which units() expects on top.
        shadowOf(driver.top()).clickMenuItem(R.id.menu_setting_id);
        driver.settle(5000);
        ListPreference units = units();
        assertEquals("Fahrenheit", units.getSummary());
        // Hands the Celsius value to the preference's change listener, as a user's pick would,
        // without going through the list dialog.
        units.callChangeListener(app.getString(R.string.celsius_value));
        // the banner's current conditions come from the server in the chosen units, in this session too
        driver.back();
        assertTrue(shows("22°C Sunny"));
        // the banner opens the weather page, which shows the same
        ((RecyclerView) driver.top().findViewById(R.id.homescreen_fragment)).getChildAt(0).performClick();
        driver.settle(20000);
        assertTrue(driver.top() instanceof ViewCategoryActivity && shows("Weather: Fort Meade, MD") && shows("22°C Sunny"));

        // A relaunch still reports metric, so the choice was persisted and not only held in
        // memory.
        assertEquals(Units.METRIC, launch().getTemperatureUnit());
        assertTrue(shows("22°C Sunny"));
        driver.start(SettingsActivity.getLaunchIntent(driver.top()));
        assertEquals("Celsius", units().getSummary());
    }

    /**
     * Casts the top activity to SettingsActivity and looks up the units preference in the
     * PreferenceFragmentCompat hosted in android.R.id.content.
     */
    private ListPreference units() {
        SettingsActivity settings = (SettingsActivity) driver.top();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        return f.findPreference(app.getString(R.string.PREFS_SETTING_WEATHER_UNITS));
    }
}
