/*
 * Gathers shared helpers for screens built on the toolbar activity: a company picker dialog that
 * switches the active company or starts workspace creation, and preference readers for social
 * targets and pending conversion statuses that decide whether to check for notifications. Font
 * helpers normalise free-form style names into display names, CSS weight strings and weight
 * aliases, and getFontWeightVariants builds on toFontWeightCss. Image URL helpers swap one known
 * size or sub-path segment for another. The helpers share no state of their own beyond the user
 * preferences and cache they read.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.utilities.test.companyPicker
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.get
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger
import com.dorderio.core.util.alertCompatSelector
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.util.toJsonRequestBody as toRequestBody
import com.dorderio.presentations.R
import com.google.android.material.button.MaterialButton
import com.google.gson.reflect.TypeToken
import com.pixplicity.sharp.Sharp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import org.jetbrains.anko.internals.AnkoInternals
import okhttp3.OkHttpClient
import org.json.JSONObject


/**
 * Lists the cached companies plus the default company in a selector. The neutral button leads into
 * workspace creation, and onChange is forwarded to the switch as its success callback.
 */
fun ToolbarActivity.changeCompany(onChange: (() -> Boolean)?) {
    val companies = Cache.companies.orEmpty() + getDefaultCompany()

    if (companies.isEmpty()) {
        showOpenPastProjectsAd()
    } else {
        ContextThemeWrapper(this, R.style.CompanyPickerDialog)
        .alertCompatSelector(getTextResource(R.string.log_in_as_user_of), companies.map { it.name }) { which ->
            val company = companies[which]

            // Picking the company that is already active does nothing, so no switch or callback
            // happens.
            if (company.companyId != activeCompanyId)
                changeCompany(company.companyId, emptyArray(), company, onSuccess = onChange)
        }
        .apply {
            neutralPressed(R.string.create_workspace) {
                // When the active id is already 1L, the setup screen opens directly with request
                // code 7003. Otherwise the app first switches to company 1L with the same
                // create-workspace extras.
                if (activeCompanyId == 1L) {
                    AnkoInternals.internalStartActivityForResult(this@changeCompany, AccountSetupActivity::class.java, 7003, arrayOf("argCreateWorkspaceFlow" to true, "argReason" to "Create workspace"))
                } else {
                    changeCompany(1L, arrayOf("argCreateWorkspaceFlow" to true, "argReason" to "Create workspace"), null)
                }
            }
        }
        .showCompat()?.let { dialog ->
            companyPicker.companyList.set(dialog.findViewById<View>(androidx.appcompat.R.id.select_dialog_listview))

            // The list view and the neutral button are registered in companyPicker only when
            // showCompat returns a dialog. If it returns null, nothing is registered.
            companyPicker.button.createWorkspace.set(dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.apply {
                isAllCaps = false
                (this as? MaterialButton)?.let {
                    // Doubles the existing icon padding, which only applies when the button is a
                    // MaterialButton.
                    it.iconPadding *= 2
                    it.setIconResource(R.drawable.ic_add_circle_outline_24dp)
                }
            })
        }
    }
}

/**
 * The inner call resolves to the aliased String extension, not to this JSONObject overload, so it
 * does not recurse.
 */
fun JSONObject.toRequestBody() = toString().toRequestBody()

/**
 * Does nothing when the fragment is not attached, because activity is then null.
 */
fun Fragment.showSignUpRequired(@StringRes messageRes: Int? = R.string.this_feature_requires_an_account_sign_up_for_free) {
    activity?.signUpRedirect(messageRes, null, null)
}

