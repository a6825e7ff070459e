/*
 * Represents a top-level content section. Gson reads its id, name and hidden flag, skips the
 * transient subcategory list, and attach supplies that list once; equality and hashing use only
 * the id.
 */
package com.obdaro.mlndata.content;

import com.google.common.base.Objects;

import java.util.Collections;
import java.util.List;

/** A top-level section of the app's content. Built by ContentWarden.parse. */
public class Category {
    private String id;
    private String name;
    private boolean hidden;
    /**
     * Empty rather than null until attach runs, so callers can iterate a category that has not
     * been attached.
     */
    private transient List<Subcategory> subcategories = Collections.emptyList();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public List<Subcategory> getSubcategories() {
        return subcategories;
    }

    /** Set once by ContentWarden.parse. */
    public void attach(List<Subcategory> subcategories) {
        this.subcategories = subcategories;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Category && Objects.equal(id, ((Category) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "Category(" + id + ", " + name + ")";
    }
}
