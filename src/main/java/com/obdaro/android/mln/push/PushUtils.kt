package com.obdaro.android.mln.push

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.session.MLNSession
import rx.Single
import timber.log.Timber
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

object PushUtils {
    /** The settings screen's sound and vibrate switches store under these keys (R.string values). */
    const val SETTING_SOUND = "PREFS_SETTINGS_NOTIFICATION_SOUND"
    const val SETTING_VIBRATE = "PREFS_SETTINGS_NOTIFICATION_VIBRATE"

    private const val OPTED_IN = 1
    private const val OPTED_OUT = 2
    private const val TOKEN_TIMEOUT_S = 10L

    // Remembered from the token lookup of the load, for optIn/optOut, which get only a session.
    @SuppressLint("StaticFieldLeak")
    private var appContext: Context? = null

    /**
     * The Firebase instance id (push token). Fails without Play services or a Firebase app, and
     * after a timeout should the lookup never answer.
     */
    @JvmStatic
    fun getInstanceId(context: Context): Single<InstanceIdResult> {
        // Only the application context is kept, so the static field holds no activity.
        appContext = context.applicationContext
        return Single.fromEmitter<InstanceIdResult> { emitter ->
            try {
                FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener(Executor { it.run() }, OnCompleteListener { task ->
                        val result = if (task.isSuccessful) task.result else null
                        if (result != null) {
                            emitter.onSuccess(result)
                        } else {
                            emitter.onError(task.exception ?: IllegalStateException("No instance id"))
                        }
                    })
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }.timeout(TOKEN_TIMEOUT_S, TimeUnit.SECONDS)
    }

    @JvmStatic
    fun optIn(session: MLNSession) = setOptedIn(session, true)

    @JvmStatic
    fun optOut(session: MLNSession) = setOptedIn(session, false)

    /**
     * Turns push on or off and stores the status under the key Persistence.getUserOptInStatus
     * reads after the legacy key is gone (2 = opted out silences the notification channels).
     */
    private fun setOptedIn(session: MLNSession, optedIn: Boolean) {
        // Does nothing while the push module is not loaded.
        MobileLocalNews.getPushModule()?.pushManager?.setPushEnabled(optedIn)
        // Before any getInstanceId call there is no context. Push is still switched and the event
        // still recorded, but the status is not stored.
        appContext?.let {
            Persistence.setUserOptInStatus(
                MobileLocalNews.getSharedPreferences(it),
                if (optedIn) OPTED_IN else OPTED_OUT
            )
        } ?: Timber.w("Push opt-in status not stored: no context yet")
        session.recordEvent(
            session.eventFactory.createInternalEvent("Push", if (optedIn) "opted in" else "opted out")
        )
    }
}
