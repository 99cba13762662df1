package com.dorderio.core.base

import android.content.Intent

/** A link (an intent with data) that opened the app, to be handed on to another activity. */
class DeepLink private constructor(private val source: Intent) {
    /** A copy of the linking intent, with its action, data and extras. */
    fun intent(): Intent = Intent(source)

    companion object {
        /** The deep link [intent] carries, null if it carries no data. */
        fun fromIntent(intent: Intent?): DeepLink? = intent?.takeIf { it.data != null }?.let { DeepLink(it) }
    }
}
