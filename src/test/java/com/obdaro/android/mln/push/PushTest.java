/*
 * Exercises push handling end to end under Robolectric. Each test launches the app against the
 * stub server and delivers messages to the FCM listener service as data bundles. It then checks
 * what followed: the notification manager's active notifications, the unread push titles kept in
 * shared preferences, the Timber lines captured in logs, and the screens started when a
 * notification's saved intent is run through the driver. The PlayServices shadow hands out a fixed
 * token, so the app behaves as a push-capable device.
 */
package com.obdaro.android.mln.push;

import static java.util.Arrays.asList;
import static java.util.Collections.singleton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.obdaro.android.mln.AppDriver;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.articles.web.ArticleStreamActivity;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.MLNReceiver;
import com.obdaro.android.mln.app.activity.PushCustomizationActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubs.StubServer;
import timber.log.Timber;

/**
 * The Firebase instance-id package is listed in instrumentedPackages because Robolectric applies
 * shadows only to instrumented classes; without it the real getInstanceId would run instead of
 * PlayServices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.PlayServices.class, instrumentedPackages = "com.google.firebase.iid")
public class PushTest {
    // Play services' part: the device has a push token.
    @Implements(FirebaseInstanceId.class)
    public static class PlayServices {
        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            // Tasks.forResult gives an already completed task, so code waiting on the token gets
            // id "iid" and token "tok" at once.
            return Tasks.forResult(new InstanceIdResult() {
                public String getId() { return "iid"; }
                public String getToken() { return "tok"; }
            });
        }
    }

    /**
     * Attribute fragment without braces, which push() adds. appId 2193 is the launched app, since
     * the "9" case is rejected as not for this app. A news message is accepted with no channelId,
     * while a weather one is not.
     */
    private static final String NEWS = "\"appId\":\"2193\",\"type\":\"news\",\"url\":\"mln://news/local/a1\"";
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<String> logs = new ArrayList<>();
    /**
     * Keeps every logged message so rejects() can find the reason a message was ignored.
     */
    private final Timber.Tree tree = new Timber.Tree() {
        protected void log(int priority, String tag, String message, Throwable t) { logs.add(message); }
    };
    private AppDriver driver;

    @Before
    public void launch() throws Exception {
        Timber.plant(tree);
        driver = AppDriver.withServer().launchApp();
        // Waits up to 60000 ms for loading to finish with home on top, then settles a further 1000
        // ms before any push is delivered.
        driver.until(() -> MobileLocalNews.isLoadingComplete() && driver.top() instanceof HomeScreenActivity, 60000).settle(1000);
    }

    @After
    public void uproot() { Timber.uproot(tree); }

    // Delivers a message as FCM does; returns the notification showing its title, or null.
    private Notification push(String title, String attrs) {
        Bundle data = new Bundle();
        // The title is spliced into the JSON unescaped, so titles must hold no quote or backslash.
        data.putString("message", "{\"title\":\"" + title + "\"}");
        data.putString("attrs", "{" + attrs + "}");
        // A freshly created service per message, called directly as the messaging library would
        // call it.
        Robolectric.buildService(NcmFirebaseListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // String.valueOf turns a missing text into "null", so a notification without text never
        // matches and never throws; the empty title of the missing-title case finds nothing.
        return posted(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    private Notification posted(Predicate<Notification> which) {
        return Arrays.stream(manager.getActiveNotifications()).map(StatusBarNotification::getNotification).filter(which).findFirst().orElse(null);
    }

    private void rejects(String reason, String title, String attrs) {
        assertNull(push(title, attrs));
        // The reason doubles as the failure message. A line must both start with "Ignoring" and
        // end with the reason, so an unrelated log mentioning the reason does not count.
        assertTrue(reason, logs.stream().anyMatch(l -> l.startsWith("Ignoring") && l.endsWith(reason)));
    }

    // Starts the intent; returns the screens it started.
    private String tap(Intent intent) {
        // History entries from one past the current end are listed, so the first entry the start
        // adds is left out.
        int from = driver.history.size() + 1;
        driver.start(intent);
        // Strips the package by regex and collects into a TreeSet, which sorts and drops
        // duplicates. The result, such as "[HomeScreenActivity, ViewCategoryActivity]", therefore
        // does not depend on start order; nothing started gives "[]".
        return driver.history.subList(from, driver.history.size()).stream()
                .map(i -> i.getComponent().getClassName().replaceAll(".*\\.", "")).collect(Collectors.toCollection(TreeSet::new)).toString();
    }

    /**
     * Unread titles are kept per push type and only news titles are read here, so weather pushes
     * never show up in them.
     */
    private List<String> unread() { return Persistence.getUnreadPushTitles(MobileLocalNews.getSharedPreferences(app), PushType.NEWS); }

    private void serverHas(String channel) throws Exception {
        StubServer server = AppDriver.server();
        String uuid = MobileLocalNews.getUUID(app), id = "\"" + channel + "\"";
        // The channel id is matched with its quotes, so a registration naming only a longer id
        // that contains it does not count; waits up to 10000 ms.
        driver.until(() -> String.valueOf(server.registration("2193", uuid)).contains(id), 10000);
        // Fails the test if the registration still lacks the channel after the wait.
        assertTrue(String.valueOf(server.registration("2193", uuid)).contains(id));
    }

    @Test
    public void aPushIsPostedAndItsTapOpensTheArticleOverItsCategoryAndHome() {
        Notification n = push("Gate hours", NEWS);
        // A news push with no channelId lands on the alert channel, and its title is kept as
        // unread.
        assertEquals(app.getString(R.string.alert_notification_channel_id), n.getChannelId());
        assertEquals(asList("Gate hours"), unread());

        // Running the content intent opens the article along with its category and home, and
        // opening it empties the unread list.
        assertEquals("[ArticleStreamActivity, HomeScreenActivity, ViewCategoryActivity]", tap(shadowOf(n.contentIntent).getSavedIntent()));
        assertTrue(unread().isEmpty());
        // the article is on top of its category and home
        assertTrue(driver.top() instanceof ArticleStreamActivity);
        // back() pops the top screen and returns the driver, so the chain checks the stack order
        // from the top down.
        assertTrue(driver.back().top() instanceof ViewCategoryActivity);
        assertTrue(driver.back().top() instanceof HomeScreenActivity);
    }

    @Test
    public void rulesRejectMuteOrUpdateMessages() {
        // Each case must post nothing and log its reason: a foreign app id, an empty title, a
        // weather message without channelId, and a 5.0 to 9 version window that excludes the
        // running app.
        rejects("not for this app.", "Other app", "\"appId\":\"9\",\"type\":\"news\"");
        rejects("missing title", "", NEWS);
        rejects("missing channel id", "No channel", "\"type\":\"weather\"");
        rejects("version is not supported", "Too new", NEWS + ",\"minVersion\":\"5.0\",\"maxVersion\":\"9\"");
        // a topic the user has not subscribed to: its channel is unregistered at the next load
        rejects("deferred unregister", "Breaking", "\"type\":\"news\",\"channelId\":\"breaking\",\"audience\":{\"id\":\"breaking\"}");
        // The rejected topic is recorded for a later unregister instead of being posted.
        assertEquals(singleton("breaking"), Persistence.getDeferredUnregisters(MobileLocalNews.getSharedPreferences(app)));

        // no app id is accepted; the version window is inclusive
        assertEquals(app.getString(R.string.wx_notification_channel_id),
                push("Storm", "\"type\":\"weather\",\"channelId\":\"wx-20755\",\"minVersion\":\"4\",\"maxVersion\":\"4.35.4.5\"").getChannelId());
        // a sound within 30 s of the last one is muted
        assertEquals(Notification.GROUP_ALERT_ALL, push("Loud", NEWS + ",\"sound\":\"default\"").getGroupAlertBehavior());
        // Two sound pushes in a row: the first alerts fully (GROUP_ALERT_ALL), and the second,
        // within 30 s, alerts only through its summary, which silences it.
        assertEquals(Notification.GROUP_ALERT_SUMMARY, push("Quiet", NEWS + ",\"sound\":\"default\"").getGroupAlertBehavior());
        // a repeated uuid updates its notification and stays one unread title
        int count = manager.getActiveNotifications().length;
        push("Again", NEWS + ",\"uuid\":\"u1\"");
        push("Again", NEWS + ",\"uuid\":\"u1\"");
        // Two pushes with uuid u1 add one notification, since the second updates the first.
        assertEquals(count + 1, manager.getActiveNotifications().length);
        // Arrival order is kept and "Again" appears once; the weather "Storm" is not a news title,
        // and rejected messages are never stored.
        assertEquals(asList("Loud", "Quiet", "Again"), unread());
    }

    @Test
    public void tapsFollowClickActionsLaunchCodesGroupsDeletesAndQuits() {
        // A clickAction names a screen and a uri; tapping it opens the gallery over its category
        // and home.
        Notification gallery = push("Photos", NEWS + ",\"clickAction\":{\"screen\":\"image_gallery\",\"uri\":\"mln://media/photos/g1\"}");
        Intent open = shadowOf(gallery.contentIntent).getSavedIntent();
        // The saved intent is kept so the same launch code can be started a second time below.
        assertEquals("[GalleryActivity, HomeScreenActivity, ViewCategoryActivity]", tap(open));
        // the same launch code again only opens the app
        assertEquals("[HomeScreenActivity]", tap(open));

        Notification a = push("A", NEWS);
        push("B", NEWS);
        // Delivers the delete intent straight to the receiver, as a swipe-away would, which drops
        // only that title from the unread list.
        new MLNReceiver().onReceive(app, shadowOf(a.deleteIntent).getSavedIntent());
        assertEquals(asList("B"), unread());
        // the group opens the first alerts subcategory and marks all read
        Notification group = posted(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("[HomeScreenActivity, ViewCategoryActivity]", tap(shadowOf(group.contentIntent).getSavedIntent()));
        assertTrue(unread().isEmpty());

        // The quit intent starts no further screen and leaves no activity on top.
        assertEquals("[]", tap(RouterActivity.newQuitIntent(app)));
        assertNull(driver.top());
    }

    @Test
    public void customizationAndCrossSubscriptionReachThePushServer() throws Exception {
        driver.start(PushCustomizationActivity.getLaunchIntent(app, PushType.NEWS));
        // The customization list is the first child of the content view.
        ListView rows = (ListView) ((ViewGroup) driver.top().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Base Alerts", rows.getItemAtPosition(0).toString());
        // Row 0 is the Base Alerts channel, currently off; row 2 is the weather channel already in
        // use.
        assertTrue(!rows.isItemChecked(0) && rows.isItemChecked(2)); // the weather channel in use is on
        // Clicking row 0 turns Base Alerts on, which must reach the stub server as a registration
        // for base-alerts.
        rows.performItemClick(null, 0, 0);
        serverHas("base-alerts");
        assertTrue(driver.visibleTexts().contains(app.getString(R.string.settings_customize)));
        Activity customization = driver.top();
        // Selecting home (up) must be handled and must finish the screen.
        assertTrue(shadowOf(customization).clickMenuItem(android.R.id.home) && customization.isFinishing()); // up

        // A push carrying a crossSubscription; opening it offers a subscription to the named topic
        // in a dialog.
        Notification cross = push("Cross", "\"type\":\"news\",\"url\":\"mln://news/top\",\"crossSubscription\":{\"id\":\"breaking\",\"name\":\"Breaking News\"}");
        tap(shadowOf(cross.contentIntent).getSavedIntent());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is formatted with the topic's display name, not its id.
        assertEquals(app.getString(R.string.cross_subscribe_message, "Breaking News"),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Accepting the offer registers the device for "breaking" on the server.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        serverHas("breaking");
    }
}
