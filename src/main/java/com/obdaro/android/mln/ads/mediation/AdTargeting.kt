package com.obdaro.android.mln.ads.mediation

import android.location.Location
import com.obdaro.mlndata.content.Subcategory

/**
 * What one ad request is about: the category and subcategory names shown and, when known, where
 * the user is.
 */
data class AdTargeting(val categoryName: String?, val subcategoryName: String?, val location: Location?) {

    companion object {
        const val FRONT_PAGE_CATEGORY = "frontpage"
        /**
         * Applied after lowercasing, so only a-z and 0-9 survive. Every other character, space
         * included, becomes one underscore.
         */
        private val NON_ALPHANUMERIC = Regex("[^a-z0-9]")

        @JvmStatic
        fun frontpage(location: Location?) = AdTargeting(FRONT_PAGE_CATEGORY, null, location)

        @JvmStatic
        fun fromSubcategory(subcategory: Subcategory, location: Location?) =
                AdTargeting(subcategory.parent.name, subcategory.name, location)

        /** "Local News!" becomes "local_news_"; null becomes "". */
        @JvmStatic
        fun sanitize(name: String?): String = name?.lowercase()?.replace(NON_ALPHANUMERIC, "_") ?: ""
    }
}
