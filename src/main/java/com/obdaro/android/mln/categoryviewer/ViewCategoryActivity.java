/*
 * Hosts a category's subcategories as swipeable pages under a tab strip and toolbar, opened from a
 * serialized MlnUri that comes from the launch extra or from saved state. The nav presenter
 * resolves that URI and calls configureForCategory, which builds a pager adapter and selects the
 * target page. After that, pager swipes, tab taps and adapter-view selection all lead into
 * setSelectedSubcategory, which keeps mSubcategory, the presenter's target URI, toolbar scrolling,
 * tint, fullscreen rules and ad targeting in step. A TheaterFragment shows web custom views
 * fullscreen. Back presses, video controls and autoplay questions go to whichever fragment
 * registered itself through setVisibleFragment, while the FullscreenManager is created in
 * onCreate, restarted and stopped with the activity, handed out through getSystemService and
 * cleared on destroy.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.mediation.AdTargeting;
import com.obdaro.android.mln.app.fragment.TheaterFragment;
import com.obdaro.android.mln.app.presenter.ViewCategoryNavPresenter;
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment;
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity;
import com.obdaro.android.mln.application.InteractionWatchingActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.video.FullscreeningFragment;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.newscycle.android.mln.views.utils.AppThemeTinter;

import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

public class ViewCategoryActivity extends InteractionWatchingActivity
        implements ViewCategoryNavPresenter.CategoryView, AdapterView.OnItemSelectedListener, TheaterFragment.Listener,
        WebViewFragment.Host, DefaultChromeClient.WebChromeDefaultSupportCallback, PlayerActivity {

    private static final String TAG = ViewCategoryActivity.class.getSimpleName();
    /**
     * The same key serves both the launch extra and the saved-state entry, so getTargetUri reads
     * either bundle the same way.
     */
    public static final String EXTRA_TARGET_URI = TAG + ".EXTRA_TARGET_URI";

    // immersive fullscreen flags used while the theater is showing
    private static final int HIDE_NAV_SYSTEM_UI_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    //storage for URI to save in state
    private MlnUri initialUri;

    private SubcategoryViewPager mContentViewPager = null;
    private SubcategoryPagerAdapter mSubcategoryContentAdapter = null;
    private ViewCategoryNavPresenter navPresenter;

    private Category mCategory;
    private TabLayout tabLayout;
    private TextView title;
    private Toolbar toolbar;
    private ViewGroup toolbarFrame;
    private AppBarLayout appbarLayout;
    private Subcategory mSubcategory;
    private SubcategoryType mCurrentSubcategoryType;
    /**
     * Page index last handled by setSelectedSubcategory; -1 means none, so the first selection on
     * a new adapter is never skipped.
     */
    private int mExistingPosition = -1;
    /**
     * Fragments set this through setVisibleFragment. Back presses, previous, next, returnToStream
     * and getAutoPlay all act on it, and it stays absent until a fragment registers.
     */
    private Optional<Fragment> mVisibleFragment = Optional.absent();
    private CoordinatorLayout contentView;
    private TheaterFragment theaterFragment;
    /**
     * System UI visibility captured when the theater opens, so it can be put back when the theater
     * closes.
     */
    private int savedUiProperties;
    private boolean isToolbarScrollable = false;
    private FullscreenManager fullscreenManager;
    /**
     * Pending web file-chooser callback, held from onPickFileRequested until onActivityResult
     * delivers one result to it.
     */
    private ValueCallback<Uri[]> uploadMessage = null;

    /**
     * A null targetUri throws NullPointerException here, when the intent is built, rather than
     * later in onCreate. The URI travels as a Serializable extra, which getTargetUri casts back.
     */
    public static Intent newIntent(Context context, MlnUri targetUri) {
        Preconditions.checkNotNull(targetUri, "Unable to create ViewCategoryActivity with a null MlnUri");
        Intent newIntent = new Intent(context, ViewCategoryActivity.class);
        newIntent.putExtra(EXTRA_TARGET_URI, targetUri);
        return newIntent;
    }

    public MlnUri getInitialUri() {
        return initialUri;
    }

    //extract target uri from saved state or intent extras, depending on presence of savedInstaceState bundle
    private MlnUri getTargetUri(Bundle savedState) {
        // Saved state wins over the intent, so a recreated activity reopens at the subcategory
        // stored by onSaveInstanceState, not the one it was launched with.
        Bundle sourceBundle;
        if (savedState != null) {
            Timber.d("Restoring category configuration from saved state");
            sourceBundle = savedState;
        } else {
            Timber.d("No saved state found, Initializing configuration from intent extras");
            sourceBundle = getIntent().getExtras();
        }

        // Null when neither bundle exists or the key is missing; onCreate then finishes.
        return sourceBundle != null ? (MlnUri) sourceBundle.getSerializable(EXTRA_TARGET_URI) : null;
    }

    @Override
    public void configureForCategory(Category category, Subcategory subcategory) {
        // A repeat call with the same category and subcategory returns here, so the pager and
        // adapter are rebuilt only when one of them changes.
        if (Objects.equal(mCategory, category) && Objects.equal(mSubcategory, subcategory)) {
            return;
        }
        mCategory = Preconditions.checkNotNull(category);
        // Clearing the action bar's own title leaves the category name shown only in the custom
        // title view.
        setTitle(null);
        title.setText(mCategory.getName());


        final List<Subcategory> subcategories = category.getSubcategories();
        Preconditions.checkState(!subcategories.isEmpty(), "Cannot start category viewer on category with no subcategories");
        setupMainPanePager(subcategories);

        // Position of the requested subcategory in the new list; setSelectedSubcategory moves the
        // pager there without animation.
        int selectedItem = subcategories.indexOf(subcategory);

        setSelectedSubcategory(selectedItem, subcategory);

        // A category with exactly one subcategory hides the tabs; two or more show them.
        if (willDisplayMultipleSubcategories(subcategories)) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        if ((subcategory.getSubcategoryType() == SubcategoryType.SLIDESHOW || subcategory.getSubcategoryType() == SubcategoryType.VIDEO) && subcategories.size() <= 1) {
            isToolbarScrollable = false;
        }

        configureAdRequest();
    }

    private boolean willDisplayMultipleSubcategories(List<Subcategory> subcategories) {
        return subcategories.size() > 1;
    }

    /**
     * Looks the pager up once and then reuses it. Each call installs a fresh adapter for the given
     * list, so a category change replaces every page.
     */
    private void setupMainPanePager(List<Subcategory> subcategories) {
        if (mContentViewPager == null) {
            mContentViewPager = findViewById(R.id.pager);
        }

        // Clearing first keeps a single change listener on the pager; otherwise listeners from
        // earlier configurations would pile up and each swipe would notify all of them.
        mContentViewPager.clearOnPageChangeListeners();

        mContentViewPager.addOnPageChangeListener(new SubcategoryPagerChangeListener(this));
        mSubcategoryContentAdapter = new SubcategoryPagerAdapter(this,
                getSupportFragmentManager(), mCategory.getId(), subcategories);
        mContentViewPager.setAdapter(mSubcategoryContentAdapter);
        // The new adapter has no page selected yet, whatever the previous category had.
        mExistingPosition = -1;

        // Binds the tabs to the adapter's pages, so a tab tap moves the pager and reaches
        // setSelectedSubcategory through the page listener.
        tabLayout.setupWithViewPager(mContentViewPager);

    }

    /**
     * Ad targeting is built from the current subcategory and the detected location; until a
     * subcategory has been selected, no request is configured.
     */
    void configureAdRequest() {
        if (mSubcategory != null) {
            configureAdRequest(ContextId.CATEGORY, AdTargeting.fromSubcategory(mSubcategory, MobileLocalNews.getDetectedLocation()));
        }
    }

    /**
     * Holds the activity weakly so the pager's listener does not keep a destroyed activity alive;
     * once the activity is collected, each callback does nothing.
     */
    private static class SubcategoryPagerChangeListener implements ViewPager.OnPageChangeListener {
        private WeakReference<ViewCategoryActivity> wActivity;

        public SubcategoryPagerChangeListener(ViewCategoryActivity activity) {
            wActivity = new WeakReference<>(activity);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            ViewCategoryActivity activity = wActivity.get();
            // refreshDodging runs only after a swipe has settled, not on every intermediate scroll
            // frame.
            if (activity != null && state == ViewPager.SCROLL_STATE_IDLE) {
                activity.refreshDodging();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            ViewCategoryActivity activity = wActivity.get();
            if (activity != null) {
                // Swipes and tab taps arrive here. When setSelectedSubcategory itself moved the
                // pager, the position already equals mExistingPosition and this call returns at
                // once.
                activity.setSelectedSubcategory(position, activity.mSubcategoryContentAdapter.getSubcategory(position));
            }
        }
    }

    @Override
    public CoordinatorLayout findAdContainerView() {
        return contentView;
    }

    @Override
    public Integer getAudioFrameId() {
        return R.id.audio_dash_frame;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        MlnUri targetUri = getTargetUri(savedState);

        // With no URI there is nothing to show; finishing here makes isFinishing true, so the
        // setup block below is skipped.
        if (targetUri == null) {
            finish();
        }

        if (!isFinishing() && !isExpiring()) {
            //perform configuration with targetUri
            // set up NavPresenter
            this.navPresenter = new ViewCategoryNavPresenter();
            //store pre populated unlinked uri
            initialUri = targetUri;

            // The presenter has no reference to this activity until attachView in onStart, so it
            // cannot call configureForCategory before the views below are found.
            navPresenter.setNavigation(targetUri);
            setContentView(R.layout.categoryviewer_layout);

            AppThemeTinter appThemeTinter = MobileLocalNews.getAppThemeTinter();

            // The stub is inflated with the inflater the theme tinter supplies, and the views it
            // contains can be found only after inflate(), so the lookups must follow.
            ViewStub stub = findViewById(R.id.toolbar_stub);
            stub.setLayoutInflater(appThemeTinter.inflater(this));
            stub.inflate();

            appbarLayout = findViewById(R.id.appbar);
            toolbar = findViewById(R.id.toolbar);
            title = findViewById(R.id._title);
            toolbarFrame = findViewById(R.id.toolbar_frame);
            tabLayout = findViewById(R.id.navigation_tabs);
            contentView = findViewById(R.id.contentLayout);
            theaterFragment = (TheaterFragment) getSupportFragmentManager().findFragmentById(R.id.theater_fragment);

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            appThemeTinter.tintActivity(this, toolbar);
            appThemeTinter.tintAppBar(appbarLayout, tabLayout);

            // Created last and only on this path. onStop and onDestroy null-check it because an
            // activity that finished above never gets here.
            this.fullscreenManager = new FullscreenManager(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fullscreenManager != null) {
            // Once nulled, getSystemService returns null for the fullscreen service name.
            fullscreenManager.clear();
            fullscreenManager = null;
        }
    }

    @Override
    public DefaultChromeClient getChromeClient() {
        return theaterFragment.getChromeClient();
    }

    @Override
    public void onShowStateChanged(boolean root) {
        final View view = Preconditions.checkNotNull(theaterFragment.getView(),
                "TheaterFragment needs to have a view or it won't be able to show content");
        if (root) {
            view.setVisibility(View.VISIBLE);
            // While the theater shows, orientation follows the sensor; closing it locks portrait
            // again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // The current flags are captured before the immersive ones are applied. In the other
            // order the immersive flags would be saved, and closing could not restore the normal
            // UI.
            savedUiProperties = getWindow().getDecorView().getWindowSystemUiVisibility();
            getWindow().getDecorView().setSystemUiVisibility(HIDE_NAV_SYSTEM_UI_FLAGS);
        } else {
            view.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().getDecorView().setSystemUiVisibility(savedUiProperties);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isExpiring()) {
            // Pairs with detachView in onStop, so the presenter holds the activity only between
            // start and stop.
            navPresenter.attachView(this);
            fullscreenManager.restart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (navPresenter != null) {
            navPresenter.detachView();
        }
        if (fullscreenManager != null) {
            fullscreenManager.stop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
        //store the initial uri or the uri of the current target, whichever is populated
        MlnUri uriToStore = null;

        // Stores the subcategory in view as a nav URI of its parent category and its own id, so
        // recreation restores the page the user moved to. Before any selection, the launch URI is
        // kept.
        if (mSubcategory != null) {
            uriToStore = new MlnNavUri(mSubcategory.getParent().getId(), mSubcategory.getId());
        } else {
            uriToStore = initialUri;
        }

        outState.putSerializable(EXTRA_TARGET_URI, uriToStore);
    }

    public void setSelectedSubcategory(int position, Subcategory subcategory) {

        // Comparison is by index, so setupMainPanePager resets mExistingPosition to -1 first.
        // Otherwise position 0 of a new category would be taken for position 0 of the old one and
        // skipped.
        if (position == mExistingPosition) {
            // do not re-select the same subcategory
            return;
        }

        // Updated before the pager is moved, so the onPageSelected that the move triggers finds
        // the same position and stops.
        mExistingPosition = position;

        mSubcategory = subcategory;
        navPresenter.updateTargetUri(new MlnNavUri(mCategory.getId(), subcategory.getId()));

        final MLNSession session = MLNSession.getExistingInstance(this);
        session.recordEvent(session.getEventFactory().createSubcategoryViewEvent(mCategory, subcategory));

        // These content types keep the toolbar pinned and expanded; any other type lets it
        // collapse as the content scrolls.
        switch (subcategory.getSubcategoryType()) {
            case RADAR:
            case TRAFFIC:
            case WEATHER:
            case WEB_VIEW:
            case AUDIO_STREAM:
            case SLIDESHOW:
            case VIDEO:
            case UGC:
                setToolbarScrollable(false);
                break;
            default:
                setToolbarScrollable(true);
        }

        // The rotation rule comes from the fragment at this position. A fragment that does not
        // allow rotation is pinned, and the third argument is always the opposite of pinned.
        boolean pinned = !FullscreenManagerService.Util.allowsRotation(mSubcategoryContentAdapter.getItem(position));
        fullscreenManager.reset(subcategory.getId(), pinned, !pinned);

        //switch to correct page
        mContentViewPager.setCurrentItem(position, false);

        mCurrentSubcategoryType = subcategory.getSubcategoryType();
        invalidateOptionsMenu();
        // Slideshow, video and live stream pages get a black toolbar, black tabs and a black
        // status bar; every other type restores the themed colors.
        switch (subcategory.getSubcategoryType()) {
            case SLIDESHOW:
            case VIDEO:
            case LIVE_VIDEO_STREAM:
                darkTint();
                break;
            default:
                normalTint();
        }
        configureAdRequest();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // Adapter-view selection follows the same path as a swipe, with the adapter mapping the
        // position to its subcategory.
        setSelectedSubcategory(position, mSubcategoryContentAdapter.getSubcategory(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private void setToolbarScrollable(boolean scrollable) {

        // The cast requires the toolbar frame to carry AppBarLayout params, that is, to be a
        // direct child of the app bar; anything else throws ClassCastException.
        AppBarLayout.LayoutParams collapsingToolbarLayoutParams =
                (AppBarLayout.LayoutParams) toolbarFrame.getLayoutParams();
        if (scrollable) {
            collapsingToolbarLayoutParams.setScrollFlags(
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                            AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED |
                            AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            collapsingToolbarLayoutParams.setScrollFlags(0);
            // With scrolling disabled the bar is expanded; otherwise a toolbar already scrolled
            // away would stay hidden with no way to bring it back.
            appbarLayout.setExpanded(true);
        }
        // Setting the params again is what makes the changed flags take effect.
        toolbarFrame.setLayoutParams(collapsingToolbarLayoutParams);

        isToolbarScrollable = scrollable;
    }


    @Override
    public void onCategoryNotFound(MlnUri targetUri) {
        // Either lookup failure closes the activity, since there is no page to show.
        finish();
    }

    @Override
    public void onSubcategoryNotFound(MlnUri targetUri) {
        finish();
    }

    @Override
    public void onBackPressed() {
        boolean consumed = false;

        // An open theater is closed first and counts as handling the press.
        if (theaterFragment != null && theaterFragment.getShowIsRunning()) {
            theaterFragment.onHideCustomView();
            consumed = true;
        }

        Optional<Fragment> visibleFragment = getVisibleFragment();
        // The fragment still gets the press after the theater hid its view; either one consumes it.
        if (visibleFragment.isPresent() && visibleFragment.get() instanceof FullscreeningFragment) {
            // The |= keeps consumed true once the theater has taken the press, even if the
            // fragment returns false.
            consumed |= ((FullscreeningFragment) visibleFragment.get()).backPressed();
        }

        // Only a press that neither handled reaches the default behavior.
        if (!consumed) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // The up arrow simply finishes this activity. Other items return false, so they are
        // handled elsewhere.
        if (android.R.id.home == item.getItemId()) {
            consumed = true;
            finish();
        }
        return consumed;
    }

    @Override
    public Object getSystemService(String name) {
        // Code that holds this activity as its Context can look up the fullscreen manager by this
        // service name. It is null on a finishing activity and after onDestroy.
        if (FullscreenManagerService.Util.SERVICE_NAME.equals(name)) {
            return fullscreenManager;
        } else {
            return super.getSystemService(name);
        }
    }

    public void setVisibleFragment(final Fragment fragment) {
        // Passing null clears the registration, and the routing methods below then do nothing.
        this.mVisibleFragment = Optional.fromNullable(fragment);
    }

    public Optional<Fragment> getVisibleFragment() {
        return mVisibleFragment;
    }

    private void normalTint() {
        final AppThemeTinter tinter = MobileLocalNews.getAppThemeTinter();
        int colorPrimary;
        int textColorPrimary;
        int invertColorPrimary;
        // An inverted theme uses the tinter's color with white text and translucent white for
        // unselected tabs. Otherwise the action bar color is used, with black text and a
        // translucent near-black.
        if (tinter.isInverted()) {
            colorPrimary = tinter.getColor();
            textColorPrimary = Color.WHITE;
            invertColorPrimary = Color.parseColor("#bbFFFFFF");
        } else {
            colorPrimary = getResources().getColor(R.color.action_bar_color);
            textColorPrimary = Color.BLACK;
            invertColorPrimary = Color.parseColor("#bb121212");
        }

        final Integer textColorActionBarIcons = tinter.getInvertColor();

        AppThemeTinter.colorizeToolbar(toolbar, new ColorDrawable(colorPrimary), textColorActionBarIcons, textColorPrimary, this);
        AppThemeTinter.colorizeTabLayout(tabLayout, new ColorDrawable(colorPrimary), invertColorPrimary, textColorPrimary, textColorActionBarIcons);
        AppThemeTinter.colorizeMenu(toolbar.getMenu(), textColorActionBarIcons);
        AppThemeTinter.colorizeStatusBar(tinter.getStatusColor(), false, !tinter.isInverted(), this);
        setDarkMode(false);
    }

    private void darkTint() {
        // A fixed black-and-white scheme, independent of the app theme, with gray unselected tabs.
        AppThemeTinter.colorizeToolbar(toolbar, new ColorDrawable(Color.BLACK), Color.WHITE, Color.WHITE, this);
        AppThemeTinter.colorizeTabLayout(tabLayout, new ColorDrawable(Color.BLACK), Color.GRAY, Color.WHITE, Color.WHITE);
        AppThemeTinter.colorizeMenu(toolbar.getMenu(), Color.WHITE);
        AppThemeTinter.colorizeStatusBar(Color.BLACK, true, false, this);
        setDarkMode(true);
    }

    @Override
    public void previous() {
        final Optional<Fragment> visibleFragment = getVisibleFragment();
        // This is an exact class match, so a subclass of VideoStreamFragment is not routed here,
        // unlike the instanceof check in getAutoPlay; next and returnToStream follow the same
        // rule.
        if (visibleFragment.isPresent() && visibleFragment.get().getClass() == VideoStreamFragment.class) {
            ((VideoStreamFragment) visibleFragment.get()).previous();
        }
    }

    @Override
    public void next() {
        final Optional<Fragment> visibleFragment = getVisibleFragment();
        if (visibleFragment.isPresent() && visibleFragment.get().getClass() == VideoStreamFragment.class) {
            ((VideoStreamFragment) visibleFragment.get()).next();
        }
    }

    @Override
    public void returnToStream(final String action) {
        final Optional<Fragment> visibleFragment = getVisibleFragment();
        if (visibleFragment.isPresent() && visibleFragment.get().getClass() == VideoStreamFragment.class) {
            ((VideoStreamFragment) visibleFragment.get()).returnToStream(action);
        }
    }

    @Override
    public boolean getAutoPlay() {
        final Optional<Fragment> visibleFragment = getVisibleFragment();
        if (visibleFragment.isPresent()) {
            if (visibleFragment.get() instanceof VideoStreamFragment) {
                return ((VideoStreamFragment) visibleFragment.get()).getAutoPlay();
            } else if (visibleFragment.get() instanceof MixedStreamFragment && fullscreenManager != null) {
                return fullscreenManager.canAutoPlay(((MixedStreamFragment) visibleFragment.get()).getSubcategoryId());
            }
        }
        return false;
    }

    @Override
    public View getVideoLoadingProgressView() {
        return null;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    }

    @Override
    public void onHideCustomView() {
    }


    @Override
    public void onPickFileRequested(ValueCallback<Uri[]> uploadMessage, String[] acceptTypes) {
        Timber.e("setting upload message on activity");
        // Only the latest callback is kept; a second request before a result replaces the first,
        // and the first then never receives a value.
        this.uploadMessage = uploadMessage;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Below Lollipop, a file chooser result shows the failure toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //file chooser results are only handled on Lollipop or above

            if (requestCode == TheaterFragment.FILE_CHOOSER_REQUEST) {
                if (uploadMessage == null) {
                    Timber.e("upload message is null on return from activity for result. exiting");
                    return;
                }
                // parseResult can return null, for example when the chooser was cancelled, and
                // passing that still completes the web page's pending request.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                // Cleared so a later result cannot be delivered to the same callback twice.
                uploadMessage = null;
            }
        } else if (requestCode == TheaterFragment.FILE_CHOOSER_REQUEST) {
            Toast.makeText(getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }
}
