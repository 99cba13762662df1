/*
 * Collects top-level helpers that map media and pages to image requests, adjust bitmaps and
 * colors, and build intents and designs. The two preview loaders take a size from page dimensions
 * and fall back to a fixed 300 by 150 size when that is missing or not positive. Shared state
 * stays small: checkUnitFilter reads countryOverride, and addToCache fills
 * Cache.flatBusinessCategories. The suspend helpers run their work on defaultDispatcher through
 * withContext.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.base.recycler.isDestroyed
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.Cache
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Page
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.UnitFilter
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.ownPackageName
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.resizeForRecycler
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.withBrokenImageFallback
import com.dorderio.presentations.R
import com.onesignal.OneSignal
import com.squareup.picasso.RequestCreator
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/** Country used instead of the app locale's one when picking the automatic unit filter. */
@JvmField
var countryOverride: String? = null

/**
 * A confirmed extension is returned with a leading dot and skips the mapping below. Otherwise the
 * last four characters of the thumb URL (YouTube videos) or file URL are read: ".GIF" or ".png" in
 * any case gives ".png", and anything else, null included, gives ".jpg".
 */
fun fileExtension(photo: Media): String =
    photo.confirmedExtension?.let { ".$it" } ?:
        when (photo.type) {
            Media.typeYouTubeVideo -> photo.thumbUrl?.substring(photo.thumbUrl!!.length - 4)
            else -> photo.fileUrl?.substring(photo.fileUrl!!.length - 4)
        }.let { if (it.equals(".png", true) || it.equals(".gif", true)) ".png" else ".jpg" }

/**
 * Passes 96f as the third argument and converts the result with toInt.
 */
fun toPixels(unit: String, value: Float): Int = toPixels(unit, value, 96f).toInt()

/**
 * Walks the tree depth first, so each parent is added to the flat cache before its own
 * subcategories.
 */
fun List<BusinessCategory>.addToCache() {
    forEach {
        Cache.flatBusinessCategories.add(it)
        it.subcategories.addToCache()
    }
}

/**
 * Returns the receiver itself when no rotation or flip is asked for, or when memory runs out.
 * Otherwise it returns a new bitmap and recycles the source, so callers must switch to the
 * returned bitmap.
 */
fun Bitmap.rotate(angle: Int, isHorizontalFlip: Boolean = false, isVerticalFlip: Boolean = false): Bitmap {
    try {
        if (
            angle != 0 ||
            isHorizontalFlip ||
            isVerticalFlip
        ) {
            val matrix = Matrix().apply {
                setRotate(angle.toFloat(), width / 2f, height / 2f)
                // preScale puts the flip before the rotation, so mirroring happens in the image's
                // own axes about its centre.
                if (isHorizontalFlip)
                    preScale(-1f, 1f, width / 2f, height / 2f)
                if (isVerticalFlip)
                    preScale(1f, -1f, width / 2f, height / 2f)
            }

            return Bitmap.createBitmap(
                this,
                0,
                0,
                width,
                height,
                matrix,
                true
            ).also {
                // createBitmap may hand back the source object when nothing changes, and recycling
                // it then would break the returned bitmap.
                if (it != this)
                    recycle()
            }
        }
    } catch (e: OutOfMemoryError) {
        Logger2.log(Exception("Failed to rotate $width x $height bitmap by $angle degrees", e))
    }

    return this
}

fun initOneSignal() {
    OneSignal.getTags(OneSignalHandler())
}

/**
 * Gives the group the fixed id CUSTOM_FORMATS and a localized name.
 */
fun List<LayoutFormat>.createCustomFormatsGroup() = FormatCategory().apply {
    id = "CUSTOM_FORMATS"
    name = getTextResource(R.string.custom)
    formats = this@createCustomFormatsGroup
}

/** [createCustomFormatsGroup] in the argument form the format screens call it in. */
fun customFormatsCategory(formats: MutableList<LayoutFormat>): FormatCategory = formats.createCustomFormatsGroup()

/** Converts a BGR packed integer into an Android RGB color. */
fun rgbFromBgr(bgr: Int): Int {
    // Splits the value into bytes from the top down, assuming 0 to 0xFFFFFF. For example, 0x102030
    // gives b = 16, g = 32 and r = 48.
    val b = bgr / 0x000100_00
    val g = (bgr - b * 0x000100_00) / 0x00_0100
    val r = bgr - b * 65536 - g * 256
    return Color.rgb(r, g, b)
}

