/*
 * Looks up platform services by casting the result of Context.getSystemService. Each service has a
 * plain function that takes a context, and the extension and property forms delegate to it. The
 * downloadManager property reads appContext() on every access.
 */
package com.dorderio.core.base

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager

// The system services callers reach under these names.

fun notificationManager(context: Context): NotificationManager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

val Context.notificationManager: NotificationManager get() = notificationManager(this)

/**
 * The JvmName keeps this extension from clashing on the JVM with the top-level
 * notificationManager(Context), which has the same static signature.
 */
@JvmName("notificationManagerOf")
fun Context.notificationManager(): NotificationManager = notificationManager(this)

fun downloadManager(context: Context): DownloadManager =
    context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

/** The download manager, reached through the application context. */
val downloadManager: DownloadManager get() = downloadManager(appContext())

fun connectivityManager(context: Context): ConnectivityManager =
    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

val Context.connectivityManager: ConnectivityManager get() = connectivityManager(this)
