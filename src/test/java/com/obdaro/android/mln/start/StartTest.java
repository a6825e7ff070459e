/*
 * Drives the app end to end under Robolectric through AppDriver. A normal launch reaches the home
 * screen with every module set. A launch against a port nothing listens on stops on the loading
 * screen with an error dialog, and retrying after the tester server preference points at the
 * working server recovers. A bare data directory with no channel config fails the module loaders.
 * Back on the loading screen ends the app. A last test checks the order in which AppThemeParser
 * chooses a tint.
 */
package com.obdaro.android.mln.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.AppDriver;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.application.loading.AppThemeParser;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.newscycle.android.mln.views.utils.AppThemeTinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLoadsTheAppOntoTheHomeScreen() throws Exception {
        AppDriver driver = AppDriver.withServer().launchApp();

        assertTrue(driver.top() instanceof HomeScreenActivity);
        assertTrue(driver.visibleTexts().containsAll(Arrays.asList("News", "Photos & Video", "Community")));
        // All five module getters must be non-null, so reaching the home screen also proves that
        // loading filled each module.
        assertTrue(MobileLocalNews.getPushModule() != null && MobileLocalNews.getWeatherModule() != null
                && MobileLocalNews.getAdModule() != null && MobileLocalNews.getComplianceModule() != null
                && MobileLocalNews.getArticleTemplate() != null);
    }

    @Test
    public void serverDownShowsTheErrorDialogAndRetryLoads() throws Exception {
        // closedAddress gives a URL whose port was just freed, so the initial load fails and
        // leaves the error dialog up.
        AppDriver driver = AppDriver.pointedAt(closedAddress()).launchApp();
        assertTrue(driver.top() instanceof AppLoadingActivity && AppDriver.dialogShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The report button starts hidden; only the long press below reveals it.
        assertEquals(View.GONE, dialog.findViewById(R.id.report_issue_button).getVisibility());
        // a long press shows the error trace and the report button
        dialog.findViewById(R.id.debug_frame).performLongClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.report_issue_button).getVisibility());
        assertTrue(((TextView) dialog.findViewById(R.id.debug_text)).getText().toString()
                .startsWith("Action startAppInitialization failed"));

        // commit writes synchronously, so the new server URL is stored before the retry click
        // below starts a fresh load that reads it.
        MobileLocalNews.getSharedPreferences(driver.top()).edit()
                .putString(driver.top().getString(R.string.PREFS_TESTER_SERVER_URL), AppDriver.server().url()).commit();
        dialog.findViewById(R.id.retry_button).performClick();
        // The retried load needs time to run its steps and move on to the home screen before the
        // check.
        driver.settle(20000);
        assertTrue(driver.top() instanceof HomeScreenActivity);
    }

    @Test
    public void missingChannelConfigFailsTheModuleLoaders() throws Exception {
        // A throwaway data root for a stub server, with a single app directory under apps.
        Path data = Files.createTempDirectory("bare");
        Path app = Files.createDirectories(data.resolve("apps/2193"));
        // The settings hold only a name and the content has no categories, so the channel
        // configuration the module loaders need is missing.
        Files.write(app.resolve("settings.json"), "{\"name\":\"Bare\"}".getBytes());
        Files.write(app.resolve("content.json"), "{\"categories\":[]}".getBytes());
        StubServer bare = StubServer.start(0, data);
        try {
            AppDriver.pointedAt(bare.url()).launchApp();
            assertTrue(AppDriver.dialogShowing());
            String trace = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.debug_text)).getText().toString();
            // Passing the trace as the assertion message prints the actual failure when the prefix
            // does not match.
            assertTrue(trace, trace.startsWith("Action AppModuleLoaders failed"));
        } finally {
            // The finally block stops the stub server even when an assertion fails, so its socket
            // does not outlive the test.
            bare.stop();
        }
    }

    @Test
    public void backOnTheLoadingScreenQuitsTheApp() throws Exception {
        AppDriver driver = AppDriver.pointedAt(closedAddress()).launchApp();
        // The closed address keeps the app on the loading screen, so back is pressed there.
        driver.top().onBackPressed();
        driver.settle(5000);

        // the home screen waiting for the load got RC_USER_EXIT and sent RouterActivity's quit intent
        Intent last = driver.history.get(driver.history.size() - 1);
        // The last intent in the driver's history must target RouterActivity, carry no action, and
        // leave no activity on top.
        assertEquals(RouterActivity.class.getName(), last.getComponent().getClassName());
        assertNull(last.getAction());
        assertNull(driver.top());
    }

    @Test
    public void debugTintChoicesWinOverTheSettings() {
        ContentWarden settings = ContentWarden.parse("{\"APP_TINT_COLOR\":\"#112233\"}", "{\"categories\":[]}", false);

        // With no override and a null inversion, the setting wins: "#112233" gains full alpha and
        // reads as 0xFF112233, not the Color.RED fallback.
        AppThemeTinter fromSetting = AppThemeParser.fromSettings(settings, Color.RED, null, false, null);
        assertEquals(0xFF112233, fromSetting.getColor());
        assertFalse(fromSetting.isInverted());
        // what HomeScreenActivity stored: the colour and the inversion checkbox
        AppThemeTinter overridden = AppThemeParser.fromSettings(settings, Color.RED, "#445566", false, true);
        assertEquals(0xFF445566, overridden.getColor());
        assertTrue(overridden.isInverted());
        // an unparsable override falls back to the setting, a missing setting to the app's colour
        assertEquals(0xFF112233, AppThemeParser.fromSettings(settings, Color.RED, "nonsense", false, null).getColor());
        ContentWarden none = ContentWarden.parse("{}", "{\"categories\":[]}", false);
        // With neither a setting nor an override, the result is the fallback colour passed in,
        // Color.RED.
        assertEquals(Color.RED, AppThemeParser.fromSettings(none, Color.RED, null, false, null).getColor());
    }

    /**
     * Binds a loopback socket to port 0 so the system picks a free port. Try-with-resources closes
     * it before the URL is returned, which leaves a port with nothing listening.
     */
    private static String closedAddress() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }
}
