/*
 * Checks the category viewer, which shows a category's subcategories as tabs over a pager, by
 * driving the app against the stub server. Before each test the home screen must be on top, and a
 * recorder on its session appends every subcategory id reported as viewed to views, so assertions
 * check which pages were counted and in what order. Screens open through subcategory intents built
 * from MlnNavUri or MlnJumpUri targets. Helpers read the current pager page, the toolbar colour,
 * text colours, app-bar scroll flags and the newest intent in the driver's history. The tests
 * cover tab selection, the theater for web video, tinting by subcategory type, unknown targets and
 * restoring saved state.
 */
package com.obdaro.android.mln.category;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.obdaro.android.mln.AppDriver;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.application.InteractionWatchingActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.web.ArticleStreamActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory.SubcategoryViewEvent;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnJumpUri;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryViewerTest {
    private AppDriver driver;
    /**
     * Subcategory ids in the order they were reported; a repeated id means the page was counted
     * again.
     */
    private final List<String> views = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        driver = AppDriver.withServer().launchApp();
        assertTrue(driver.top() instanceof HomeScreenActivity);
        MLNSession.getExistingInstance(driver.top()).addRecorder(new BaseEventRecorder() {
            @Override
            public void onEvent(Event event) {
                if (event instanceof SubcategoryViewEvent) {
                    views.add(((SubcategoryViewEvent) event).getSubcategoryId());
                }
            }
        });
    }

    /**
     * Returns whatever is on top after settling, which is the home screen again when the target
     * cannot be shown.
     */
    private Activity open(MlnUri uri) {
        Activity from = driver.top();
        from.startActivity(MlnUriIntents.forSubcategory(from, uri));
        return driver.settle(20000).top();
    }

    /**
     * Newest intent in the driver's history; an empty history would make the index -1 and throw.
     */
    private Intent last() {
        return driver.history.get(driver.history.size() - 1);
    }

    /**
     * The generic return type lets callers assign the view to the subclass they expect without a
     * cast at the call.
     */
    private static <T extends View> T find(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Selects a tab, settles for up to 5 seconds, and returns the same activity so calls chain, as
     * in select(select(a, 0), 0).
     */
    private ViewCategoryActivity select(ViewCategoryActivity a, int tab) {
        ((TabLayout) find(a, R.id.navigation_tabs)).getTabAt(tab).select();
        driver.settle(5000);
        return a;
    }

    private static int page(Activity a) {
        return ((ViewPager) find(a, R.id.pager)).getCurrentItem();
    }

    /**
     * True only for a ColorDrawable toolbar background of exactly opaque black; any other drawable
     * type throws ClassCastException.
     */
    private static boolean dark(Activity a) {
        return ((ColorDrawable) ((Toolbar) find(a, R.id.toolbar)).getBackground()).getColor() == Color.BLACK;
    }

    /** The colours of the shown page's first row and of the house banner. */
    private static List<Integer> textColors(ViewCategoryActivity a, int list) {
        // Takes the given list in the visible page's fragment view and the banner found by its tag
        // in the content layout. The first row must already be laid out, or getChildAt(0) returns
        // null.
        ListView rows = a.getVisibleFragment().get().requireView().findViewById(list);
        TextView banner = find(a, R.id.contentLayout).findViewWithTag(InteractionWatchingActivity.AD_BANNER_TAG);
        return List.of(((TextView) rows.getChildAt(0)).getCurrentTextColor(), banner.getCurrentTextColor());
    }

    /**
     * A value of 0 means no AppBarLayout scroll behaviour, so the toolbar stays fixed.
     */
    private static int scrollFlags(Activity a) {
        return ((AppBarLayout.LayoutParams) find(a, R.id.toolbar_frame).getLayoutParams()).getScrollFlags();
    }

    @Test
    public void subcategoryOpensOnItsTabAndSendsAStory() {
        // community/story opens on the second tab (index 1) of the four.
        ViewCategoryActivity a = (ViewCategoryActivity) open(new MlnNavUri("community", "story"));
        assertEquals("Community", ((TextView) find(a, R.id._title)).getText().toString());
        TabLayout tabs = find(a, R.id.navigation_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(4, tabs.getTabCount());
        assertEquals(1, page(a));
        // Opening reports only the target subcategory, not the page that was shown first.
        assertEquals("[story]", views.toString());
        assertNotNull(find(a, R.id.contentLayout).findViewWithTag(InteractionWatchingActivity.AD_BANNER_TAG));

        // The recorded intent wraps the email intent in EXTRA_INTENT, as a chooser intent does,
        // and the recipients come from the served content.
        a.getVisibleFragment().get().requireView().findViewById(R.id.launch_button).performClick();
        driver.settle(2000);
        Intent email = last().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"news@afnpacific.example", "desk@afnpacific.example"},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Tab 3 (tips) has no launch button and shows the explanation text instead.
        select(a, 3);
        View tips = a.getVisibleFragment().get().requireView();
        assertEquals(View.GONE, tips.findViewById(R.id.launch_button).getVisibility());
        assertEquals("AFN Pacific is not taking stories here yet.",
                ((TextView) tips.findViewById(R.id.explanation_view)).getText().toString());
        // Tab 0 is selected twice, but views gains traffic only once, so reselecting the shown tab
        // reports nothing.
        select(select(a, 0), 0);
        assertEquals(0, page(a));
        assertEquals("[story, tips, traffic]", views.toString());

        // a web page's full-screen video plays in the theater; back closes it first
        View video = new View(a);
        // A no-op custom view callback is enough here, since closing the theater is checked
        // through visibility and the view's parent.
        a.getChromeClient().onShowCustomView(video, () -> { });
        View theater = a.getSupportFragmentManager().findFragmentById(R.id.theater_fragment).requireView();
        assertEquals(View.VISIBLE, theater.getVisibility());
        driver.back();
        assertEquals(View.GONE, theater.getVisibility());
        // Back detaches the video view as well as hiding the theater.
        assertNull(video.getParent());
        // another category reported on the same tab index: its page is selected and viewed
        Category news = MobileLocalNews.getContentRetriever().getCategories().get(0);
        // The first category's first subcategory is shown on the same tab index, and its id,
        // local, is reported as the newest view.
        a.configureForCategory(news, news.getSubcategories().get(0));
        driver.settle(2000);
        assertEquals("local", views.get(views.size() - 1));

        // The home (up) item returns to the home screen.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        driver.settle(5000);
        assertTrue(driver.top() instanceof HomeScreenActivity);
    }

    @Test
    public void homeTapOpensTheCategoryAndItsItems() {
        ArrayList<View> rows = new ArrayList<>();
        driver.top().getWindow().getDecorView().findViewsWithText(rows, "News", View.FIND_VIEWS_WITH_TEXT);
        // performClick returns true only when the view has a click listener, so the first view
        // whose text matched must be clickable.
        assertTrue(rows.get(0).performClick());
        ViewCategoryActivity a = (ViewCategoryActivity) driver.settle(20000).top();
        assertEquals(0, page(a));
        ListView items = a.getVisibleFragment().get().requireView().findViewById(R.id.stream_list);
        // The adapter's items are the headline strings themselves, so the row's item compares
        // directly with a title.
        assertEquals("Fort Meade opens new gate hours", items.getItemAtPosition(0));
        items.performItemClick(null, 1, 0);
        driver.settle(20000);
        // A row click starts ArticleStreamActivity, seen through the component of the newest
        // history intent.
        assertEquals(ArticleStreamActivity.class.getName(), last().getComponent().getClassName());
        driver.back();
        // Back returns to the very same viewer instance, not to a new copy.
        assertTrue(driver.top() == a);
        driver.back();
        assertTrue(driver.top() instanceof HomeScreenActivity);
    }

    @Test
    public void tintTabsAndToolbarFollowTheSubcategoryType() {
        // The weather jump target shows no tabs, and its toolbar does not scroll.
        Activity weather = open(new MlnJumpUri(SubcategoryType.WEATHER));
        assertEquals(View.GONE, find(weather, R.id.navigation_tabs).getVisibility());
        assertEquals(0, scrollFlags(weather));
        // The video subcategory gets a black toolbar, white row and banner text, and a fixed
        // toolbar.
        ViewCategoryActivity media = (ViewCategoryActivity) open(new MlnNavUri("media", "video"));
        assertTrue(dark(media));
        assertEquals(List.of(Color.WHITE, Color.WHITE), textColors(media, R.id.video_stream_list));
        assertEquals(0, scrollFlags(media));
        // only a video page may rotate
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, media.getRequestedOrientation());
        // Moving to tab 0 in media keeps the dark toolbar but locks the orientation to portrait.
        assertTrue(dark(select(media, 0)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, media.getRequestedOrientation());
        ViewCategoryActivity news = (ViewCategoryActivity) open(new MlnNavUri("news", "top"));
        // Neither news nor the weather page is dark, and news keeps scroll flags so its toolbar
        // can scroll away.
        assertTrue(!dark(news) && !dark(weather));
        assertNotEquals(0, scrollFlags(news));
        // texts follow the tab's tint, also on the page kept beside it
        assertEquals(List.of(Color.WHITE, Color.WHITE), textColors(select(news, 3), R.id.stream_list));
        // Holds tab 3's list before switching, so the page kept beside tab 2 can be checked after
        // its tint changes.
        ListView photos = news.getVisibleFragment().get().requireView().findViewById(R.id.stream_list);
        // On tab 2 the row and the banner take non-white colours that differ from each other.
        assertEquals(List.of(0xde000000, 0x8a000000), textColors(select(news, 2), R.id.stream_list));
        assertEquals(0xde000000, ((TextView) photos.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void unknownTargetsFinish() {
        // An unknown category, an unknown subcategory and a jump type the content lacks each bring
        // the home screen back and report no view.
        assertTrue(open(new MlnNavUri("nope", null)) instanceof HomeScreenActivity);
        assertTrue(open(new MlnNavUri("news", "nope")) instanceof HomeScreenActivity);
        assertTrue(open(new MlnJumpUri(SubcategoryType.RADAR)) instanceof HomeScreenActivity);
        assertTrue(views.isEmpty());
    }

    @Test
    public void savedStateReopensTheShownSubcategory() {
        // Opening local reports local, and selecting tab 2 reports breaking.
        ViewCategoryActivity a = select((ViewCategoryActivity) open(new MlnNavUri("news", "local")), 2);
        Bundle saved = new Bundle();
        a.onSaveInstanceState(saved);
        // A fresh activity built from the same intent and the saved bundle opens on page 2 and
        // reports breaking a second time through the same session.
        assertEquals(2, page(Robolectric.buildActivity(ViewCategoryActivity.class, a.getIntent()).setup(saved).get()));
        assertEquals("[local, breaking, breaking]", views.toString());
    }
}
