package com.dorderio.core.base

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

/**
 * Keeps the application context that setup() and refreshResources() pass in, for code that works
 * without a context of its own (preferences, resources).
 */
object ResourcesObserver {
    @Volatile
    internal var applicationContext: Context? = null
        private set

    fun onResourcesUpdated(context: Context) {
        applicationContext = context.applicationContext ?: context
    }
}

/** The application context, or null before setup(). */
val appContextOrNull: Context? get() = ResourcesObserver.applicationContext

/** The application context; throws before setup() has run. */
fun appContext(): Context = checkNotNull(ResourcesObserver.applicationContext) { "setup() has not run yet" }

fun Context.updateResources() = updateResources(this)

fun Context.refreshResources() = refreshResources(this)

/** The version code of the running app. */
val appVersionCode: Long
    get() = appContext().let { PackageInfoCompat.getLongVersionCode(it.packageManager.getPackageInfo(it.packageName, 0)) }

// PACKAGE ============================

val appPackageName: String get() = packageName

val appPackage: String get() = packageName

val ownPackageName: String get() = packageName

val appId: String get() = packageName

// SESSION COUNTS =====================
// Kept by SessionListener: activityStarts counts created activities, activityStops started ones.

val activitiesCreated: Int get() = activityStarts

val activityCount: Int get() = activityStarts

val activitiesVisible: Int get() = activityStops

// DEVICE =============================

/** The mobile network operator's name, null until known. */
val carrierName: String? get() = networkOperatorName

/** The device's id (see setup()), null until known. */
val uniqueId: String? get() = deviceId

fun getChromeVersion(): Int = chromeVersion

// FOLDERS ============================
// The app's internal files and cache folders, as set by setup().

val cacheFolder: File get() = cacheDir

val appCacheDir: File get() = cacheDir

val appCacheFolder: File get() = cacheDir

val cacheDirCompat: File get() = cacheDir

val imageCacheDir: File get() = cacheDir

val filesFolder: File get() = filesDir

val filesDirSafe: File get() = filesDir

val internalFilesDir: File get() = filesDir

val appFilesDir: File get() = filesDir

val storageDir: File get() = filesDir

/** [getExternalPublicDirectory] for this context. */
fun Context.getExternalPublicDirectory(type: String?): java.io.File = getExternalPublicDirectory(this, type)
