/*
 * Holds a Guava function that maps a category to its attached subcategory list, for flattening the
 * subcategories of many categories.
 */
package com.obdaro.mlndata.content.util;

import com.google.common.base.Function;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;

import java.util.List;

public final class Categories {
    private Categories() {
    }

    /** For FluentIterable.transformAndConcat: a category's subcategories. */
    public static final Function<Category, List<Subcategory>> TO_SUBCATS = new Function<Category, List<Subcategory>>() {
        @Override
        public List<Subcategory> apply(Category category) {
            // Returns the list attach set, or an empty list before that.
            return category.getSubcategories();
        }
    };
}
