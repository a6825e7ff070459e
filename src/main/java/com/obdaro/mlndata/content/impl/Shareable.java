/*
 * Declares content that can produce a Share, an immutable link plus an optional title; Article
 * implements it by substituting an empty link when none is set.
 */
package com.obdaro.mlndata.content.impl;

import androidx.annotation.Nullable;

/** Content that can be shared as a link. */
public interface Shareable {
    Share getShare();

    final class Share {
        private final String link;
        @Nullable
        private final String title;

        public Share(String link, @Nullable String title) {
            this.link = link;
            this.title = title;
        }

        public String getLink() {
            return link;
        }

        @Nullable
        public String getTitle() {
            return title;
        }
    }
}