fun String.toFontStyleName(): String {
    // Lowercases with US rules and strips every character that is not a letter or digit. For
    // example, "Semi-Bold Italic" becomes "semibolditalic", which maps to "SemiBoldItalic".
    val style = toLowerCaseUS().replace("[^\\d\\p{L}]".toRegex(), "")

    val fontName = when(style) {
        "thin", "100", "hairline" -> "Thin"
        "thinitalic" -> "ThinItalic"
        "extralight", "200", "ultralight" -> "ExtraLight"
        "300", "light" -> "Light"
        "300italic", "lightitalic" -> "LightItalic"
        "regular", "normal", "400" -> "Regular"
        "italic", "400italic", "regularitalic", "normalitalic" -> "Italic"
        "medium", "500" -> "Medium"
        "500italic", "mediumitalic" -> "MediumItalic"
        "semibold", "demibold", "600" -> "SemiBold"
        "600italic", "demibolditalic", "semibolditalic" -> "SemiBoldItalic"
        "bold", "700" -> "Bold"
        "700italic", "bolditalic" -> "BoldItalic"
        "800" ,"extrabold" ,"extra" -> "ExtraBold"
        "800italic" ,"extrabolditalic" ,"extraitalic" -> "ExtraBoldItalic"
        "ultra" ,"heavy" ,"900" ,"black" -> "Black"
        "900italic" ,"ultraitalic" ,"heavyitalic" ,"blackitalic" -> "BlackItalic"
        "ultrablack" -> "Black"
        "extralightitalic" -> "ExtraLightItalic"
        "200italic" -> "ExtraLightItalic"
        "ultralightitalic" -> "ExtraLightItalic"
        "100italic" -> "ThinItalic"
        "hairlineitalic" -> "ThinItalic"
        "ultrablackitalic" -> "BlackItalic"
        else -> {
            // Any style without an exact match is logged and falls back to "Regular".
            Logger.d("UNPARSED VARIANT: $this")
            "Regular"
        }
    }

    return fontName
}

/**
 * The anonymous TypeToken subclass keeps the List<SocialTarget> element type for deserialisation.
 */
fun getSocialTargets(): List<SocialTarget>? = userPreferences.get("prefsKeySocialTargets", object : TypeToken<List<SocialTarget>>() {})

fun String.replaceImageSize(desiredSize: String): String {
    // If the URL already holds the desired segment, it is returned unchanged. Otherwise the first
    // known segment found, checked in the order listed, is replaced everywhere. For example,
    // ".../877/a.png" with "/344/" becomes ".../344/a.png".
    if (contains(desiredSize)) return this

    return when {
        desiredSize != "/1754/" && contains("/1754/") -> replace("/1754/", desiredSize)
        desiredSize != "/877/" && contains("/877/") -> replace("/877/", desiredSize)
        desiredSize != "/344/" && contains("/344/") -> replace("/344/", desiredSize)
        desiredSize != "/344x344/" && contains("/344x344/") -> replace("/344x344/", desiredSize)
        desiredSize != "/original/" && contains("/original/") -> replace("/original/", desiredSize)
        desiredSize != "/42x42/" && contains("/42x42/") -> replace("/42x42/", desiredSize)
        else -> this
    }
}

fun String.toFontWeightCss(isNormalized: Boolean): String {
    // With isNormalized true, the caller must already have lowercased the string and stripped
    // punctuation and spaces.
    val weight = if (isNormalized) this else trim().replace("[^\\d\\p{L}]".toRegex(), "").toLowerCaseUS()
    var isItalic: Boolean = false
    // Branch order matters because substrings overlap. "ultralight" reaches 200 before the "light"
    // check, "semibold" reaches 600 and "extrabold" reaches 800 before "bold", and "ultrabold"
    // contains "ultra" so it gives 900.
    val weightValue = when {
        weight.isEmpty() -> 400
        weight.contains("100") || weight.contains("thin") || weight.contains("hairline") -> 100
        weight.contains("200") || weight.contains("ultralight") || weight.contains("extralight") -> 200
        weight.contains("300") || weight.contains("light") -> 300
        weight.contains("400") || weight.contains("regular") || weight.contains("normal") || weight.contains("book") || weight.contains("roman") -> 400
        weight.contains("500") || weight.contains("medium") -> 500
        weight.contains("600") || weight.contains("semibold") || weight.contains("demibold") -> 600
        weight.contains("800") || weight.contains("extrabold") || weight.endsWith("extra") -> 800
        weight.contains("900") || weight.contains("black") || weight.contains("heavy") || weight.contains("ultra") -> 900
        weight.contains("700") || weight.contains("bold") || weight.endsWith("extra") -> 700
        else -> {
            Logger.d("UNPARSED STYLE: $weight")
            400
        }
    }
    // Italic is detected independently of the weight, including "oblique" through "obl". For
    // example, "Bold Oblique" becomes "boldoblique", which yields "700italic".
    isItalic = weight.contains("italic") || weight.contains("obl")
    return if(isItalic) "${weightValue}italic" else weightValue.toString()
}



suspend fun checkForNewNotifications(activity: Activity, hasPending: Boolean) {
    withContext(defaultDispatcher) {
        checkForNewNotifications(hasPending, activity)
    }
}


/**
 * Reads both stored statuses and reports pending work when either one is active. The stored value
 * "{}" counts as no status.
 */
