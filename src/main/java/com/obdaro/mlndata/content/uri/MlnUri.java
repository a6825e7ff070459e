/*
 * Defines content addresses by three nullable filters and derives the string form, equality and
 * hash from them, so subclasses only supply the filters.
 */
package com.obdaro.mlndata.content.uri;

import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * An app-internal address of content: {@code mln://{category}/{subcategory}/{article}}, trailing
 * parts omitted. Serializable only (not Parcelable), so Java's Intent.putExtra picks one overload.
 */
public abstract class MlnUri implements Serializable {
    public static final String SCHEME = "mln://";

    @Nullable
    public abstract String getCategoryFilter();

    @Nullable
    public abstract String getSubcategoryFilter();

    @Nullable
    public abstract String getArticleFilter();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(SCHEME);
        String[] parts = {getCategoryFilter(), getSubcategoryFilter(), getArticleFilter()};
        for (int i = 0; i < parts.length && parts[i] != null; i++) {
            sb.append(i == 0 ? "" : "/").append(parts[i]);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
