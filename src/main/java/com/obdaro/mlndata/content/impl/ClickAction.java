/*
 * Pairs a content address with the kind of screen that should display it, and is Serializable so
 * the pair can travel as one value.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.uri.MlnUri;

import java.io.Serializable;

/** What a tap opens: some content in a given kind of screen. */
public class ClickAction implements Serializable {
    public enum ScreenType {
        IMAGE_VIEWER,
        IMAGE_GALLERY,
        VIDEO_VIEWER,
        VIDEO_GALLERY,
        ARTICLE_VIEWER,
        SUBCATEGORY_VIEWER
    }

    /**
     * Both fields are serializable types (MlnUri and an enum), which lets the enclosing class
     * serialize.
     */
    private final MlnUri contentUri;
    private final ScreenType screenType;

    public ClickAction(MlnUri contentUri, ScreenType screenType) {
        this.contentUri = contentUri;
        this.screenType = screenType;
    }

    public MlnUri getContentUri() {
        return contentUri;
    }

    public ScreenType getScreenType() {
        return screenType;
    }

    @Override
    public String toString() {
        return "ClickAction(" + contentUri + ", " + screenType + ")";
    }
}
