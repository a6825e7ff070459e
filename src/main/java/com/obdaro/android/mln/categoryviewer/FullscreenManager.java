package com.obdaro.android.mln.categoryviewer;

import android.content.pm.ActivityInfo;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.video.ExoUtils;

import timber.log.Timber;

/**
 * Keeps the category viewer's orientation in line with the page shown, and tells that page
 * whether it may autoplay.
 */
public class FullscreenManager implements FullscreenManagerService {
    @Nullable
    private ViewCategoryActivity activity;
    /**
     * Autoplay is refused until restart() is called.
     */
    private boolean started = false;

    public FullscreenManager(ViewCategoryActivity activity) {
        this.activity = activity;
    }

    /** A page was selected: a pinned page locks the screen to portrait, the others follow the sensor. */
    public void reset(String subcategoryId, boolean pinned, boolean allowRotation) {
        Timber.d("Showing %s, pinned %b", subcategoryId, pinned);
        if (activity != null) {
            // Only an unpinned page with rotation allowed follows the sensor.
            activity.setRequestedOrientation(pinned || !allowRotation
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    public void restart() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /**
     * Drops the activity so this manager does not keep it alive. Afterwards reset() does nothing
     * and canAutoPlay() returns false.
     */
    public void clear() {
        stop();
        activity = null;
    }

    @Override
    public boolean canAutoPlay(String subcategoryId) {
        if (!started || activity == null) {
            return false;
        }
        // The pager marks the shown page before resuming it, earlier than the page-selected call
        // that resets this manager, so the shown page is asked here.
        Fragment shown = activity.getVisibleFragment().orNull();
        // Three conditions must all hold: the shown page is a subcategory page, it is the page
        // asking, and the autoplay setting is on.
        return shown instanceof SubcategoryBaseFragment
                && subcategoryId.equals(((SubcategoryBaseFragment) shown).getSubcategoryId())
                && ExoUtils.getAutoPlay(activity);
    }
}
