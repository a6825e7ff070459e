/*
 * Builds rx filter functions over subcategories; the type filter compares each subcategory's
 * parsed type, so one with an unknown type string matches ARTICLE_LIST.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;

import rx.functions.Func1;

public final class Subcategories {
    private Subcategories() {
    }

    /** Keeps the subcategories of {@code type}. */
    public static Func1<Subcategory, Boolean> getTypeFilter(final SubcategoryType type) {
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(Subcategory subcategory) {
                return subcategory.getSubcategoryType() == type;
            }
        };
    }
}
