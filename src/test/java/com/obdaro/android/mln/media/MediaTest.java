/*
 * Covers ads, video playback and galleries by driving the app against the stub server. Setup
 * records how many requests the server has already seen, so asked() lists only the requests made
 * during the current test. Setup does not launch the app, leaving each test to change preferences
 * before it launches. Views are found by visible text or content description, and tap() sends an
 * item click when the view sits directly in an adapter view. The tests check ad placement and
 * fill, ad network choice through a configured AdManager, video playback with captions and
 * next/previous, autoplay rules, media type resolution, sharing, and screens opened from click
 * actions.
 */
package com.obdaro.android.mln.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.ConnectivityManager;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.*;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.*;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.*;
import com.google.common.base.Optional;
import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.constants.*;
import com.obdaro.android.mln.*;
import com.obdaro.android.mln.ads.mediation.*;
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity;
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment;
import com.obdaro.android.mln.application.*;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.*;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.*;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.mln.video.*;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.ClickAction.ScreenType;
import com.obdaro.mlndata.content.uri.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.*;

import kotlin.Unit;
import rx.Single;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final String AD = InteractionWatchingActivity.AD_BANNER_TAG;
    private AppDriver d;
    private StubServer srv;
    /**
     * Number of server requests seen before this test; asked() skips that many.
     */
    private int n;

    @Before
    public void server() throws Exception {
        n = (srv = AppDriver.server()).requests().size();
        d = AppDriver.withServer();
    }

    private String asked() {
        return srv.requests().subList(n, srv.requests().size()).toString();
    }

    /**
     * Skips views that are not VISIBLE together with their children. A TextView matches on its
     * text and any other view on its content description, which is "null" when unset.
     */
    private static View find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (s.contentEquals(v instanceof TextView ? ((TextView) v).getText() : "" + v.getContentDescription())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), s);
            if (f != null) return f;
        }
        return null;
    }

    private View find(String s) {
        return find(d.top().getWindow().getDecorView(), s);
    }

    private static MlnUri uri(String s) {
        return MlnUris.tryParseUri("mln://media/" + s).get();
    }

    private Activity tap(String s) {
        View v = find(s);
        // Inside an adapter view the item click always reports position 0 and id 0, whichever row
        // the view is.
        if (v.getParent() instanceof AdapterView) ((AdapterView<?>) v.getParent()).performItemClick(v, 0, 0);
        else v.performClick();
        return d.settle(20000).top();
    }

    @Test
    public void adsFromHomeAndCategory() {
        InteractionWatchingActivity home = (InteractionWatchingActivity) d.launchApp().top();
        assertNotNull(find("Get breaking news alerts")); // native: MLN house ad from the served config
        assertNull(home.findAdContainerView().findViewWithTag(AD)); // DFP: no fill
        ViewCategoryActivity cat = (ViewCategoryActivity) tap("Photos & Video");
        TextView banner = cat.findAdContainerView().findViewWithTag(AD);
        assertEquals("Advertise with us", banner.getText().toString());
        // The pager is padded by exactly the banner's height, so the banner covers no page
        // content.
        assertTrue(banner.getHeight() > 0 && banner.getHeight() == cat.findViewById(R.id.pager).getPaddingBottom());
        assertEquals(0, cat.findViewById(R.id.appbar).getPaddingBottom()); // the app bar keeps its height
    }

    @Test
    public void adsOffOrConfigMissingKeepLoading() {
        // Ads are turned off before launch, so the app sees the setting while it loads.
        MobileLocalNews.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AdvancedSettingsFragment.PREFS_TESTER_DISABLE_ADS, true).commit();
        d.launchApp();
        assertNotNull(find("Photos & Video"));
        // With ads off no request reaches the server's ads path during this test, and the front
        // page has no native ad.
        assertFalse(asked().contains("/ads/"));
        assertNull(MobileLocalNews.getAdModule().getFrontPageNativeAd());
        // A configuration fetched from the server's ads path still parses but yields no VIDEO
        // placement.
        assertNull(AdConfiguration.create(MobileLocalNews.getNetworkService(), srv.url() + "ads", "9")
                .toBlocking().value().getPlacement(ContextId.VIDEO));
    }

    @Test
    public void networkChoice() {
        List<String> calls = new ArrayList<>();
        // FRONT_PAGE uses DFP with an A9 header bid, CATEGORY uses NATIVO, whose factory always
        // errors, VIDEO names TABOOLA, which has no registered factory, and X is empty.
        AdManager m = AdManager.create(AdConfiguration.parse("{placements:{FRONT_PAGE:{network:DFP,header:A9},"
                + "CATEGORY:{network:NATIVO},VIDEO:{network:TABOOLA},X:{}}}"), c -> {
            // The header bid echoes the targeting's category name, which reaches DFP as its key
            // map.
            c.getHeaderFactories().put(HeaderNetworkType.A9, () -> (p, t) -> Single.just(Map.of("bid", t.getCategoryName())));
            c.getNetworkFactories().put(NetworkType.DFP, () -> (p, t, k) -> {
                calls.add("DFP " + k);
                return Single.just(Optional.of(ctx -> null));
            });
            c.getNetworkFactories().put(NetworkType.NATIVO, () -> (p, t, k) -> Single.error(new IOException()));
            return Unit.INSTANCE;
        });
        for (ContextId id : ContextId.values()) {
            // Only FRONT_PAGE returns an ad. The erroring network, the unregistered network and
            // empty or absent placements each give an empty result instead of an error.
            assertEquals(id == ContextId.FRONT_PAGE, m.fetch(id, AdTargeting.frontpage(null)).toBlocking().value().isPresent());
        }
        // DFP runs once, with the A9 bid built from the front-page targeting: {bid=frontpage}.
        assertEquals(List.of("DFP {bid=frontpage}"), calls);
    }

    /**
     * A null value removes the autoplay preference, as putString(key, null) does. Network type 1
     * is Wi-Fi and 0 is mobile, both connected.
     */
    private boolean autoplay(String value, boolean wifi) {
        MobileLocalNews.getSharedPreferences(d.top()).edit().putString(d.top().getString(R.string.cnt_autoplay), value).commit();
        shadowOf((ConnectivityManager) d.top().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, wifi ? 1 : 0, 0, true, true));
        return ((ViewCategoryActivity) d.top()).getAutoPlay();
    }

    @Test
    public void videoFromCategoryPage() throws Exception {
        d.launchApp();
        ViewCategoryActivity a = (ViewCategoryActivity) tap("Photos & Video");
        // wifi_only on a mobile network turns autoplay off, so tapping Video shows no Pause
        // control.
        assertFalse(autoplay("wifi_only", false));
        tap("Video");
        assertNull(find("Pause"));
        VideoStreamFragment f = (VideoStreamFragment) a.getVisibleFragment().get();
        // Reads the fragment's private playback field through reflection to reach the player and
        // its track selector.
        Field pf = VideoStreamFragment.class.getDeclaredField("playback");
        pf.setAccessible(true);
        FullscreenVideoViewerActivity.Playback p = (FullscreenVideoViewerActivity.Playback) pf.get(f);
        tap("Weekly news roundup");
        SimpleExoPlayer player = p.getBits().getPlayer();
        // Waits up to 5 seconds for the tapped clip to get a media source.
        d.until(() -> player.getMediaSource() != null, 5000);
        assertTrue(player.getPlayWhenReady());
        AdsMediaSource source = (AdsMediaSource) player.getMediaSource();
        // The clip is wrapped in an AdsMediaSource whose content is a progressive source for the
        // server's clip.mp4.
        assertEquals(srv.url() + "media/clip.mp4", ((ProgressiveMediaSource) source.getContentMediaSource()).getUri().toString());
        ImaAdsLoader ads = (ImaAdsLoader) source.getAdsLoader();
        assertSame(player, ads.getPlayer());
        String tag = ads.getAdTagUri().toString();
        // The ad tag carries the app name, the category and subcategory slugs and a location.
        assertTrue(tag, tag.contains("&app=AFN+Pacific&") && tag.endsWith("&cat=photos___video&sub=video&lat=39.11&lon=-76.75"));
        View cc = find("CC");
        cc.performClick();
        // With no caption tracks known yet, the CC button only shows the no-captions toast.
        assertEquals(a.getString(R.string.video_no_captions), ShadowToast.getTextOfLatestToast());
        DefaultTrackSelector ts = p.getBits().getTrackSelector();
        TrackGroupArray no = TrackGroupArray.EMPTY, text = new TrackGroupArray(new TrackGroup(new Format("t", "text/vtt", "en")));
        // Feeds the selector a mapped track info whose third renderer (index 2) holds one caption
        // group, as if the player had found captions.
        ts.onSelectionActivated(new MappedTrackSelector.MappedTrackInfo(new int[]{2, 1, 3, 4}, new TrackGroupArray[]{no, no, text, no}));
        cc.performClick();
        // The override picks group 0, track 0 of the caption group on renderer 2.
        assertEquals(new DefaultTrackSelector.SelectionOverride(0, 0), ts.getParameters().getSelectionOverride(2, text));
        // the player's next / previous reach the stream through the category viewer: its HLS item, then back
        tap("Next");
        // Next moves to the stream's following item, which plays as HLS.
        d.until(() -> ((AdsMediaSource) player.getMediaSource()).getContentMediaSource() instanceof HlsMediaSource, 5000);
        assertTrue(((AdsMediaSource) player.getMediaSource()).getContentMediaSource() instanceof HlsMediaSource);
        // each item starts with captions off: the first tap turns them on
        assertFalse(cc.isActivated());
        cc.performClick();
        assertEquals(new DefaultTrackSelector.SelectionOverride(0, 0), ts.getParameters().getSelectionOverride(2, text));
        cc.performClick();
        // A second tap removes the override again, turning captions off.
        assertNull(ts.getParameters().getSelectionOverride(2, text));
        tap("Previous");
        d.until(() -> ((AdsMediaSource) player.getMediaSource()).getContentMediaSource() instanceof ProgressiveMediaSource, 5000);
        assertTrue(((AdsMediaSource) player.getMediaSource()).getContentMediaSource() instanceof ProgressiveMediaSource);
        // Closing the player back to the stream removes the CC button and releases the ads loader.
        a.returnToStream("close");
        assertNull(find("CC"));
        assertTrue(ads.isReleased());
        // back with a web video in the theater closes the theater, not the page
        a.getChromeClient().onShowCustomView(new View(a), () -> { });
        d.back();
        assertFalse(a.isFinishing());
        // wifi_only on Wi-Fi, disabled, enabled on mobile and an unset preference give true,
        // false, true and false.
        assertTrue(autoplay("wifi_only", true));
        assertFalse(autoplay("disabled", true));
        assertTrue(autoplay("enabled", false));
        assertFalse(autoplay(null, true));
        // 9 marks a slot not yet filled. The m3u8 URL resolves to C.TYPE_HLS, and the missing mp4
        // fails, so its error handler stores -1.
        int[] t = {9, 9};
        ExoUtils.resolveMediaType(srv.url() + "media/clip.m3u8").subscribe(v -> t[0] = v);
        ExoUtils.resolveMediaType(srv.url() + "media/no.mp4").subscribe(v -> t[1] = v, e -> t[1] = -1);
        // Waits up to 9 seconds until both asynchronous results have arrived.
        d.until(() -> t[0] != 9 && t[1] != 9, 9000);
        assertArrayEquals(new int[]{C.TYPE_HLS, -1}, t);
    }

    @Test
    public void galleryShareAndClickActions() {
        Activity home = d.launchApp().top();
        tap("Photos & Video");
        Activity g = tap("Change of command ceremony");
        // The gallery shows a "1 / 3" counter for its first image.
        assertNotNull(find("1 / 3"));
        d.until(() -> asked().contains("g1-1.png"), 5000);
        assertTrue(asked().contains("GET /media/g1-1.png"));
        ImageView first = (ImageView) ((ViewGroup) g.findViewById(R.id.gallery_pager)).getChildAt(0);
        d.until(() -> first.getDrawable() != null, 5000);
        // The first page's image is drawn only after the server was asked for it.
        assertNotNull(first.getDrawable()); // Picasso's batch reaches the page as the clock moves
        List<String> events = new ArrayList<>();
        // Attached after the gallery opens, so only events from the share onwards are collected;
        // each is kept as its toString text.
        MLNSession.getExistingInstance(g).addRecorder(new BaseEventRecorder() {
            @Override
            public void onEvent(Event e) {
                events.add(e.toString());
            }
        });
        // sharing from the article screen's menu
        Article a1 = ContentFallbackHandler.findArticle(MlnUris.tryParseUri("mln://news/local/a1").get());
        Activity article = d.start(MlnUriIntents.forArticle(home, MlnUris.tryParseUri("mln://news/local/a1").get(), false)).top();
        shadowOf(article).clickMenuItem(R.id.menu_share_id);
        d.pump();
        // The share menu starts a chooser whose EXTRA_INTENT is the send intent carrying the
        // article link, and a "Share <link>" event is recorded.
        Intent send = d.history.get(d.history.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(a1.getLink()));
        assertTrue(events.contains("Share " + a1.getLink()));
        d.back();
        Article item = ContentFallbackHandler.findArticle(uri("photos/g1"));
        for (String c : new String[]{"IMAGE_VIEWER photos/g1 ImageViewer", "VIDEO_VIEWER video/v1 FullscreenVideoViewer",
                "VIDEO_GALLERY video VideoStream"}) {
            String[] s = c.split(" ");
            home.startActivity(MlnUriIntents.forScreen(home, ScreenType.valueOf(s[0]), uri(s[1]), null, false));
            assertEquals(s[2] + "Activity", d.settle(20000).top().getClass().getSimpleName());
            // Only the fullscreen video viewer has no support action bar; the other screens show
            // titles.
            assertEquals(s[0].equals("VIDEO_VIEWER"), ((AppCompatActivity) d.top()).getSupportActionBar() == null); // titles show
            // The image viewer shows the gallery item's title; the two video screens show the clip
            // title.
            assertNotNull(find(s[0].startsWith("I") ? item.getTitle() : "Weekly news roundup"));
            if (s[0].equals("VIDEO_VIEWER")) assertNull(find("Next")); // one video: nothing to step through
            d.back();
        }
        String url = srv.url() + "pages/support.html";
        // The gallery target photos/x has no content, and the page URL is passed as the fallback.
        Intent gone = MlnUriIntents.forScreen(home, ScreenType.IMAGE_GALLERY, uri("photos/x"), url, false);
        Activity missing = Robolectric.buildActivity(GalleryActivity.class, gone).setup().get();
        assertTrue(missing.isFinishing());
        // The missing gallery finishes at once and starts an activity for the fallback URL.
        assertEquals(url, shadowOf(missing).getNextStartedActivity().getDataString());
    }
}
