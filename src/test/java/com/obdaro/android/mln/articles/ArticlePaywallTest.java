/*
 * Drives the app under Robolectric against the stub server to check the article paywall: metered
 * reading, the login prompt and its outcomes, and rules that depend on the paywall configuration
 * and on the saved meter. Each test starts on the home screen with a recorder on the session that
 * appends paywall status names and viewed article ids to one shared list, so the final assertion
 * checks the whole sequence in order. Articles open by tapping category rows or by starting an
 * article intent directly, and the rendered article is read back from the web view's last
 * loadDataWithBaseURL call. config() swaps in new app content and starts a new session, so it must
 * attach the recorder again.
 */
package com.obdaro.android.mln.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.common.io.Files;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdaro.android.mln.AppDriver;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory.ArticleViewEvent;
import com.obdaro.android.mln.session.events.generic.PaywallEvent;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.warden.ContentWarden;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class ArticlePaywallTest {
    /**
     * Prompt heading of the paywall; its presence or absence in the visible texts tells whether an
     * article was blocked.
     */
    private static final String PROMPT = "You've read your free articles";
    private AppDriver d;
    private String server;
    /**
     * Filled only by the recorder, in arrival order, so status names such as PROMPTED interleave
     * with article ids such as a1.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = AppDriver.server().url();
        d = AppDriver.withServer().launchApp();
        // a cold JVM may load for longer than launchApp waits
        d.until(() -> d.top() instanceof HomeScreenActivity, 60000).settle(20000);
        // Must run after the home screen is on top, because the recorder is attached to the
        // session reached through d.top().
        record();
    }

    private void record() {
        MLNSession.getExistingInstance(d.top()).addRecorder(new BaseEventRecorder() {
            @Override
            public void onEvent(Event e) {
                if (e instanceof PaywallEvent) {
                    events.add(((PaywallEvent) e).getStatus().name());
                } else if (e instanceof ArticleViewEvent) {
                    events.add(((ArticleViewEvent) e).getContentId());
                }
            }
        });
    }

    /**
     * Returns null when the article web view has never been given data, which is how a blocked
     * article shows up (a4 below).
     */
    private LoadDataWithBaseURL page() {
        return shadowOf(d.top().<android.webkit.WebView>findViewById(R.id.article_web_view)).getLastLoadDataWithBaseURL();
    }

    /**
     * Starts the article intent from whatever screen is on top and settles, so the article screen
     * is on top afterwards.
     */
    private void open(String sub, String id) {
        Activity from = d.top();
        from.startActivity(MlnUriIntents.forArticle(from, new MlnNavUri("news", sub, id), false));
        d.settle(20000);
    }

    /**
     * Taps the paywall action, then fills one field for one value (login("SUB-1001") fills the
     * token field) or two fields for two values (username, then password); passing no values fails
     * on values[0].
     */
    private void login(String... values) {
        d.top().findViewById(R.id.paywall_action).performClick();
        d.settle(20000);
        Activity a = d.top();
        int[] ids = values.length == 1 ? new int[] {R.id.paywall_token} : new int[] {R.id.paywall_username, R.id.paywall_password};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) a.findViewById(ids[i])).setText(values[i]);
        }
        View button = a.findViewById(R.id.paywall_login_button);
        button.performClick();
        // Waits up to 10 seconds for the login button to report enabled before settling, so the
        // assertions that follow see the finished login.
        d.until(button::isEnabled, 10000).settle(20000);
    }

    @Test
    public void readPastMeterAndLogIn() throws Exception {
        Activity home = d.top();
        home.startActivity(MlnUriIntents.forCategory(home, new MlnNavUri("news", "local")));
        d.settle(20000);
        Activity list = d.top();
        // a1, a2, a1 again, a3: three distinct articles, within the meter of 3
        for (int row : new int[] {0, 1, 0, 2}) {
            ((ListView) list.findViewById(R.id.stream_list)).performItemClick(null, row, 0);
            d.settle(20000);
            // Every article page loads with the server's templates/ folder as its base URL.
            assertEquals(server + "templates/", page().baseUrl);
            assertTrue(page().data.contains("<h1 id=\"title\">"));
            // The row index maps to the article id: row 0 gives a1, row 2 gives a3.
            assertTrue(page().data.contains("var article={\"id\":\"a" + (row + 1) + "\""));
            d.back();
        }
        open("top", "a4");
        // a4 would be the fourth distinct article, over the meter, so nothing is loaded into the
        // web view.
        assertNull(page());
        assertTrue(d.visibleTexts().containsAll(Arrays.asList(PROMPT, "Trouble logging in?\nNeed help? Tap to email us or call us")));

        login("reader", "wrong");
        assertTrue(d.visibleTexts().containsAll(Arrays.asList("Login failed", "We could not find a subscription for those details.")));
        // Dismissing the failure dialog with its positive button must bring the paywall prompt
        // back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.settle(20000);
        assertTrue(d.visibleTexts().contains(PROMPT));

        login("reader", "news123");
        assertFalse(d.visibleTexts().contains(PROMPT));
        assertTrue(page().data.contains("font-family:serif") && page().data.contains("\"id\":\"a4\""));
        // Failed logins here add no status of their own. Two PROMPTED entries come before SUCCESS,
        // and a4 is recorded only after the login.
        assertEquals(Arrays.asList("a1", "a2", "a1", "a3", "PROMPTED", "PROMPTED", "SUCCESS", "a4"), events);
    }

    /**
     * Fetches app 2193's settings and content from the stub server, puts the given JSON in
     * PAYWALL_CONFIG_OBJECT with {server} replaced by the server URL (so
     * "{server}paywall/auth/token" becomes the server URL plus "paywall/auth/token"), and installs
     * the parsed content as the app's content.
     */
    private void config(String json) throws Exception {
        OkHttpClient client = new OkHttpClient();
        String[] parts = new String[2];
        // Pass 0 fetches settings and pass 1 fetches content, so parts[0] is always the settings
        // JSON.
        for (int i = 0; i < 2; i++) {
            parts[i] = client.newCall(new Request.Builder().url(server + "apps/2193/" + (i == 0 ? "settings" : "content")).build())
                    .execute().body().string();
        }
        JsonObject settings = JsonParser.parseString(parts[0]).getAsJsonObject();
        settings.addProperty("PAYWALL_CONFIG_OBJECT", json.replace("{server}", server));
        ((MobileLocalNews) d.top().getApplication()).setAppContent(ContentWarden.parse(settings.toString(), parts[1], false));
        // A new session follows the content swap, and the recorder is attached again because
        // recorders live on a session.
        MLNSession.getNewInstance(d.top());
        record();
    }

    @Test
    public void paywallRules() throws Exception {
        // last month's spent meter starts over
        File meter = new File(d.top().getFilesDir(), "AFN_Pacific-paywall/meter.json");
        // Three articles would already fill a meter of 3, so a2 opening below shows that the
        // stored period's articles are not counted.
        Files.asCharSink(meter, StandardCharsets.UTF_8).write("{\"period\":\"2000-01\",\"articles\":[\"a1\",\"a2\",\"a3\"]}");
        open("local", "a2");
        assertTrue(page().data.contains("\"id\":\"a2\""));
        d.back();
        // a bad config is a disabled paywall
        config("{\"enabled\":true,\"meterLimit\":0}");
        open("local", "a1");
        assertTrue(page().data.contains("\"id\":\"a1\""));
        d.back();
        // an authorization error fails through to the article
        config("{\"enabled\":true,\"meterLimit\":0,\"authType\":\"BASIC\",\"authUrl\":\"{server}paywall/auth/none\"}");
        open("local", "a1");
        // Correct credentials against the auth/none endpoint produce FAILURE, yet a1 is still
        // shown.
        login("reader", "news123");
        assertTrue(page().data.contains("\"id\":\"a1\""));
        d.back();
        // a subscriber code logs in, and the login outlives the session
        String token = "{\"enabled\":true,\"meterLimit\":0,\"authType\":\"TOKEN\",\"authUrl\":\"{server}paywall/auth/token\"}";
        config(token);
        open("local", "a3");
        // A single value goes into the token field, giving SUCCESS and then a3.
        login("SUB-1001");
        assertTrue(page().data.contains("\"id\":\"a3\""));
        d.back();
        // Installing the same config again starts a fresh session; a2 opening with no PROMPTED
        // shows that the token login carried over.
        config(token);
        open("local", "a2");
        assertTrue(page().data.contains("\"id\":\"a2\""));
        // The first a2 and a1 come from the old-period meter and the disabled paywall, with no
        // prompt. PROMPTED/FAILURE precedes the second a1, PROMPTED/SUCCESS precedes a3, and the
        // final a2 is unprompted.
        assertEquals(Arrays.asList("a2", "a1", "PROMPTED", "FAILURE", "a1", "PROMPTED", "SUCCESS", "a3", "a2"), events);
    }
}
