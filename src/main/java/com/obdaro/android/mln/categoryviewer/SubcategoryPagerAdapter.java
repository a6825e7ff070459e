/*
 * Builds the category viewer's pages, one per subcategory in list order. Each page gets a fragment
 * chosen by the subcategory's type and a uri made of the category id and the subcategory id, and
 * its title is the subcategory's name. FragmentStatePagerAdapter keeps and saves the fragments;
 * this adapter only creates them, so a recreated page reads its uri back from its arguments.
 * Whenever the pager sets a primary page, that fragment is handed to the activity as the visible
 * one.
 */
package com.obdaro.android.mln.categoryviewer;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.base.Strings;

import java.util.List;

/**
 * One page per subcategory of a category, its fragment chosen by the subcategory type.
 */
public class SubcategoryPagerAdapter extends FragmentStatePagerAdapter {
    private final ViewCategoryActivity activity;
    private final String categoryId;
    /**
     * Held as given and read by position on every call, so getCount, getItem and getPageTitle all
     * follow its current contents.
     */
    private final List<Subcategory> subcategories;

    public SubcategoryPagerAdapter(ViewCategoryActivity activity, FragmentManager fm, String categoryId, List<Subcategory> subcategories) {
        // Only the shown page is resumed, so web views and players of the other pages stay paused.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.categoryId = categoryId;
        this.subcategories = subcategories;
    }

    public Subcategory getSubcategory(int position) {
        return subcategories.get(position);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Subcategory subcategory = subcategories.get(position);
        // Only ids go into the page; the base fragment looks the subcategory up again from this
        // uri each time it needs it.
        MlnUri uri = new MlnNavUri(categoryId, subcategory.getId());
        // Any type not named below, list-like types included, falls to the default and gets the
        // plain item list.
        switch (subcategory.getSubcategoryType()) {
            case UGC:
                // A missing emails value reaches the fragment as an empty string rather than null.
                return UGCFragment.newInstance(uri, Strings.nullToEmpty(subcategory.getEmails()));
            case VIDEO:
                return VideoStreamFragment.newInstance(uri);
            case WEB_VIEW:
                return WebViewFragment.newInstance(uri);
            case WEATHER:
                return WeatherFragment.newInstance(uri);
            default:
                return MixedStreamFragment.newInstance(uri);
        }
    }

    @Override
    public int getCount() {
        return subcategories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return subcategories.get(position).getName();
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // The primary page is the one on screen: back presses and autoplay go to it.
        activity.setVisibleFragment((Fragment) object);
    }
}
