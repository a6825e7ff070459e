/*
 * Derives every bar colour from one tint colour and an inverted flag, and applies them to a
 * toolbar, the status bar, an app bar with tabs, menu icons, drawables and inflaters. The instance
 * methods pick the colours through barColor, titleColor, getInvertColor and getStatusColor, then
 * hand them to the static colorize helpers, which can also be called directly with any colours.
 * Both fields are final, so an instance never changes once built. Each apply call only reaches
 * views and menu items that exist at that moment.
 */
package com.newscycle.android.mln.views.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

/**
 * The app's colour theme: a tint colour and an inverted flag. Normal: light bars, black titles,
 * tint-coloured icons and tab indicator. Inverted: tint-coloured bars with white titles and icons.
 */
public class AppThemeTinter {
    /**
     * Bar background in normal mode; inverted mode uses the tint colour instead.
     */
    private static final int LIGHT_BAR = Color.WHITE;
    /**
     * Normal-mode status bar: a light grey just darker than the white bar, which tintActivity
     * pairs with dark status icons.
     */
    private static final int LIGHT_STATUS = 0xFFF5F5F5;

    @ColorInt
    private final int color;
    private final boolean inverted;

    public AppThemeTinter(@ColorInt int color, boolean inverted) {
        this.color = color;
        this.inverted = inverted;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public boolean isInverted() {
        return inverted;
    }

    /** The colour of icons and indicators drawn on the bars. */
    public Integer getInvertColor() {
        // Declared as a boxed Integer, but it is never null because both branches are ints, which
        // callers that unbox it rely on.
        return inverted ? Color.WHITE : color;
    }

    @ColorInt
    public int getStatusColor() {
        // Inverted mode mixes the tint 20% toward black, so pure red 0xFFFF0000 becomes
        // 0xFFCC0000, a darker band above the tint-coloured toolbar.
        return inverted ? ColorUtils.blendARGB(color, Color.BLACK, 0.2f) : LIGHT_STATUS;
    }

    /** For icons drawn on the bars (e.g. menu icons). */
    @Nullable
    public ColorFilter invertibleColorFilter() {
        // A new filter is built on each call. SRC_IN keeps each icon's alpha shape and replaces
        // its colours with the icon colour.
        return new PorterDuffColorFilter(getInvertColor(), PorterDuff.Mode.SRC_IN);
    }

    public void tintActivity(Activity activity, Toolbar toolbar) {
        // One ColorDrawable is shared by the toolbar and, inside colorizeToolbar, the support
        // action bar.
        colorizeToolbar(toolbar, new ColorDrawable(barColor()), getInvertColor(), titleColor(), activity);
        // Passing false for darkFlag sends the navigation bar back to black. Dark status icons are
        // requested only on the light normal-mode status bar.
        colorizeStatusBar(getStatusColor(), false, !inverted, activity);
    }

    public void tintAppBar(AppBarLayout appBar, TabLayout tabs) {
        appBar.setBackgroundColor(barColor());
        // Unselected tab text is the title colour at alpha 0xBB (about 73%): white on inverted
        // bars, near-black 0x121212 on light ones.
        int unselected = inverted ? 0xBBFFFFFF : 0xBB121212;
        // Selected tab text takes the title colour, and the indicator takes the icon colour, which
        // is white or the tint.
        colorizeTabLayout(tabs, new ColorDrawable(barColor()), unselected, titleColor(), getInvertColor());
    }

    /** The drawable, mutated and tinted with the tint colour; null stays null. */
    public Drawable tintDrawable(@Nullable Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // mutate() comes first so the tint does not spread to other drawables that share the same
        // constant state, such as the same resource loaded elsewhere.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /** An inflater whose theme suits the bars (light text on inverted bars). */
    public LayoutInflater inflater(Context context) {
        // The dark action bar overlay gives light text and icons for tint-coloured bars, while the
        // light overlay gives dark ones.
        int overlay = inverted
                ? androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar
                : androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light;
        // Views inflated through the clone resolve theme attributes against the overlay wrapped
        // around context, and the caller's context is left unchanged.
        return LayoutInflater.from(context).cloneInContext(new ContextThemeWrapper(context, overlay));
    }

    private int barColor() {
        return inverted ? color : LIGHT_BAR;
    }

    private int titleColor() {
        return inverted ? Color.WHITE : Color.BLACK;
    }

    public static void colorizeToolbar(Toolbar toolbar, Drawable background, @ColorInt int iconColor,
                                       @ColorInt int textColor, Activity activity) {
        toolbar.setBackground(background);
        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);
        // Custom title views placed inside the toolbar
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Only direct children are checked, so a TextView nested inside another layout keeps
            // its colour.
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(textColor);
            }
        }
        // One filter is shared by the navigation and overflow icons, while colorizeMenu builds its
        // own filter for each menu icon.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        if (toolbar.getNavigationIcon() != null) {
            // mutate() keeps the filter off other uses of the same icon drawable elsewhere in the
            // app.
            toolbar.getNavigationIcon().mutate().setColorFilter(filter);
        }
        if (toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().mutate().setColorFilter(filter);
        }
        // The menu must already be inflated, because items added later keep their own icon colours
        // until this runs again.
        colorizeMenu(toolbar.getMenu(), iconColor);
        // Only AppCompat activities have a support action bar; for any other activity, only the
        // toolbar's own background changes.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(background);
            }
        }
    }

    public static void colorizeTabLayout(TabLayout tabs, Drawable background, @ColorInt int unselectedTextColor,
                                         @ColorInt int selectedTextColor, @ColorInt int indicatorColor) {
        tabs.setBackground(background);
        tabs.setTabTextColors(unselectedTextColor, selectedTextColor);
        tabs.setSelectedTabIndicatorColor(indicatorColor);
    }

    /** Tints the icons of the menu's items. */
    public static void colorizeMenu(Menu menu, @ColorInt int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                // The mutated icon is set back on the item so that the item holds the filtered
                // drawable.
                item.setIcon(icon);
            }
        }
    }

    /**
     * Paints the status bar; lightStatusBar asks for dark status icons (API 23+). darkFlag (the
     * video "dark mode") paints the navigation bar the same colour; otherwise it goes back to black.
     */
    public static void colorizeStatusBar(@ColorInt int color, boolean darkFlag, boolean lightStatusBar, Activity activity) {
        Window window = activity.getWindow();
        // A translucent status bar would ignore setStatusBarColor, and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS makes the window paint both system bars itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        window.setNavigationBarColor(darkFlag ? color : Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            // The current system UI flags are read back and kept, and only the light-status-bar
            // bit is set or cleared, so a later call with lightStatusBar false undoes an earlier
            // true.
            int flags = decor.getSystemUiVisibility();
            flags = lightStatusBar
                    ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }
}