/** Loads a project preview sized for the recycler, using the first page's size unless [size] is given. */
fun RequestCreator.loadProject(
    project: Project,
    recycler: Recycler<*>?,
    rv: RecyclerView? = if (recycler != null && !recycler.isDestroyed) recycler.recyclerView else null,
    position: Int = 0,
    fade: Boolean = true,
    size: Size? = null
): Size? {
    // Without an explicit size, a project with no pages has no size, so no item size is computed
    // and null is returned.
    val originalSize = size ?: project.pages.firstOrNull()?.let { Size(it.width, it.height) }
    val itemSize = if (originalSize != null && recycler != null && rv != null)
        recycler.getRecyclerItemSize(originalSize, rv, 1f, position, 0)
    else
        null

    // A positive item size gets a placeholder of that size plus centerInside. Without one, a live
    // recycler still gets a 300 by 150 placeholder and recycler-based resizing. With no
    // RecyclerView, the request is left unchanged.
    if (itemSize != null && rv != null && itemSize.width > 0f && itemSize.height > 0f)
        withBrokenImageFallback(createColorBitmapDrawable(rv.context, itemSize, null), fade)
            .resizeTo(itemSize.width, itemSize.height)
            .centerInside()
    else if (recycler != null && rv != null)
        withBrokenImageFallback(createColorBitmapDrawable(rv.context, Size(300, 150), null), fade)
            .resizeForRecycler(recycler, rv, position, 0)

    return itemSize
}

fun checkUnitFilter() {
    // Only the AUTO filter is checked, and any other choice returns at once.
    if (paperUnitFilter != UnitFilter.AUTO) return

    try {
        val country = countryOverride ?: appLocale.country

        // US and Canadian locales map to US sizes and all others to international sizes. Events
        // are posted only when that filter lacks one of the current filter's units.
        if ((if (country == Locale.US.country || country == Locale.CANADA.country) UnitFilter.US_SIZES else UnitFilter.INTERNATIONAL_SIZES).units.asList().containsAll(paperUnitFilter.units.asList()))
            return

        Event("cmdNotifyFormatsChanged").postDelayed(0L)
        Event("cmdUnitFilterSelected", paperUnitFilter).postDelayed(0L)
    } catch (t: Throwable) {
        // Cancellation is rethrown so coroutine cancellation still propagates, and every other
        // failure is only logged.
        if (t is CancellationException) throw t
        Logger2.logWithPriority(6, t)
    }
}

/**
 * The default url uses the tablet flag of a ScreenFragment or DialogScreenFragment, or false
 * otherwise, and falls back to thumbUrl. The default size prefers the best large version, then
 * thumbSize.
 */
suspend fun Fragment.createDesignFromImage(
    designRepository: DesignRepository,
    repository: SizeRepository,
    licenseable: Licenseable,
    backRemoverFlow: Boolean = false,
    url: String? = licenseable.getBestThumbVersion(
        (if (this is ScreenFragment) isTablet else (this as? DialogScreenFragment)?.isTablet) == true
    )?.url ?: licenseable.thumbUrl,
    size: Size? = licenseable.getBestLargeVersion(null, true)?.size ?: licenseable.thumbSize,
    unit: String = "px"
) {
    withContext(defaultDispatcher) {
        createDesignFromImage(backRemoverFlow, size, repository, designRepository, unit, this@createDesignFromImage, url, licenseable)
    }
}

suspend fun Context.intentForOpening(file: File, excludeOwnApp: Boolean = true): Intent = withContext(defaultDispatcher) {
    val i = intentForOpening(file)

    // Without exclusion, the plain intent is returned and the system picks the handler.
    if (!excludeOwnApp)
        return@withContext i

    // One copy of the intent is pinned to each resolving package other than this app's.
    val apps = packageManager.queryIntentActivities(i, 0).map { it.activityInfo.packageName }
    val intents = apps.mapNotNull { packageName ->
        if (packageName != ownPackageName)
            intentForOpening(file).setPackage(packageName)
        else
            null
    }

    when {
        // A single other app is targeted directly, so no chooser is shown.
        intents.size == 1 -> intents.single()
        intents.isEmpty() -> {
            showToastRes(R.string.you_dont_have_any_apps_capable_of_opening_this_type_of_file)

            // When no other app can open the file, the same data, type and flags are offered as a
            // share intent instead.
            Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_STREAM, i.data)
                type = i.type
                flags = i.flags
            }
        }
        else -> Intent.createChooser(intents.first(), getTextResource(R.string.complete_action_using)).apply {
            // The first intent seeds the chooser, and the rest become extra initial choices.
            putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.drop(1).toTypedArray())
        }
    }
}

fun RequestCreator.loadPage(
    page: Page,
    recycler: Recycler<*>,
    rv: RecyclerView = recycler.recyclerView,
    position: Int = 0,
    headerCount: Int = 0,
    color: Int? = null,
    centerCrop: Boolean = true
) {
    // Each dimension falls back on its own, so a page of 0 by 400 is requested as 300 by 400.
    applyImageSize(
        Size(if (page.width > 0f) page.width else 300f, if (page.height > 0f) page.height else 150f),
        recycler,
        rv,
        position,
        headerCount,
        color,
        centerCrop
    )
}
