package com.obdaro.mlndata.content.uri;

import androidx.annotation.Nullable;

import com.google.common.base.Preconditions;
import com.obdaro.mlndata.content.SubcategoryType;

/**
 * "Jump to the first subcategory of this type", e.g. the push alerts list. Resolvers check for
 * this class before matching filters; the subcategory filter is the type's name, so navigation
 * treats it as a subcategory address.
 */
public class MlnJumpUri extends MlnUri {
    static final String JUMP = "jump";

    private final SubcategoryType type;

    public MlnJumpUri(SubcategoryType type) {
        this.type = Preconditions.checkNotNull(type);
    }

    public SubcategoryType getType() {
        return type;
    }

    @Nullable
    @Override
    public String getCategoryFilter() {
        return null;
    }

    @Override
    public String getSubcategoryFilter() {
        // Returns the type name, so code that reads only the filters treats this like a
        // subcategory address.
        return type.name();
    }

    @Nullable
    @Override
    public String getArticleFilter() {
        return null;
    }

    @Override
    public String toString() {
        return SCHEME + JUMP + "/" + type.name();
    }
}
