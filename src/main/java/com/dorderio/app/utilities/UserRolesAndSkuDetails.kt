/*
 * Top-level helpers that match layout formats to a size, fit sizes into containers, read Play
 * Billing trial details, send payment requests and copy the server's role list into preferences.
 * Size matching and scaling convert units through toPixels, fromPixels and scaleInto.
 * getRecyclerItemSize works out a cell area from a RecyclerView and passes it to createScaledSize.
 * updateUserRoles reads the "roles" array from a response and sets or removes one boolean
 * preference flag per role.
 */
package com.dorderio.app.utilities

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.Size
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.prefs
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putStringSet
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.remove
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.lifecycleScope
import com.dorderio.core.util.parseIntOrNull
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.LinkedHashSet
import java.util.regex.Pattern
import kotlin.math.abs
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject



val pronounPattern: Pattern = Pattern.compile("\\b(i|I)\\b")
/**
 * Matches an uppercase X with at most one digit before it, so "X" and "3X" match and in "12X" only
 * "2X" matches.
 */
val multiplierPattern: Pattern = Pattern.compile("\\d{0,1}X")


fun italic(style: String): Boolean = style.equals("italic", ignoreCase = true)

/**
 * A format is kept when both its dimensions, converted into the requested unit, differ from the
 * size by less than one pixel's worth. Formats whose campaign is a stationery item id are dropped.
 * For example, with unit "px" a 1080px-wide format matches a width of 1080.5 but not 1081.2.
 */
fun getFormatsMatchingSize(size: Size, unit: String = "px", layoutFormats: List<LayoutFormat> = Dorderio.formatsRepository.layoutFormats, formatSections: List<FormatCategory> = Dorderio.formatsRepository.currentFormatSections, dpi: Float = 96f): ArrayList<LayoutFormat> {
    Logger2.log("getFormatsMatchingSizeFromFormats size: $size")
    // The threshold is expressed in the target unit so it can be compared directly with the
    // converted format dimensions.
    val threshold = fromPixels(unit, 1f, dpi) // should be 1px
    val stationeryIds = formatSections.getStationeryItemIds()
    return layoutFormats.filterTo(ArrayList<LayoutFormat>()) {
        // Converting through pixels puts every format in the caller's unit; a format with a null
        // unit throws here.
        val formatWidth = fromPixels(unit, toPixels(it.unit!!, it.width, dpi), dpi)
        val formatHeight = fromPixels(unit, toPixels(it.unit!!, it.height, dpi), dpi)

        abs(size.currentWidth - formatWidth) < threshold && abs(size.currentHeight - formatHeight) < threshold &&
                (it.campaign == null || it.campaign !in stationeryIds)
    }.apply {
        // Sorting is skipped when there are zero or one matches, since order only matters among
        // several candidates.
        if (this.size > 1)
            sortWith(FormatMatchOrder::compare)
    }
}

/**
 * Forwards to handleResponse with the fourth argument fixed to false and the last two to null, so
 * callers only choose the title and background.
 */
fun processResponse(context: Context, joResponse: JSONObject, title: String? = null, background: Boolean = true) {
    handleResponse(context, joResponse, title, false, background, null, null)
}

fun startFileDownload(
    context: Context,
    url: String,
    localOutputPath: String? = null,
    callback: (status: Http.Status, File) -> Unit
) {
    // Runs in the context's lifecycle scope on the main dispatcher, and passes false as
    // downloadFile's fourth argument.
    context.lifecycleScope.launchOnMain {
        downloadFile(context, url, localOutputPath, false, callback)
    }
}

/**
 * Uses a new holder and a scale of 1.
 */
fun createScaledSize(width: Float, height: Float, targetWidth: Float, targetHeight: Float) = Size(0f, 0f).also {
    scaleInto(width, height, targetWidth, targetHeight, 1f, it)
}

/**
 * Returns null when the SKU is already purchased or when the period does not start with 'P'.
 */
