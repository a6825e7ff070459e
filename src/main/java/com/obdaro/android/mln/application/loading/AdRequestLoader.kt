package com.obdaro.android.mln.application.loading

import android.content.Context
import android.location.Location
import com.google.common.base.Optional
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.ads.mediation.AdManager
import rx.Observable
import rx.Single
import timber.log.Timber
import java.util.concurrent.TimeUnit

object AdRequestLoader {
    /** Loading waits at most this long for the ad; a later fill still reaches the front page. */
    private const val PREFETCH_TIMEOUT_S = 5L

    /**
     * Pre-fetches the front page's native ad so the home screen can show it at once. No slot, no
     * fill, an error or a timeout still emit the result, so loading goes on.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun create(activity: Context, location: Location?, adModule: AdModule): Observable<LoadingResult> {
        // Taken when create is called, so the reported time includes any wait before subscription.
        val start = AppLoadingActivity.getElapsedMs()
        // Without a front page slot, the result is an already-absent ad.
        val prefetch = adModule.frontPageNativeAd(location)?.prefetch() ?: Single.just(Optional.absent<AdManager.Ad>())
        // A timeout raises an error, which is turned into an absent ad like any other failure. The
        // applier only logs; the ad itself is not handed to the activity here.
        return prefetch
                .timeout(PREFETCH_TIMEOUT_S, TimeUnit.SECONDS)
                .onErrorReturn {
                    Timber.w(it, "Front page ad prefetch did not finish")
                    Optional.absent()
                }
                .map { ad ->
                    LoadingResult(AdRequestLoader::class.java.simpleName, start,
                            LoadingResult.Applier { Timber.d("Front page ad %s", if (ad.isPresent) "ready" else "absent") })
                }
                .toObservable()
    }
}
