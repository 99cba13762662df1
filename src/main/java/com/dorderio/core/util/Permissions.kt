package com.dorderio.core.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/** Permission names the app asks for. */
object Permissions {
    const val CAMERA = Manifest.permission.CAMERA

    val STORAGE: Array<String> = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Read access to shared audio (the only media a picker of sounds needs). */
    val storage: String
        get() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
}

/** Read access to each kind of shared media; from Android 13 one permission per kind. */
object MediaPermissions {
    val imagePermission: String
        get() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

    val videoPermission: String
        get() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE

    val audioPermission: String
        get() = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

    val readImages: String get() = imagePermission
}

/** What a file handler screen needs to read its input. */
object RequiredPermissions {
    val READ_MEDIA: String get() = MediaPermissions.imagePermission

    val READ_VIDEO: String get() = MediaPermissions.videoPermission
}

/** Storage permissions can't be granted from Android 13 on, so they are left out there. */
private fun Array<out String>.applicable(): Array<String> =
    if (Build.VERSION.SDK_INT < 33) arrayOf(*this)
    else filter { it != Manifest.permission.READ_EXTERNAL_STORAGE && it != Manifest.permission.WRITE_EXTERNAL_STORAGE }.toTypedArray()

private fun Context.allGranted(permissions: Array<out String>): Boolean = permissions.applicable().all {
    ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
}

/** Whether the app's manifest asks for the permission. */
fun hasPermission(context: Context, permission: String): Boolean = try {
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        .requestedPermissions?.contains(permission) == true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

// ---- requests: true when every permission is granted already, else they are requested ----

@JvmName("requestPermissionsOf")
fun requestPermissions(activity: Activity, permissions: Array<out String>, requestCode: Int): Boolean {
    if (activity.allGranted(permissions)) return true
    ActivityPermissionRequest(arrayOf(*permissions), activity, requestCode).invoke()
    return false
}

@JvmName("requestPermissionsVararg")
fun Activity.requestPermissions(vararg permissions: String, requestCode: Int): Boolean =
    requestPermissions(this, permissions, requestCode)

fun Activity.requestPermissions(permissions: Array<out String>, requestCode: Int): Boolean =
    requestPermissions(this, permissions, requestCode)

@JvmName("requestPermissionsOf")
fun requestPermissions(fragment: Fragment, permissions: Array<out String>, requestCode: Int): Boolean {
    val context = fragment.context ?: return false
    if (context.allGranted(permissions)) return true
    FragmentPermissionRequest(arrayOf(*permissions), fragment, requestCode).invoke()
    return false
}

fun Fragment.requestPermissions(vararg permissions: String, requestCode: Int): Boolean =
    requestPermissions(this, permissions, requestCode)

fun Fragment.requestPermissions(requestCode: Int, vararg permissions: String): Boolean =
    requestPermissions(this, permissions, requestCode)

fun Fragment.requestPermissionsIfNeeded(permissions: Array<out String>, requestCode: Int): Boolean =
    requestPermissions(this, permissions, requestCode)

fun Activity.requestPermissionsIfNeeded(permissions: Array<out String>, requestCode: Int): Boolean =
    requestPermissions(this, permissions, requestCode)

fun Fragment.checkPermissions(vararg permissions: String, requestCode: Int): Boolean =
    requestPermissions(this, permissions, requestCode)

@JvmName("checkPermissionsOf")
fun checkPermissions(fragment: Fragment, permissions: Array<out String>, requestCode: Int): Boolean =
    requestPermissions(fragment, permissions, requestCode)

fun Fragment.ensurePermissions(vararg permissions: String, requestCode: Int): Boolean =
    requestPermissions(this, permissions, requestCode)

// ---- results ----

val IntArray.anyDenied: Boolean get() = isEmpty() || any { it != PackageManager.PERMISSION_GRANTED }

fun IntArray.anyDenied(): Boolean = anyDenied

@JvmName("anyDeniedOf")
fun anyDenied(grantResults: IntArray): Boolean = grantResults.anyDenied

fun permissionsDenied(grantResults: IntArray): Boolean = grantResults.anyDenied

/** See requestPermissions(fragment, permissions, requestCode): true when all are granted, else they are asked for. */
fun requestPermissionsFor(fragment: Fragment, permissions: Array<out String>, requestCode: Int): Boolean =
    requestPermissions(fragment, permissions, requestCode)

/** True when all [permissions] are granted, else they are asked for under [requestCode] (see requestPermissions). */
fun Fragment.requireAll(permissions: Array<out String>, requestCode: Int): Boolean = requestPermissions(this, permissions, requestCode)
