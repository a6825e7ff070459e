/*
 * Creates the push module as one deferred step of app loading. create() wraps a new
 * PushModuleLoader in Observable.defer, so call() runs, and measures its start time, only when the
 * stream is subscribed. call() needs the weakly held Context to still be present, picks the app
 * id, builds the module through PushModule.create and maps it with PushModuleMapper.
 */
package com.obdaro.android.mln.application.loading

import android.content.Context
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.warden.ContentWarden
import com.newscycle.android.mln.kotlin.extensions.WeakRef
import kotlin.jvm.JvmStatic
import rx.Observable
import rx.functions.Func0

class PushModuleLoader
constructor(context: Context,
                    private val settings : SettingRetriever,
                    private val warden : ContentWarden) : Func0<Observable<LoadingResult>> {

    // The delegate yields null once the Context is no longer available, which call() checks.
    private var context: Context? by WeakRef(context)

    companion object {
        @JvmField
        val TAG : String = PushModuleLoader::class.java.simpleName

        /**
         * Creates a loading operation that creates a push module
         */
        @JvmStatic
        fun create(context: Context, settings : SettingRetriever, warden : ContentWarden): Observable<LoadingResult> =
                Observable.defer(PushModuleLoader(context, settings, warden))
    }

    override fun call(): Observable<LoadingResult> {
        val start = AppLoadingActivity.getElapsedMs()
        // Throws when the Context is gone, so no push module is built without one.
        val context = this.context ?: throw IllegalStateException("Context must be available to create push manager")
        val network = MobileLocalNews.getNetworkService()
        val appId = MobileLocalNews.getAppId()
        // In TEST_MODE the app id from BuildConfig replaces the one MobileLocalNews reports.
        val usedAppId = if (BuildConfig.TEST_MODE) BuildConfig.APP_ID else appId
        return PushModule
                .create(context, usedAppId, network, settings, warden)
                .map(PushModuleMapper(start))
    }
}
