package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The category viewer's pager (R.id.pager), one page per subcategory.
 */
public class SubcategoryViewPager extends ViewPager {

    /**
     * Only the (Context, AttributeSet) constructor, the one layout inflation calls.
     */
    public SubcategoryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
