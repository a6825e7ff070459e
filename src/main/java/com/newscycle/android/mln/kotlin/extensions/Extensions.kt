package com.newscycle.android.mln.kotlin.extensions

import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

/** [value] dp in pixels. */
fun Context.dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)

/**
 * Throws instead of returning null, so callers get a non-null Drawable, and a missing resource
 * fails here with its id in the message.
 */
fun Context.findDrawable(@DrawableRes id: Int): Drawable =
    ContextCompat.getDrawable(this, id) ?: throw IllegalArgumentException("No drawable $id")

/**
 * The message names the id's resource entry. getResourceName itself throws if the id is no
 * resource at all.
 */
fun <T : View> View.findView(@IdRes id: Int): T =
    findViewById<T>(id) ?: throw IllegalArgumentException("No view ${resources.getResourceName(id)} in $this")

/** The direct children of this group. */
fun ViewGroup.allChildren(): Array<View> = Array(childCount) { getChildAt(it) }

/**
 * False when the user turned the channel (or all of the app's notifications) off in the system.
 * A channel not created yet has not been turned off.
 */
@RequiresApi(Build.VERSION_CODES.O)
fun isChannelEnabled(manager: NotificationManager, channelId: String): Boolean {
    val channel = manager.getNotificationChannel(channelId)
    // The app-wide switch is checked along with the channel. A missing channel counts as enabled,
    // not as turned off.
    return manager.areNotificationsEnabled() &&
        (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE)
}
