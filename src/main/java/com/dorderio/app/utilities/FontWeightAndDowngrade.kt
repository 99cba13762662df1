/*
 * Bundles standalone helpers that open screens and dialogs, map font style names to numeric
 * weights, build bitmap drawables and currency formatters, and keep small user preferences.
 * Several helpers share the `userPrefs` store: the downgrade route reads cancelled order ids from
 * it, the "do not show again" dialogs write their checkbox state into it, and the recent colours
 * list is rewritten in it on each addition. The image viewer helpers differ only in the flow flag
 * they pass to the same dialog.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.View
import androidx.activity.ComponentActivity
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.android.billingclient.api.Purchase
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.DowngradeActivity
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.activity
import com.dorderio.core.base.getList
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.resources
import com.dorderio.core.base.set
import com.dorderio.core.base.setBoolean
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.AsyncContext
import com.dorderio.core.util.logException
import com.dorderio.core.util.showCheckBoxDialog
import com.dorderio.core.util.showCheckBoxDialogRes
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toJsonWithType
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.dorderio.core.util.withArgs
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.Currency
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.intentFor
import org.json.JSONObject

// This file holds one part of the top-level functions of UtilsKt: purchase downgrade
// routing, font weight lookup, image viewer flows, "do not show again" dialogs, feedback and
// licence handling, bitmap drawables, aspect ratio paths, recent colours and currency formats.
// Members used here that are declared in other parts:
//   fun getRecentColors(): MutableList<Int>


fun openDowngradeActivity(givenContext: WeakReference<Context>, callback: (() -> Unit)?, purchase: List<Purchase>?) {
    // Stored cancelled order ids are read only when purchases exist; otherwise the filter below
    // uses an empty set and excludes nothing.
    val preferredCancelledOrderIds = if (!purchase.isNullOrEmpty()) userPrefs.getStringSet("prefsKeyCancelledOrderIds") else emptySet()
    // Prefer the first auto-renewing purchase whose order id is not a stored cancelled id, or else
    // the first purchase of all.
    val preferredPurchase = purchase?.firstOrNull { it.isAutoRenewing && it.orderId !in preferredCancelledOrderIds } ?: purchase?.firstOrNull()
    // The first product id of the chosen purchase is passed as "item". It is null when there is no
    // purchase or the purchase lists no products.
    val preferredItemId = preferredPurchase?.products?.firstOrNull()

    givenContext.get()?.let { context ->
        val activity = context.toolbarActivity
        // When a toolbar activity is found and `dismissProgressDialog` returns false, the function
        // returns without starting any screen.
        if (activity != null && !activity.dismissProgressDialog())
            return

        // The explicit list type token keeps the `Purchase` element type in the JSON. The value is
        // null when no purchases were given.
        val purchaseJson = purchase?.let { toJsonWithType(object : TypeToken<List<Purchase>>() {}, it) }
        val intent = context.intentFor<DowngradeActivity>("item" to preferredItemId, "PURCHASES_TO_REPLACE" to purchaseJson)
        // The callback route is tried only when a callback exists and a toolbar activity is found.
        // Otherwise `withCallback` is null and the fallbacks below run.
        val withCallback = if (callback != null) context.toolbarActivity?.startScreen(intent, callback) else null
        if (withCallback == null) {
            // `startActivityForResult` returns Unit, so this is null only when the context
            // resolves to no activity. In that case it launches with request code 1123 and the
            // in-app flag.
            val startedForResult = context.activity?.startActivityForResult(intent.putExtra("argFromInApp", true), 1123)
            if (startedForResult == null) {
                // Starting an activity from a context that is not an activity needs the new-task
                // flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }
}

/**
 * Matches are exact and case-sensitive, and an italic suffix does not change the weight.
 * "SemiBold" gives 600, while "SEMIBOLD" falls to the default of 400.
 */
fun getFontWeight(style: String) =
    when (style) {
        "ExtraLight",
        "ExtraLightItalic",
        "UltraLight",
        "UltraLightItalic",
        "extra_light",
        "extralight",
        "ultra_light",
        "ultralight" ->
            200
        "Light",
        "LightItalic",
        "light" ->
            300
        "Italic",
        "Normal",
        "NormalItalic",
        "Regular",
        "RegularItalic",
        "normal",
        "regular" ->
            400
        "Medium",
        "MediumItalic",
        "medium" ->
            500
        "DemiBold",
        "DemiBoldItalic",
        "SemiBold",
        "SemiBoldItalic",
        "demi_bold",
        "demibold",
        "semi_bold",
        "semibold" ->
            600
        "Bold",
        "BoldItalic",
        "bold" ->
            700
        "Extra",
        "ExtraBold",
        "ExtraBoldItalic",
        "ExtraItalic",
        "extra",
        "extra_bold",
        "extrabold" ->
            800
        "Black",
        "BlackItalic",
        "Heavy",
        "HeavyItalic",
        "Ultra",
        "UltraBlack",
        "UltraBlackItalic",
        "UltraItalic",
        "black",
        "heavy",
        "ultra",
        "ultra_black",
        "ultrablack" ->
            900
        "Hairline",
        "HairlineItalic",
        "Thin",
        "ThinItalic",
        "hairline",
        "thin" ->
            100
        else ->
            400
    }

/**
 * `argWaitForUpload` is true only for a non-empty preview URL. Null and "" both give false.
 */
fun ToolbarActivity.showImageViewerAddFlow(media: Media, previewUrl: String?) {
    val fragment: DialogScreenFragment = DialogScreen.IMAGE_VIEWER.create()
    fragment.withArgs(
        "item" to media.toJson(),
        "argAddFlow" to true,
        "argWaitForUpload" to !previewUrl.isNullOrEmpty(),
        "argPreviewUrl" to previewUrl
    )
    showDialog(fragment, false)
}