suspend fun checkForPendingImportsAndConversions(activity: Activity) {
    val pdfImportStatus = try {
        userPreferences.getString("prefsKeyPdfImportStatus", null)
            ?.takeIf { it != "{}" }
            ?.let { fromJsonOrNull(it, object : TypeToken<ConversionStatus>() {}, "") }
    } catch (t: Throwable) {
        // Cancellation is rethrown so the caller's coroutine still stops. Other read or parse
        // failures are logged at level 6 and treated as no status.
        if (t is CancellationException) throw t
        Logger.log(6, t)
        null
    }

    val convertStatus = try {
        userPreferences.getString("prefsKeyConvertStatus", null)
            ?.takeIf { it != "{}" }
            ?.let { fromJsonOrNull(it, object : TypeToken<ConversionStatus>() {}, "") }
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        Logger.log(6, t)
        null
    }

    // Delegates through the suspend wrapper, which runs the overload taking (hasPending, activity)
    // on defaultDispatcher.
    checkForNewNotifications(
        activity,
        pdfImportStatus?.isActive == true || convertStatus?.isActive == true
    )
}

/**
 * Returns null on any failure while building the picture, except cancellation, which propagates.
 */
fun parseSvg(svgSource: Sharp) = try {
    svgSource.getSharpPicture()
} catch (e: CancellationException) {
    throw e
} catch (t: Throwable) {
    null
}

/**
 * Segments are tested in the listed order, and the first match is replaced wherever it occurs.
 * Without any known segment, ".com/repository/" gets the sub-path inserted, so "/web/" gives
 * ".com/web/repository/".
 */
fun String.replaceImageSubPath(subPath: String): String {
    if (contains(subPath)) return this

    return when {
        contains("/original/") -> replace("/original/", subPath)
        contains("/largeweb/") -> replace("/largeweb/", subPath)
        contains("/web/") -> replace("/web/", subPath)
        contains("/tab/") -> replace("/tab/", subPath)
        contains("/mobile/") -> replace("/mobile/", subPath)
        contains("/thumb/") -> replace("/thumb/", subPath)
        contains("/bigthumb/") -> replace("/bigthumb/", subPath)
        contains("/smallthumb/") -> replace("/smallthumb/", subPath)
        contains("/smallweb/") -> replace("/smallweb/", subPath)
        contains("/smalltab/") -> replace("/smalltab/", subPath)
        contains("/smallmobile/") -> replace("/smallmobile/", subPath)
        contains(".com/repository/") -> replace(".com/repository/", ".com$subPath" + "repository/")
        else -> this
    }
}

fun String.getFontWeightVariants(): ArrayList<String> {
    // The CSS weight drives the alias list. For example, "Bold Italic" gives "700italic" and then
    // ["700italic", "bolditalic"].
    val weightCss = toFontWeightCss(false)
    val variants = when(weightCss.removeSuffix("italic")){
        "100" -> listOf(weightCss, "Thin", "Hairline")
        "200" -> listOf(weightCss, "ExtraLight", "UltraLight")
        "300" -> listOf(weightCss, "Light")
        "400" -> listOf(weightCss, "Regular", "Normal")
        "500" -> listOf(weightCss, "Medium")
        "600" -> listOf(weightCss, "SemiBold", "DemiBold")
        "700" -> listOf(weightCss, "Bold")
        "800" -> listOf(weightCss, "ExtraBold", "Extra")
        "900" -> listOf(weightCss, "Black", "Heavy", "Ultra", "UltraBlack")
        else -> {
            Logger.d("UNPARSED WEIGHT: $weightCss")
            listOf("400", "Regular", "Normal")
        }
    }

    // Each alias is lowercased and stripped of any italic suffix, then given "italic" again only
    // when the parsed weight is italic.
    return  variants.map { variant ->
            variant.toLowerCaseUS().removeSuffix("italic") + (if(weightCss.endsWith("italic")) "italic" else "")
    } as ArrayList<String>
}

/**
 * Builds a new list, so an empty input gives an empty result.
 */
fun List<FormatCategory>.getStationeryItemIds(): ArrayList<Long> {
    val stationeryItemIds = arrayListOf<Long>()
    this.forEach { category ->
        category.type.let { type ->
            when (type) {
                "stationery_items" -> {
                    // Only categories of type "stationery_items" are kept, in list order.
                    // Categories without a numeric id are skipped.
                    category.id.toLongOrNull()?.let { stationeryItemIds.add(it) }
                }
            }
        }
    }

    return stationeryItemIds
}
