package com.obdaro.android.mln.ads.networks.vast

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.tools.data.LocationUtils
import com.obdaro.android.tools.data.NetworkUtils
import java.net.URLEncoder

class AdTag(val baseUrl: String) {

    companion object {
        private val USER_AGENT = "DoAppMLN/4".encode()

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
         * Form encoding turns a space into '+', not '%20'.
         */
        private fun String.encode(): String = URLEncoder.encode(this, "utf-8")
    }

    private val appName = BuildConfig.APP_NAME.encode()
    private val packageId = BuildConfig.APPLICATION_ID.encode()
    /**
     * This is read once per AdTag, so later address changes do not show up in rendered URLs.
     */
    private val ipAddress = NetworkUtils.getIPAddress(true).encode()

    /**
     * Every occurrence of each macro in baseUrl is replaced. Values are URL-encoded first, so no
     * '$' or '\' reaches Regex.replace, where they would act as group references or escapes. With
     * no location, [LATITUDE] and [LONGITUDE] stay in the URL as is.
     */
    fun renderUrl(uuid: String, targeting: AdTargeting): String {
        var adword = RE_APP_NAME.replace(baseUrl, replacement = appName)
        adword = RE_DEVICE_UA.replace(adword, replacement = USER_AGENT)
        adword = RE_APP_BUNDLE.replace(adword, replacement = packageId)
        adword = RE_IP_ADDR.replace(adword, replacement = ipAddress)
        adword = RE_AD_IDFA.replace(adword, replacement = uuid.encode())
        adword = RE_CATEGORY.replace(adword, replacement = AdTargeting.sanitize(targeting.categoryName).encode())
        adword = RE_SUBCATEGORY.replace(adword, replacement = AdTargeting.sanitize(targeting.subcategoryName).encode())
        // Location is coarsened to two decimal places before it is sent
        targeting.location?.let {
            val fuzzedLocation = LocationUtils.fuzLocationToPrecision(it, 2)
            adword = RE_LATITUDE.replace(adword, replacement = fuzzedLocation.latitude.toString().encode())
            adword = RE_LONGITUDE.replace(adword, replacement = fuzzedLocation.longitude.toString().encode())
        }

        return adword
    }
}
