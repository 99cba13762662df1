package com.dorderio.core.util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import org.jetbrains.anko.AlertBuilder
import org.json.JSONObject

/*
 * Call forms that the app's start (Dorderio, LandingActivity) uses and that this package did not
 * yet declare. Each one leads to the helper that already does the job.
 */

/** [json]'s string [name], or [fallback] when it is missing or null. The argument order is the one Dorderio's push handling uses. */
fun optStringNull(name: String, fallback: String?, json: JSONObject): String? = json.optStringNull(name, fallback)

/** A drawable resource request that runs before the others (loadAsap for a resource id). */
fun loadAsap(@DrawableRes resourceId: Int, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator =
    loadResource(resourceId).priority(priority)

/** An AppCompat alert with a text message and title (alertCompat given strings, not ids). */
fun Context.alertCompat(
    message: String,
    heading: String? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? = alertCompatMessage(message, heading, init)

/**
 * Whether the theme of [context] draws its screens on a dark background: the theme's background
 * colour has a luminance below one half.
 */
fun isDarkBackground(context: Context): Boolean {
    val value = TypedValue()
    if (!context.theme.resolveAttribute(android.R.attr.colorBackground, value, true))
        return false

    val color = when {
        value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT -> value.data
        value.resourceId != 0 -> ContextCompat.getColor(context, value.resourceId)
        else -> return false
    }

    return ColorUtils.calculateLuminance(color) < 0.5
}
