/*
 * Builds a chooser that offers gallery picking, plus camera capture entries in some cases, and
 * hands it to callback on mainDispatcher. Camera entries are added only when the device has any
 * camera and the CAMERA permission is not held.
 */
package com.dorderio.core.util

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Parcelable
import android.provider.MediaStore
import androidx.annotation.StringRes
import com.dorderio.core.base.getTextResource
import kotlinx.coroutines.withContext

internal suspend fun ImageProvider.Companion.fromCameraAndGalleryBody(
    context: Context,
    @StringRes titleId: Int,
    callback: (Intent) -> Unit
) {
    val cameraIntents: List<Intent>

    with(context.packageManager) {
        cameraIntents = if (
            hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
            !Logger2.hasPermission(
                context,
                Manifest.permission.CAMERA
            )
        ) {
            // Above Q, one generic camera intent is used. At Q or below, there is one intent for
            // each activity that resolves ACTION_IMAGE_CAPTURE, and each is pinned to that
            // activity's component and package.
            if (SDK_INT > Build.VERSION_CODES.Q) {
                val camera1 = getCameraIntent()
                listOf(camera1)
            } else {
                val intents = queryIntentActivities(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0)
                intents.map { rInfo ->
                    getCameraIntent().apply {
                        component = ComponentName(
                            rInfo.activityInfo.packageName,
                            rInfo.activityInfo.name
                        )
                        `package` = rInfo.activityInfo.packageName
                    }
                }

            }
        } else emptyList()
    }

    // Camera intents go in EXTRA_INITIAL_INTENTS so the chooser lists them next to the picker
    // targets. With none, a plain picker chooser is built.
    val i =
        if (cameraIntents.isNotEmpty()) Intent.createChooser(
            getPickerIntent(false),
            getTextResource(titleId)
        ).putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            cameraIntents.toTypedArray<Parcelable>()
        )
        else Intent.createChooser(
            getPickerIntent(false),
            getTextResource(titleId)
        )

    // The callback runs on mainDispatcher, whatever dispatcher the caller was on.
    withContext(mainDispatcher) {
        callback(i)
    }
}
