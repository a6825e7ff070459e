/*
 * Turns each Timber call at debug level or above into a Sentry breadcrumb through SentryManager.
 * Calls at error or assert level are also captured as a Sentry event carrying the first message
 * line, the tag as logger and the throwable. isLoggable drops verbose calls before log runs.
 */
package com.obdaro.android.mln.session.sentry

import android.util.Log
import io.sentry.Sentry
import io.sentry.event.Breadcrumb
import io.sentry.event.BreadcrumbBuilder
import io.sentry.event.Event
import io.sentry.event.EventBuilder
import io.sentry.event.interfaces.ExceptionInterface
import timber.log.Timber

/**
 * Planted by SentryManager.configureSentry: log lines from debug up become breadcrumbs, errors are
 * also sent as events.
 */
class SenTree : Timber.Tree() {

    override fun isLoggable(tag: String?, priority: Int) = priority >= Log.DEBUG

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Timber appends the stack trace to the message; the first line is the message itself.
        val line = message.substringBefore('\n')
        SentryManager.addBreadcrumb(BreadcrumbBuilder()
                .setType(Breadcrumb.Type.DEFAULT)
                .setLevel(breadcrumbLevel(priority))
                .setCategory(tag ?: "log")
                .setMessage(line)
                .build())
        // Error maps to Sentry's ERROR level and assert to FATAL. Warnings and lower levels stay
        // breadcrumbs only.
        if (priority >= Log.ERROR) {
            val builder = EventBuilder()
                    .withLevel(if (priority == Log.ASSERT) Event.Level.FATAL else Event.Level.ERROR)
                    .withMessage(line)
            if (tag != null) builder.withLogger(tag)
            if (t != null) builder.withSentryInterface(ExceptionInterface(t))
            Sentry.capture(builder)
        }
    }

    /**
     * Of the priorities isLoggable lets through, only ASSERT reaches the else branch, where it
     * becomes CRITICAL.
     */
    private fun breadcrumbLevel(priority: Int) = when (priority) {
        Log.DEBUG -> Breadcrumb.Level.DEBUG
        Log.INFO -> Breadcrumb.Level.INFO
        Log.WARN -> Breadcrumb.Level.WARNING
        Log.ERROR -> Breadcrumb.Level.ERROR
        else -> Breadcrumb.Level.CRITICAL
    }
}
