/*
 * Addresses a category, optionally narrowed to a subcategory and then an article, and supplies the
 * three filters that MlnUri turns into its string form.
 */
package com.obdaro.mlndata.content.uri;

import androidx.annotation.Nullable;

import com.google.common.base.Preconditions;

/** The address of a category, one of its subcategories, or an article in one. */
public class MlnNavUri extends MlnUri {
    private final String categoryId;
    @Nullable
    private final String subcategoryId;
    @Nullable
    private final String articleId;

    public MlnNavUri(String categoryId, @Nullable String subcategoryId) {
        this(categoryId, subcategoryId, null);
    }

    public MlnNavUri(String categoryId, @Nullable String subcategoryId, @Nullable String articleId) {
        // An article needs a subcategory: ("news", null, "a1") fails here, because toString stops
        // at the first null part and the article could never appear in the string.
        Preconditions.checkArgument(subcategoryId != null || articleId == null, "article without subcategory");
        this.categoryId = Preconditions.checkNotNull(categoryId);
        this.subcategoryId = subcategoryId;
        this.articleId = articleId;
    }

    @Override
    public String getCategoryFilter() {
        return categoryId;
    }

    @Nullable
    @Override
    public String getSubcategoryFilter() {
        return subcategoryId;
    }

    @Nullable
    @Override
    public String getArticleFilter() {
        return articleId;
    }
}
