package com.obdaro.android.mln.ads.networks.vast

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.tools.data.LocationUtils
import com.obdaro.android.tools.data.NetworkUtils
import java.net.URLEncoder

/**
 * Fills the bracketed macros in the baseUrl template; each renderUrl call starts again from
 * baseUrl, so one instance can render many requests.
 */
class AdTag(val baseUrl: String) {

    companion object {
        private val USER_AGENT = "DoAppMLN/4".encode()

        /**
         * The brackets are escaped so each pattern matches the literal macro text, and replace
         * substitutes every occurrence.
         */
        private val RE_DEVICE_UA = Regex("\\[DEVICE_UA\\]")
        private val RE_APP_NAME = Regex("\\[APP_NAME\\]")
        private val RE_APP_BUNDLE = Regex("\\[APP_BUNDLE\\]")
        private val RE_IP_ADDR = Regex("\\[IP_ADDR\\]")
        private val RE_AD_IDFA = Regex("\\[AD_IDFA\\]")
        private val RE_CATEGORY = Regex("\\[CATEGORY\\]")
        private val RE_SUBCATEGORY = Regex("\\[SUBCATEGORY\\]")
        private val RE_LATITUDE = Regex("\\[LATITUDE\\]")
        private val RE_LONGITUDE = Regex("\\[LONGITUDE\\]")

        /**
         * Uses form encoding, so "My App" becomes "My+App". It also turns '$' and '\' into percent
         * escapes, so Regex.replace never reads them as group references.
         */
        private fun String.encode(): String = URLEncoder.encode(this, "utf-8")
    }

    private val appName = BuildConfig.APP_NAME.encode()
    private val packageId = BuildConfig.APPLICATION_ID.encode()
    /**
     * Read once at construction, so every URL from this instance carries the same address.
     */
    private val ipAddress = NetworkUtils.getIPAddress(true).encode()

    fun renderUrl(uuid: String, targeting: AdTargeting): String {
        var url = RE_APP_NAME.replace(baseUrl, replacement = appName)
        url = RE_DEVICE_UA.replace(url, replacement = USER_AGENT)
        url = RE_APP_BUNDLE.replace(url, replacement = packageId)
        url = RE_IP_ADDR.replace(url, replacement = ipAddress)
        url = RE_AD_IDFA.replace(url, replacement = uuid.encode())
        url = RE_CATEGORY.replace(url, replacement = AdTargeting.sanitize(targeting.categoryName).encode())
        url = RE_SUBCATEGORY.replace(url, replacement = AdTargeting.sanitize(targeting.subcategoryName).encode())
        // Location is coarsened to two decimal places before it is sent
        targeting.location?.let {
            // With no location, the [LATITUDE] and [LONGITUDE] macros stay in the returned URL
            // unchanged.
            val fuzzedLocation = LocationUtils.fuzLocationToPrecision(it, 2)
            url = RE_LATITUDE.replace(url, replacement = fuzzedLocation.latitude.toString().encode())
            url = RE_LONGITUDE.replace(url, replacement = fuzzedLocation.longitude.toString().encode())
        }

        return url
    }
}
