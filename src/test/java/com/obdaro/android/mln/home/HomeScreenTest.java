/*
 * Exercises the home screen against the stub server: its front-page rows and toolbar menu, the
 * debug menu for testers, push messages, and rebuilding the page for a new session. Setup waits up
 * to a minute for the home screen with a dialog showing, checks that the dialog is the privacy
 * popup and accepts it, so each test starts on a bare home screen. Most helpers act by visible
 * text or menu id and then settle the driver, and target() reads the uri the category viewer was
 * opened with. push() hands a message straight to the Firebase listener service and waits briefly
 * for its title, so tests can assert on its presence or its absence.
 */
package com.obdaro.android.mln.home;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.RemoteMessage;
import com.obdaro.android.mln.AppDriver;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.app.activity.TesterLoginActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.push.NcmFirebaseListenerService;
import com.obdaro.android.mln.session.MLNSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Weather banner row text; its presence tells whether the front page was built with the
     * banner.
     */
    private static final String BANNER = "Weather: Fort Meade, MD";
    private AppDriver d;

    @Before
    public void launch() throws Exception {
        d = AppDriver.withServer().launchApp();
        d.until(() -> d.top() instanceof HomeScreenActivity && AppDriver.dialogShowing(), 60000); // a slow first load
        assertTrue(d.top() instanceof HomeScreenActivity && texts().contains("Do Not Sell My Info")); // CCPA popup
        // Accepts the popup with its positive button and pumps, so no dialog is left over the home
        // screen.
        ok();
    }

    @Test
    public void frontPage() {
        assertTrue(texts().toString(), texts().containsAll(asList(BANNER, "News", "Photos & Video", "Community", "Weather")));
        // The alerts prompt is matched by content description, not by text.
        assertTrue(find(d.top().getWindow().getDecorView(), v -> "Get breaking news alerts".equals(v.getContentDescription())) != null);
        tap("Photos & Video");
        // The row opens the category viewer with the media category uri.
        assertEquals("mln://media", target());
        d.back();
        menu(R.id.menu_alerts_id);
        assertEquals("mln://jump/PUSH", target());
        d.back();
        menu(R.id.menu_setting_id);
        assertTrue(d.top() instanceof SettingsActivity);
        d.back();
        push();
        // The push shows its title on the home screen.
        assertTrue(texts().contains("Storm warning"));
        tap("Open");
        // Open follows the clickAction uri carried in the push attributes.
        assertEquals("mln://community/story", target());
        d.back();
        Activity home = d.top();
        // Back on the home screen finishes it rather than opening another screen.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void testerSwitchesToAnAppWithoutPush() {
        debug(R.id.set_app_id); // no cached login: refused
        d.until(() -> texts().toString().contains("Could not load the app list"), 5000);
        assertTrue(texts().toString().contains("Could not load the app list"));
        d.back();
        // With the error gone and no Close text left, the refused app list left nothing behind on
        // the home screen.
        assertTrue(d.top() instanceof HomeScreenActivity && !texts().contains("Close"));

        // Logging in as tester caches the login that the app list uses later.
        d.start(TesterLoginActivity.newIntent(d.top()));
        ((EditText) d.top().findViewById(R.id.tester_user)).setText("tester");
        ((EditText) d.top().findViewById(R.id.tester_password)).setText("mln-test");
        d.top().findViewById(R.id.tester_login_button).performClick();
        // Picks the second app in the list. Its page has only two rows, no alerts menu item, and
        // ignores pushes.
        pick(1);
        assertEquals(asList("News", "Weather"), texts()); // app 3001 hides the banner
        assertNull(toolbar().getMenu().findItem(R.id.menu_alerts_id));
        push();
        assertFalse(texts().contains("Storm warning"));

        debug(R.id.set_app_id); // with the cached login
        // With the login cached, the list loads at once and the first app restores the banner and
        // Community.
        pick(0);
        assertTrue(texts().containsAll(asList(BANNER, "Community")));
    }

    @Test
    public void debugMenuTintsAndShowsHiddenContent() {
        Activity home = d.top();
        debug(R.id.developer_settings);
        assertTrue(texts().contains("Developer settings"));
        d.back();

        // An invalid hex value keeps the picker open; a valid one recreates the home screen, hence
        // the different activity on top.
        debug(R.id.set_tint_color);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText hex = (EditText) find(picker.getWindow().getDecorView(), v -> v instanceof EditText);
        hex.setText("blue?");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(picker.isShowing());
        hex.setText("#123456");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.settle(20000);
        assertNotSame(home, d.top());
        debug(R.id.invert_tint_color);
        assertEquals(0xFF123456, ((ColorDrawable) toolbar().getBackground()).getColor());
        // Reloading passes through the loading screen and still shows the picked colour
        // afterwards.
        debug(R.id.reload_app); // the loading screen keeps the tester's tint
        assertEquals(0xFF123456, ((ColorDrawable) toolbar().getBackground()).getColor());

        // With hidden content on, News lists an unpublished draft.
        debug(R.id.toggle_hidden_content);
        tap("News");
        assertTrue(texts().contains("Draft: unpublished story"));
    }

    @Test
    public void pageIsRebuiltForANewSession() {
        // commit writes the preference synchronously, so it is already stored when the page might
        // be rebuilt.
        MobileLocalNews.getSharedPreferences(d.top()).edit().putBoolean("DEBUG_WEATHER_BANNER", false).commit();
        menu(R.id.menu_setting_id);
        d.back();
        // Returning from settings in the same session keeps the banner although the preference now
        // hides it.
        assertTrue(texts().contains(BANNER)); // same session: the page as built
        // A new session makes the next return from settings rebuild the page without the banner,
        // and pushes still appear.
        MLNSession.getNewInstance(d.top());
        menu(R.id.menu_setting_id);
        d.back();
        assertFalse(texts().contains(BANNER));
        push();
        assertTrue(texts().contains("Storm warning"));
    }

    private List<String> texts() {
        return d.visibleTexts();
    }

    /**
     * String.valueOf turns a missing extra into "null", so the comparison fails instead of
     * throwing.
     */
    private String target() {
        return String.valueOf(d.top().getIntent().getSerializableExtra(ViewCategoryActivity.EXTRA_TARGET_URI));
    }

    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.pump();
    }

    private Toolbar toolbar() {
        return d.top().findViewById(R.id.toolbar);
    }

    private void menu(int id) {
        // performIdentifierAction returns false when the menu has no item with that id, so the
        // assertion fails for an absent item.
        assertTrue(toolbar().getMenu().performIdentifierAction(id, 0));
        d.settle(20000);
    }

    /**
     * Inflates the debug menu into the toolbar's menu on each call so findItem can return the
     * item, then calls onOptionsItemSelected directly and settles.
     */
    private void debug(int id) {
        Menu m = toolbar().getMenu();
        new MenuInflater(d.top()).inflate(R.menu.home_activity_debug_menu, m);
        d.top().onOptionsItemSelected(m.findItem(id));
        d.settle(20000);
    }

    private void pick(int position) {
        Supplier<ListView> list = () -> d.top().findViewById(R.id.app_selection_list);
        // Waits up to 5 seconds until the list shows more than one app before clicking, using the
        // position as the item id.
        d.until(() -> list.get() != null && list.get().getCount() > 1, 5000);
        list.get().performItemClick(null, position, position);
        d.settle(20000);
    }

    private void push() {
        // Single quotes keep the literal readable and become double quotes below, making valid
        // JSON.
        String attrs = "{'type':'news','clickAction':{'screen':'subcategory_viewer','uri':'mln://community/story'}}";
        Robolectric.setupService(NcmFirebaseListenerService.class).onMessageReceived(new RemoteMessage.Builder("mln")
                .addData("message", "{\"title\":\"Storm warning\"}").addData("attrs", attrs.replace('\'', '"')).build());
        // The wait is capped at one second and may end without the title, which is what the tests
        // expecting no push display rely on.
        d.until(() -> texts().contains("Storm warning"), 1000);
    }

    /**
     * Clicks the first TextView whose text equals the string exactly; no match gives null and a
     * NullPointerException.
     */
    private void tap(String text) {
        find(d.top().getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()))
                .performClick();
        d.settle(20000);
    }

    /**
     * Depth-first search that tests a view before its children and returns the first match, or
     * null.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
