/*
 * Models one content item that Gson reads from the content document; its getters supply defaults
 * for missing fields: an empty title, an empty image list and the type "article". Gson skips the
 * two transient fields, and attach fills them afterwards with the owning subcategory and the
 * item's JSON text, so they stay null until then.
 */
package com.obdaro.mlndata.content;

import androidx.annotation.Nullable;

import com.google.common.base.Strings;
import com.obdaro.mlndata.content.impl.Shareable;

import java.util.Collections;
import java.util.List;

/** One item of a subcategory: an article, a gallery or a video. Built by ContentWarden.parse. */
public class Article implements Shareable {
    private String id;
    private String type;
    private String title;
    @Nullable
    private String link;
    @Nullable
    private String imageUrl;
    /**
     * This default covers items without an "images" key; an explicit JSON null can still leave the
     * field null, hence the extra check in getImages.
     */
    private List<String> images = Collections.emptyList();
    @Nullable
    private String videoUrl;
    private boolean hidden;
    private transient String rawJson;
    private transient Subcategory parent;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return Strings.nullToEmpty(title);
    }

    @Nullable
    public String getLink() {
        return link;
    }

    @Nullable
    public String getImageUrl() {
        return imageUrl;
    }

    /** The gallery's images. */
    public List<String> getImages() {
        return images == null ? Collections.<String>emptyList() : images;
    }

    @Nullable
    public String getVideoUrl() {
        return videoUrl;
    }

    /** "article", "gallery" or "video". */
    public String getItemType() {
        return type == null ? "article" : type;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** The item's JSON as served; the article template renders it. */
    public String getRawJson() {
        return rawJson;
    }

    public Subcategory getParent() {
        return parent;
    }

    /** Set once by ContentWarden.parse. */
    public void attach(Subcategory parent, String rawJson) {
        this.parent = parent;
        this.rawJson = rawJson;
    }

    @Override
    public Share getShare() {
        // The link falls back to an empty string, while the title passes through unchanged because
        // Share allows a null title.
        return new Share(Strings.nullToEmpty(link), title);
    }

    @Override
    public String toString() {
        return "Article(" + id + ", " + title + ")";
    }
}