/**
 * Prefers the fragment's own snackbar and falls back to the hosting toolbar activity. When neither
 * applies, nothing is shown.
 */
fun Fragment.showRequestFailed() {
    (this as? ScreenFragment)?.showSnackbarRes(R.string.we_could_not_process_your_request_at_this_time)
        ?: (activity as? ToolbarActivity)?.showSnackbarRes(R.string.we_could_not_process_your_request_at_this_time)
}

/**
 * Both `put` calls return the receiver, so the result is this same object, ready for further
 * chaining.
 */
fun JSONObject.putRequestAndResponse(requestParams: JSONObject, response: ApiResponse<*>) =
    put("request_params", requestParams).put("response", response.raw)

/**
 * Delegates to `formatPrice` with no further arguments.
 */
fun Double.formatUsdPrice(): String = formatPrice()

/**
 * Same arguments as the add flow, except the flag passed is `argBackRemoverFlow`.
 */
fun ToolbarActivity.showImageViewerBackRemoverFlow(media: Media, previewUrl: String?) {
    val fragment: DialogScreenFragment = DialogScreen.IMAGE_VIEWER.create()
    fragment.withArgs(
        "item" to media.toJson(),
        "argBackRemoverFlow" to true,
        "argWaitForUpload" to !previewUrl.isNullOrEmpty(),
        "argPreviewUrl" to previewUrl
    )
    showDialog(fragment, false)
}

/**
 * The checkbox state is handed to `DoNotShowAgainListener` under `key`, and the checkbox starts
 * unchecked.
 */
fun Context.showDialogWithDoNotShowAgain(
    key: String,
    title: String?,
    message: String? = "",
    setup: (AlertBuilder<AlertDialog>.(View) -> Unit)?
) =
    showCheckBoxDialog(getTextResource(R.string.do_not_show_this_again), title, message, false, setup, DoNotShowAgainListener(key))

fun showLicenseFeedback(
    asyncContext: AsyncContext<Activity>,
    licenseRequestBody: JSONObject,
    response: ApiResponse<*>,
    message: String,
    e: Throwable
) {
    // Runs only while the activity behind the weak reference is still alive; otherwise nothing
    // happens.
    asyncContext.weakRef.get()?.let { activity ->
        activity.showFeedbackForm(
            attachLogs = true,
            showFeedback = { details: JSONObject ->
                details.put("message", message).put("error", e.toString())
                    .putRequestAndResponse(licenseRequestBody, response)
            }
        )
    }
}

fun createColorBitmapDrawable(context: Context?, size: Size, @ColorInt color: Int?): BitmapDrawable? {
    // A non-positive dimension returns null before any allocation. A width of 0.5 passes this
    // check but truncates to 0, so `createBitmap` throws, and the catch below logs the error and
    // returns null.
    if (!(size.getCurrentWidth() > 0f && size.getCurrentHeight() > 0f)) return null
    return try {
        val bitmap = Bitmap.createBitmap(
            size.getCurrentWidth().toInt(),
            size.getCurrentHeight().toInt(),
            Bitmap.Config.ARGB_8888
        )

        // With a null colour, the new ARGB_8888 bitmap stays fully transparent.
        if(color != null) {
            val canvas = Canvas(bitmap)
            canvas.drawColor(color)
        }
        // Fall back to the application resources when no context is given
        val res = context?.resources ?: resources!!
        BitmapDrawable(res, bitmap)
    } catch (t: Throwable) {
        // Cancellation is rethrown so coroutine cancellation still propagates; every other error
        // is logged and yields null.
        if (t is CancellationException) throw t
        logException(6, t)
        null
    }
}

fun getAspectRatioPath(drawableWidth: Double?, drawableHeight: Double?, limit: Double): String {
    // The ratio must be strictly above the limit. For example, 1600 by 900 gives about 1.78, which
    // is above 1.5 and returns "/877/". A ratio equal to the limit, a null dimension or a
    // non-positive dimension returns "/344/".
    return if(drawableWidth != null && drawableHeight != null && drawableWidth > 0 && drawableHeight > 0 && drawableWidth / drawableHeight > limit)
        "/877/"
    else
        "/344/"
}

/**
 * The checkbox result is stored as a boolean under `key`. When no title is given, the default
 * title repeats the checkbox label.
 */
fun ComponentActivity.showDoNotShowAgainDialog(
    key: String,
    @StringRes titleStringRes: Int = R.string.do_not_show_this_again,
    @DrawableRes iconStringRes: Int? = null,
    setup: (AlertBuilder<AlertDialog>.(View) -> Unit)
) =
    showCheckBoxDialogRes(R.string.do_not_show_this_again, titleStringRes, iconStringRes, false, setup) { doNotShowAgain ->
        userPrefs.setBoolean(key, doNotShowAgain)
    }

fun addRecentColor(@ColorInt color: Int) {
    // Works on a copy and removes any earlier occurrence before inserting at the front, so each
    // colour appears once with the newest first. For example, [red, blue] plus blue gives [blue,
    // red]. No size limit is applied here.
    getRecentColors().toMutableList().let { colors ->
        colors.remove(color)
        colors.add(0, color)
        userPrefs.set("userPrefsKeyRecentColors", colors, object : TypeToken<List<Int>>() {})
    }
}

fun getCurrencyFormat(currencyCode: String?): NumberFormat {
    // The app locale decides symbol placement and separators, while the currency decides the
    // symbol. A null code falls back to "USD", and `Currency.getInstance` throws for an unknown
    // code.
    val formatter = NumberFormat.getCurrencyInstance(getAppLocale())
    formatter.currency = Currency.getInstance(currencyCode ?: "USD")
    return formatter
}
