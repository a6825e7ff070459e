/*
 * Builds the app's ad module during startup by loading an AdConfiguration and wrapping it, with an
 * AdManager, in a LoadingResult. loader() zips a start timestamp with the configuration Single,
 * switches to the main thread, registers one factory per header or mediation network type on the
 * AdManager, and then packs the config and manager into an AdModule behind a ModuleApplier. If no
 * config host is set, or ads are turned off in the advanced settings, an error configuration is
 * emitted instead, so the stream still completes with a result.
 */
package com.obdaro.android.mln.application.loading

import android.content.Context
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.android.mln.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.dfp.DfpAdNetwork
import com.obdaro.android.mln.ads.mediation.facebook.FacebookAdNetwork
import com.obdaro.android.mln.ads.mediation.mln.MlnAdNetwork
import com.obdaro.android.mln.ads.mediation.nativo.NativoAdNetwork
import com.obdaro.android.mln.ads.mediation.taboola.TaboolaAdNetwork
import com.obdaro.android.mln.ads.mediation.vast.VastAdNetwork
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.tester.AdvancedSettingsFragment
import com.obdaro.android.tools.data.PlayServicesUtils
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.network.OkNetwork
import com.newscycle.android.mln.kotlin.extensions.CheckedWeakRef
import kotlin.jvm.JvmStatic
import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

object AdModuleLoader {

    /**
     * Loads an AdConfiguration and converts it to an AdModule
     * @return Observable that emits a LoadingResult wrapping the AdModule once the AdConfiguration has loaded
     * @param context context used by the ad networks
     * @param settings settings holding the ad config host
     */
    @JvmStatic
    fun loader(context : Context, settings : SettingRetriever): Observable<LoadingResult> {
        val network : OkNetwork = MobileLocalNews.getNetworkService()
        val appId = MobileLocalNews.getAppId()
        // Single.just evaluates its argument right away, so the start time is taken when loader()
        // is called, not when the returned Observable is subscribed.
        val start = Single.just(AppLoadingActivity.getElapsedMs())
        // orNull() turns a missing AD_CONFIG_HOST into null; a null host or the ads-disabled flag
        // both make the let block return null, and the elvis operator then supplies an error
        // configuration.
        val configSrc = settings.getSettingForKey("AD_CONFIG_HOST").orNull().let {
            if (it == null || AdvancedSettingsFragment.shouldDisableAds(MobileLocalNews.getSharedPreferences(context))) {
                null
            } else {
                AdConfiguration.create(network, it, appId)
            }
        } ?: Single.just(AdConfiguration.createErrorConfig(Throwable("Empty ad config (no host found or disabled in dev settings")))

        // Delegating to CheckedWeakRef lets the A9 and Facebook factories take contextRef rather
        // than the Context itself.
        val contextRef by CheckedWeakRef(context)
        // zip waits for both the start time and the configuration, so the map below runs once,
        // after the configuration has loaded.
        return Single.zip(start,configSrc,{ startMs, config -> StartAndConfig(startMs, config) })
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // The lambda fills managerConfig's maps keyed by network type; a type with no
                    // entry here has no factory for AdManager to use.
                    var manager = AdManager.create(it.config) { managerConfig ->
                        managerConfig.headerFactories.put(
                                HeaderNetworkType.A9,
                                A9HeaderNetwork.Factory(contextRef)
                        )
                        managerConfig.networkFactories.put(
                                NetworkType.MLN,
                                MlnAdNetwork.Factory(network)
                        )
                        managerConfig.networkFactories.put(
                                NetworkType.DFP,
                                DfpAdNetwork.Factory(settings)
                        )
                        // Facebook is registered only when Google Play Services is available on
                        // the device; otherwise its key is left out and an error is logged.
                        if (PlayServicesUtils.isGooglePlayServicesAvailable(context)) {
                            managerConfig.networkFactories.put(
                                    NetworkType.FACEBOOK,
                                    FacebookAdNetwork.Factory(contextRef)
                            )
                        } else {
                            Timber.e("Not initializing facebook")
                        }
                        managerConfig.networkFactories.put(
                                NetworkType.NATIVO,
                                NativoAdNetwork.Factory(context)
                        )
                        managerConfig.networkFactories.put(
                                NetworkType.VAST,
                                VastAdNetwork.Factory()
                        )
                        managerConfig.networkFactories.put(
                                NetworkType.TABOOLA,
                                TaboolaAdNetwork.FACTORY
                        )
                    }
                    val result = AdModule(it.config, manager)
                    // The class simple name and the start time are carried with the result, and
                    // ModuleApplier holds the built AdModule.
                    LoadingResult(AdModuleLoader::class.java.simpleName, it.startMs, ModuleApplier(result))
                }.toObservable()
    }

    /**
     * Pairs the zipped start time with the loaded configuration so that map receives both values.
     */
    data class StartAndConfig(val startMs : Long, val config: AdConfiguration)
}