fun SkuDetails.getFreeTrialDays(): Int? {
    if (sku in getPurchasedProducts())
        return null
    val s = freeTrialPeriod
    if (!s.startsWith('P'))
        return null

    // Only the first match for each unit letter counts; years, months and weeks become days at
    // 365, 30 and 7, and a part that does not parse adds 0.
    var days = 0

    val matcherYear = Pattern.compile("[0-9]+Y").matcher(freeTrialPeriod)
    if (matcherYear.find())
        days += matcherYear.group().parseIntOrNull()?.times(365) ?: 0

    val matcherMonth = Pattern.compile("[0-9]+M").matcher(freeTrialPeriod)
    if (matcherMonth.find())
        days += matcherMonth.group().parseIntOrNull()?.times(30) ?: 0

    val matcherWeek = Pattern.compile("[0-9]+W").matcher(freeTrialPeriod)
    if (matcherWeek.find())
        days += matcherWeek.group().parseIntOrNull()?.times(7) ?: 0

    val matcherDay = Pattern.compile("[0-9]+D").matcher(freeTrialPeriod)
    if (matcherDay.find())
        days += matcherDay.group().parseIntOrNull() ?: 0

    // A total of zero gives null, so callers see no trial.
    return days.takeIf { it > 0 }
}

fun JSONObject.processPayment(
    method: PaymentMethod,
    callback: (ApiResponse<*>) -> Unit
) {
    // The receiver JSON becomes the request body, and the result reaches callback through
    // completion. The `when` has no else branch, so any new PaymentMethod needs its own endpoint
    // here.
    FirestarterK<Any>(
        endpoint = when (method) {
            PaymentMethod.GOOGLE -> "payment/gateway/google-wallet/process"
            PaymentMethod.CARD, PaymentMethod.GOOGLE_PAY -> "payment/gateway/stripe/process"
        },
        params = toRequestBody(),
        env = ServerConfig.baseUrl(),
        completion = { callback(it) }
    )
}

/**
 * The result is written into scaledSizeHolder and returned, so callers can reuse one holder
 * instead of allocating a Size on each call.
 */
fun createScaledSize(originalSize: Size, containerSize: Size, scale: Float = 1f, scaledSizeHolder: Size = Size(0f, 0f)) = scaledSizeHolder.also {
    scaleInto(
        originalSize.currentWidth,
        originalSize.currentHeight,
        containerSize.currentWidth,
        containerSize.currentHeight,
        scale,
        scaledSizeHolder
    )
}

/**
 * Outside the company flow this is always true. Inside it, it is true only when
 * addons.my_designs.features contains "professional_print"; a null receiver or any missing level
 * gives false.
 */
fun JSONObject?.hasProfessionalPrintFeature(): Boolean {
    if (isInCompanyFlow) {
        this?.optJSONObject("addons")?.optJSONObject("my_designs")?.optJSONArray("features")?.toString()?.fromJsonOrNull<Set<String>>(object : TypeToken<Set<String>>() {}, "")?.also {
            if ("professional_print" in it) return true
        }

        return false
    }
    return true
}

