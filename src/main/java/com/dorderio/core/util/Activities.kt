package com.dorderio.core.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatDelegate
import com.dorderio.core.R
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.readString
import com.dorderio.core.base.writeString

/*
 * Whole-app and per-activity setup steps that the application and the base activity run.
 */

/**
 * Applies the day/night mode. With [fromSettings] it is the theme setting (a string, "-1" = follow
 * the system; a stored "0" is rewritten to "-1"), else the app follows the system.
 */
@Suppress("UNUSED_PARAMETER")
fun setDayNightMode(context: Context, fromSettings: Boolean) {
    var mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM

    if (fromSettings) {
        val prefs = defaultPrefs(null)
        mode = prefs.readString(R.string.prefsKeyTheme, "-1").toIntOrNull() ?: AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM

        if (mode == 0) {
            prefs.writeString(R.string.prefsKeyTheme, "-1")
            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
    }

    AppCompatDelegate.setDefaultNightMode(mode)
}

/**
 * Sets how the activity shows in the recent apps list: its label, with [color] as the header
 * colour, or the theme's primary colour when null.
 */
fun setupActivity(activity: Activity, @ColorInt color: Int?) {
    val label = activity.title?.toString() ?: activity.applicationInfo.loadLabel(activity.packageManager).toString()
    val headerColor = (color ?: primaryColor(activity)) or 0xFF000000.toInt()

    try {
        activity.setTaskDescription(
            if (Build.VERSION.SDK_INT >= 33) ActivityManager.TaskDescription.Builder().setLabel(label).setPrimaryColor(headerColor).build()
            else @Suppress("DEPRECATION") ActivityManager.TaskDescription(label, null, headerColor)
        )
    } catch (e: RuntimeException) {
        logException(5, e)
    }
}
