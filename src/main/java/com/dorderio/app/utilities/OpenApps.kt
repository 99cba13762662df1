package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context

/*
 * Opening another app, or its store page when it is not installed, under the names callers use.
 * The work is done by redirectToApp / redirectTo and openInStore (StoreAndRedirects.kt).
 */

/** Opens [app] at [path] (as the same user), or its store page with [path] as the campaign. */
fun Activity?.openInApp(app: App, path: String, callback: (() -> Unit)? = null) =
    redirectToApp(app, path, callback = callback)

/** Opens [app] on its start screen, or its store page. */
fun Activity?.openApp(app: App) = redirectToApp(app)

@JvmName("openAppIn")
fun openApp(activity: Activity?, app: App) = activity.redirectToApp(app)

/** Opens the store page of [packageName]; [campaignContent] goes into the referrer. */
fun Context.openAppInStore(packageName: String, campaignContent: String? = null) =
    openInStore(packageName, campaignContent)

fun Context.openInPlayStore(packageName: String) = openInStore(packageName)

/** Sends the user to the store to install [packageName]; [callback] runs once the store opened. */
fun Context.installApp(packageName: String, campaignContent: String? = null, callback: (() -> Unit)? = null) =
    openInStore(packageName, campaignContent, callback)
