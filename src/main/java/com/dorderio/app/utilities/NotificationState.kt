package com.dorderio.app.utilities

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * Whether the user allows this app's notifications, as last checked (null before the first
 * check). Analytics endpoints opt out of messages unless this is true.
 */
@Volatile
var notificationsEnabled: Boolean? = null

/** Reads the system's notification setting for this app into [notificationsEnabled]. */
fun checkNotificationsEnabled(context: Context): Boolean =
    NotificationManagerCompat.from(context).areNotificationsEnabled().also { notificationsEnabled = it }
