/*
 * Represents one section inside a category. Gson reads its JSON fields, and attach sets the
 * transient parent and item list afterwards. Its display type is derived from the raw type string
 * on each call. Identity combines its own id with the parent category's id, so the same
 * subcategory id under two categories counts as distinct.
 */
package com.obdaro.mlndata.content;

import androidx.annotation.Nullable;

import com.google.common.base.Objects;

import java.util.Collections;
import java.util.List;

/** A section of a category, e.g. one tab of the category viewer. Built by ContentWarden.parse. */
public class Subcategory {
    private String id;
    private String name;
    private String type;
    private boolean hidden;
    @Nullable
    private String url;
    @Nullable
    private String emails;
    private transient List<Article> items = Collections.emptyList();
    private transient Category parent;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Category getParent() {
        return parent;
    }

    /**
     * Parsed on each call; a missing or unrecognised type string yields ARTICLE_LIST.
     */
    public SubcategoryType getSubcategoryType() {
        return SubcategoryType.fromString(type);
    }

    public List<Article> getItems() {
        return items;
    }

    /** The address of a web view or stream subcategory. */
    @Nullable
    public String getUrl() {
        return url;
    }

    /** UGC: comma-separated addresses the stories go to. */
    @Nullable
    public String getEmails() {
        return emails;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Set once by ContentWarden.parse. */
    public void attach(Category parent, List<Article> items) {
        this.parent = parent;
        this.items = items;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Subcategory)) {
            return false;
        }
        Subcategory other = (Subcategory) o;
        return Objects.equal(id, other.id) && parentId().equals(other.parentId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(parentId(), id);
    }

    /**
     * Before attach the parent id reads as "", so unattached subcategories with equal ids are
     * equal, and the hash changes once a parent is set.
     */
    private String parentId() {
        return parent == null ? "" : parent.getId();
    }

    @Override
    public String toString() {
        return "Subcategory(" + parentId() + "/" + id + ", " + getSubcategoryType() + ")";
    }
}
