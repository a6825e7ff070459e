package com.obdaro.android.mln.session.firebase

/**
 * The kinds of event FirebaseAnalyticsRecorder logs. An Event implements the ones it maps to.
 */
class FirebaseEvents private constructor() {

    interface Screen {
        val screenName: String
    }

    interface AppOpen {
        val openToName: String
    }

    interface Paywall {
        val paywallStatus: String
    }

    /**
     * Whether the user is joining or leaving the group.
     */
    interface ChangeGroup {
        val isJoining: Boolean
        val group: String
    }

    interface Share {
        val shareId: String
    }

    interface ViewContent {
        val contentId: String
        val contentName: String
        val contentCategory: String
        val contentType: ContentType
    }

    interface SelectContent {
        val contentId: String
        val contentType: ContentType
    }

    interface ScrollContent {
        val contentId: String
        val contentType: ContentType
        val distance: Long
    }

    /**
     * An article item's type ("article", "gallery", "video").
     */
    enum class ContentType {
        /**
         * An item type maps here by upper-casing it, so renaming a constant changes which types
         * reach it. Unmatched types become ARTICLE.
         */
        ARTICLE, GALLERY, VIDEO
    }
}
