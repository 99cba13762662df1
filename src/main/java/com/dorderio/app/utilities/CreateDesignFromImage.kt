/*
 * Creates a new design on the server sized from an image, then opens the editor on it. The
 * incoming size goes through fromPixels into the preferred unit and is clamped against that unit's
 * limits from sizeRepository. A separate copy is fitted to the screen in dp and is used only by
 * the editor. The request body holds the clamped size and, when one is set, the current folder.
 * Every UI step (progress, notice, editor, error) runs through withContext(mainDispatcher), and
 * any progress shown before an early return is hidden again.
 */
package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.dorderio.app.ServerConfig
import com.dorderio.app.network.isRecoverable
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Folder
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.putCachedResult
import com.dorderio.core.base.getResourcesConfiguration
import com.dorderio.core.base.getScreenSizeDp
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.roundToInt

suspend fun createDesignFromImage(
    backRemoverFlow: Boolean,
    size: Size?,
    sizeRepository: SizeRepository,
    designRepository: DesignRepository,
    preferredSizeUnit: String,
    fragment: Fragment,
    url: String?,
    item: Licenseable
) {
    // Locked background-remover flow stops here and sends no request.
    if (backRemoverFlow && !hasPlusOrCompanyAccess() && !isBackgroundRemoverFree())
        return withContext(mainDispatcher) {
            showRemoveBackgroundNotice(fragment)
        }

    withContext(mainDispatcher) {
        showMainProgress(fragment)
    }

    // The folder id is read once here, so the request, the project insert and the editor all use
    // the same id.
    val folderId = Folder.currentFolderId

    // A null size or no limit for the unit ends the call with no request sent.
    if (size == null) {
        withContext(mainDispatcher) {
            hideMainProgress(fragment)
        }
        return
    }

    var size1 = Size(
        fromPixels(preferredSizeUnit, size.currentWidth, 96f),
        fromPixels(preferredSizeUnit, size.currentHeight, 96f)
    )

    val sizeLimits = sizeRepository.sizeLimits

    val sizeLimit = sizeLimits.firstOrNull { it.unit == preferredSizeUnit } ?: run {
        withContext(mainDispatcher) {
            hideMainProgress(fragment)
        }
        return
    }

    val maxWidth = sizeLimit.maxWidth.toDouble()
    val maxHeight = sizeLimit.maxHeight.toDouble()

    // Oversized images are shrunk with fitSize against the unit maximums before the minimum check
    // runs.
    if (size1.currentWidth > maxWidth || size1.currentHeight > maxHeight)
        size1 = fitSize(size1.currentWidth, size1.currentHeight, maxWidth.toFloat(), maxHeight.toFloat())

    val minWidth = sizeLimit.minWidth.toDouble()
    val minHeight = sizeLimit.minHeight.toDouble()

    if (size1.currentWidth < minWidth || size1.currentHeight < minHeight) {
        // The scale-up uses the larger per-axis ratio, and a zero axis contributes 1. Example:
        // 50x200 with a minimum of 100x100 gives max(2, 0.5) = 2, so the size becomes 100x400.
        val scale = max(
            if (size1.currentWidth > 0f) minWidth.toFloat() / size1.currentWidth else 1f,
            if (size1.currentHeight > 0f) minHeight.toFloat() / size1.currentHeight else 1f
        )
        size1 = Size(
            size1.currentWidth * scale,
            size1.currentHeight * scale
        )
    }

    // Falls back to half the maximums when the size is still non-positive or when the scale-up
    // pushed an axis past a maximum, as 100x400 would with a maxHeight of 300.
    if (size1.currentWidth <= 0f || size1.currentHeight <= 0f || size1.currentWidth > maxWidth || size1.currentHeight > maxHeight)
        size1 = Size(
            maxWidth.toFloat() / 2f,
            maxHeight.toFloat() / 2f
        )

    val screenSizeDp = getScreenSizeDp(getResourcesConfiguration(), false, null)

    // Only the size passed to the editor is fitted to the screen in dp.
    val sizeScaledToScreen = if (size1.currentWidth > screenSizeDp.x || size1.currentHeight > screenSizeDp.y)
        fitSize(size1.currentWidth, size1.currentHeight, screenSizeDp.x.toFloat(), screenSizeDp.y.toFloat())
    else
        size1

    val companyId = activeCompanyId
    val sizeUnit = preferredSizeUnit
    // The design is created with the limited size, not the one scaled down to the screen
    val width = size1.currentWidth
    val height = size1.currentHeight

    // Pixel sizes are sent as rounded integers, and other units as the raw float values.
    val joParams = JSONObject().put(
        "custom_format", JSONObject()
            .put("width", if (sizeUnit == "px") width.roundToInt() else width)
            .put("height", if (sizeUnit == "px") height.roundToInt() else height)
            .put("unit", sizeUnit)
    )
    // A folder id of 0 sends no folder field.
    if (folderId != 0L) {
        joParams.put("folder", folderId)
    }

    val response = designRepository.apiClient.execute<JSONObject>(
        "brand/companies/%s/designs".format(companyId),
        joParams.toRequestBody(),
        ServerConfig.baseUrl,
        addDeviceDetails = true
    )

    withContext(mainDispatcher) {
        hideMainProgress(fragment)
    }

    // Only 201 with a body counts as created; the editor still opens if the project could not
    // be parsed.
    if (response.code == 201 && response.data != null) {
        val json = response.data as JSONObject
        val encodedId = json.getString("encoded_id")
        val createdProject = makeProjectFromJson(json)?.apply {
            markCreatedWithoutOpening()
        }
        createdProject?.let {
            // Caches the response JSON under the design's URL, but only when a project was built
            // from it.
            putCachedResult(
                ServerConfig.baseUrl + "brand/companies/%1\$s/designs/%2\$s".format(activeCompanyIdString, encodedId),
                json
            )

            withContext(mainDispatcher) {
                addProjectFromImage(fragment, it, folderId)
            }
        }

        withContext(mainDispatcher) {
            // The editor receives the screen-fitted size wrapped in a Ref.ObjectRef, along with
            // the encoded id and the flow arguments.
            openDesignEditorFromImage(fragment, encodedId, createdProject, folderId, backRemoverFlow, url, item, Ref.ObjectRef<Size>().apply { element = sizeScaledToScreen })
        }
    } else if (!userNeedsToGoOnline(fragment.activity)) {
        withContext(mainDispatcher) {
            showCreateDesignError(fragment, response.isRecoverable, "create_project_${response.code}")
        }
    }
}