@Throws(JSONException::class)
fun updateUserRoles(joResponse: JSONObject) {
    // With no roles array it returns early and leaves all existing flags as they were.
    val array = joResponse.optJSONArray("roles") ?: return
    // LinkedHashSet keeps the server's order and drops duplicate roles.
    val roles = (0 until array.length()).mapTo(LinkedHashSet<String>()) { array.getString(it) }
    prefs(null).putStringSet("prefsKeyRoles", roles)
    Logger2.d("USER ROLES UPDATED: $array - USING APP ${if (isInCompanyFlow) "IN COMPANY FLOW, COMPANY ID ${companyId()}" else "AS PERSONAL USER"}")

    // Each role either sets its flag or removes it, so a role the server has revoked clears the
    // stored flag.
    if ("ROLE_LIBRARY" in roles) {
        prefs(null).putBoolean("prefsKeyLibraryUnlocked", true)
        Logger2.log("LIBRARY UNLOCKED")
    } else
        prefs(null).remove("prefsKeyLibraryUnlocked")

    if ("ROLE_PRO" in roles) {
        prefs(null).putBoolean("prefsKeyProPlus", true)
        Logger2.log("PRO+ UNLOCKED")
    } else {
        prefs(null).remove("prefsKeyProPlus")
        // Losing PRO or PREMIUM always clears prefsKeyCancelledInApp, while losing PDF or VIDEO
        // clears it only in the PDF app or the video flavor.
        userPrefs.remove("prefsKeyCancelledInApp")
    }

    if ("ROLE_PREMIUM" in roles) {
        prefs(null).putBoolean("prefsKeyIsPremium295", true)
        Logger2.log("PREMIUM UNLOCKED")
    } else {
        prefs(null).remove("prefsKeyIsPremium295")
        userPrefs.remove("prefsKeyCancelledInApp")
    }

    if ("ROLE_PDF" in roles) {
        prefs(null).putBoolean("prefsKeyPdfUnlocked", true)
        Logger2.log("PDF UNLOCKED")
    } else {
        prefs(null).remove("prefsKeyPdfUnlocked")
        if (isPdfApp)
            userPrefs.remove("prefsKeyCancelledInApp")
    }

    if ("ROLE_VIDEO" in roles) {
        prefs(null).putBoolean("prefsKeyVideoUnlocked", true)
        Logger2.log("VIDEO UNLOCKED")
    } else {
        prefs(null).remove("prefsKeyVideoUnlocked")
        if (isVideoFlavor)
            userPrefs.remove("prefsKeyCancelledInApp")
    }

    // Skipped when microApp is null; the role names come from the enum name, e.g. "FOO" gives
    // "ROLE_FOO" and "ROLE_POWER_UP_FOO".
    microApp?.let { current ->
        if ("ROLE_%s".format(current.name) in roles) {
            prefs(null).putBoolean("prefsKeyProUnlocked", true)
            Logger2.log("IS PRO")
        } else {
            prefs(null).remove("prefsKeyProUnlocked")
            userPrefs.remove("prefsKeyCancelledInApp")
        }

        if ("ROLE_POWER_UP_%s".format(current.name) in roles) {
            prefs(null).putBoolean("prefsKeyPoweredUp", true)
            Logger2.log("POWERED UP")
        } else
            prefs(null).remove("prefsKeyPoweredUp")
    }

    // Per-app pro flags, independent of the app currently in use
    for (app in MicroApp.values()) {
        if ("ROLE_%s".format(app.name) in roles) {
            prefs(null).putBoolean("prefsKeyProUnlockedForApp_" + app.name, true)
            Logger2.log("IS $app PRO")
        } else
            prefs(null).remove("prefsKeyProUnlockedForApp_" + app.name)
    }
}

/**
 * The receiver is the key under launchData.pricing.subscriptions_android; if any level is missing,
 * defaultSkus is returned.
 */
fun String.subscriptionSkus(defaultSkus: List<String>): List<String> =
    Dorderio.launchData?.optJSONObject("pricing")?.optJSONObject("subscriptions_android")?.optJSONArray(this)?.toStringList() ?: defaultSkus

fun Recycler<*>.getRecyclerItemSize(
    originalSize: Size,
    rv: RecyclerView,
    scale: Float = 1f,
    widthMarginPx: Int = 0,
    heightMarginPx: Int = 0
): Size {
    // Any other layout manager, or none, is treated as vertical.
    val horizontal = ((rv.layoutManager as? LinearLayoutManager)?.orientation
        ?: (rv.layoutManager as? StaggeredGridLayoutManager)?.orientation) == LinearLayoutManager.HORIZONTAL

    // The span count divides only the cross axis, using integer division. For example, in a
    // vertical list 1000 wide with 20px padding on each side, two spans and a 16px margin, the
    // width is 960 / 2 - 16 = 464.
    val width = (if (horizontal) rv.width - rv.paddingLeft - rv.paddingRight else (rv.width - rv.paddingLeft - rv.paddingRight) / spanCount) - widthMarginPx
    val height = (if (horizontal) (rv.height - rv.paddingTop - rv.paddingBottom) / spanCount else rv.height - rv.paddingTop - rv.paddingBottom) - heightMarginPx

    return createScaledSize(originalSize, Size(width.toFloat(), height.toFloat()), scale)
}

val SkuDetails.availableIntroductoryPriceCycles: Int?
    get() = if (sku in getPurchasedProducts()) {
        null
    } else {
        introductoryPriceCycles
    }
