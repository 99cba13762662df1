/*
 * Top-level helpers for the app. The largest, updateUserDetails, merges new user details into the
 * typed JSON detail array cached in preferences, then either stores the result locally or sends it
 * as a PATCH request and caches the returned user. The others format currency, check email
 * addresses, start a role refresh on a lifecycle scope, size Picasso requests to recycler items,
 * build share intents for a project, open the business upgrade screens and parse locales. The
 * mutable authToken is the only global state here, and updateUserDetails writes it just before its
 * request.
 */
package com.dorderio.app.utilities

import org.jetbrains.anko.intentFor
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.Purchase
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.UpgradeBusinessActivity
import com.dorderio.app.activity.UpgradeBusinessAsMemberActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.core.base.getPrefs
import com.dorderio.core.base.getString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.encodeWeb
import com.dorderio.core.util.getLifecycleScope
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.logException
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.core.util.withBrokenImageFallback
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.RequestCreator
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlin.math.max
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Global mutable value, overwritten by each updateUserDetails call that takes the request branch.
 */
@JvmField
var authToken: String? = null

/**
 * Default isUnlocked callback for updateUserRoles; it always returns true.
 */
@JvmField
val boolCallback: () -> Boolean = { true }

@JvmField
val urlPattern: Pattern = Patterns.WEB_URL

fun Context.updateUserDetails(
    details: Array<Pair<String, String>>,
    email: String? = null,
    password: String? = null,
    oldPassword: String? = null,
    nickname: String? = null,
    picture: String? = null,
    joParams: JSONObject = JSONObject(),
    onSuccess: ((ApiResponse<JSONObject>) -> Boolean)? = null,
    onLastRequest: (() -> Boolean)? = null
) {
    val sp = getUserPreferences()
    val cacheDetails = ArrayList<Pair<String, String>>().apply { addAll(details) }
    // Offline mode gives null. Otherwise the last language_code pair in details wins, and the
    // pending preference is the fallback; the empty string written to that preference after a
    // successful request counts as absent at the check below.
    val languageCode = if (isOfflineMode) null else details.findLast { (k, _) -> k == "language_code" }?.second ?: sp.getString("prefsKeyPendingLanguageCode", null)
    val countryCode = if (isOfflineMode) null else details.findLast { (k, _) -> k == "country_code" }?.second ?: sp.getString("prefsKeyPendingCountryCode", null)

    if (!languageCode.isNullOrEmpty()) {
        // A pending code is added only when details carries none, so an explicit value, even "",
        // takes priority.
        if (cacheDetails.none { (k, _) -> k == "language_code" })
            cacheDetails += Pair("language_code", languageCode)
    }

    if (!countryCode.isNullOrEmpty()) {
        if (cacheDetails.none { (k, _) -> k == "country_code" })
            cacheDetails += Pair("country_code", countryCode)
    }

    /**
     * Add updated values to cached details.
     *
     * @see Cache.updateDetails
     */
    val array =
        if (sp.contains("prefsKeyDetails")) JSONArray(sp.getString("prefsKeyDetails"))
        else JSONArray()

    // Backwards, so that removing an item keeps the remaining indices valid
    (0 until array.length()).reversed().forEach { i ->
        val arrayObject = array.getJSONObject(i)
        // optString returns "" for a missing type, and such entries are dropped in the else
        // branch.
        val key = arrayObject?.optString("type")

        if (!key.isNullOrEmpty()) {
            // Each detail pair is used at most once: the first match is removed from cacheDetails,
            // so duplicate keys or keys not yet in the array fall through to the append loop
            // below. For example, array [phone:"1", city:"A"] with details [city:"", phone:"2"]
            // leaves [phone:"2"].
            val index = cacheDetails.indexOfFirst { (k, _) -> k == key }

            if (index > -1) {
                val value = cacheDetails.removeAt(index).second

                if (value.isNotEmpty()) {
                    array.getJSONObject(i).put("content", value) // Update
                } else {
                    array.remove(i) // Remove
                }
            }
        } else {
            array.remove(i) // Remove
        }
    }

    // Value `""` means to remove the item
    cacheDetails.filter { (_, v) -> v.isNotEmpty() }.forEach { (k, v) ->
        array.put(
            JSONObject()
            .put("type", k)
            .put("content", when (k) {
                "country_code" -> v.toLowerCaseUS().removeSurrounding("\"")
                "language_code" -> v.removeSurrounding("\"")
                else -> v
            }))
    }
    // joParams now carries the merged list, and both branches below use it.
    joParams.put("details", array)

    // If isNotLoggedIn is false, no request is made: the merged details go straight to
    // Cache.updateDetails, and the callbacks get a synthesized 200 response built from joParams.
    if (!isNotLoggedIn) {
        Cache.updateDetails(joParams, array, sp)
        onSuccess?.invoke(ApiResponse(joParams, 200))
        onLastRequest?.invoke()
    } else {
        // This compares against the stored user_email, which is only rewritten in the completion
        // below after a successful response.
        val emailChanged = email != null && email != getPrefs(null).getString("user_email")
        val encodedPassword = password?.encodeWeb() ?: password
        val encodedOldPassword = oldPassword?.encodeWeb() ?: oldPassword

        if (email != null) joParams.put("email", email)
        if (password != null) joParams.put("password", encodedPassword)
        if (oldPassword != null) joParams.put("old_password", encodedOldPassword)
        if (nickname != null) joParams.put("nickname", nickname)
        if (picture != null) joParams.put("profile_picture", picture)

        authToken = getCountryCode()

        FirestarterK<JSONObject>(
            url = "business/users/me",
            body = joParams.toRequestBody(),
            server = ServerConfig.apiUrl(),
            method = MethodType.PATCH,
            completion = { r ->
                // The answer is the updated user; its details become the cached ones.
                if (r.success) r.body?.let { Cache.storeUser(it, userPrefs = sp) }
                if (r.success)
                    sp.edit().run {
                        if (emailChanged) putString("user_email", email)
                        // Writing "" rather than removing the key clears the pending code, because
                        // isNullOrEmpty skips it on the next call.
                        if (!languageCode.isNullOrEmpty()) putString("prefsKeyPendingLanguageCode", "")
                        if (!countryCode.isNullOrEmpty()) putString("prefsKeyPendingCountryCode", "")
                        apply()
                    }

                onSuccess?.invoke(r)
                onLastRequest?.invoke()
            }
        )
    }
}

/**
 * Starts from the default-locale currency format and swaps only the symbol, so grouping, decimals
 * and symbol position still follow the device locale.
 */
fun currencyFormat(symbol: String?): DecimalFormat {
    val c = NumberFormat.getCurrencyInstance() as DecimalFormat
    val s = c.decimalFormatSymbols
    s.currencySymbol = symbol
    c.decimalFormatSymbols = s
    return c
}

/**
 * matches() requires the whole string to be an address; surrounding text fails.
 */
fun String.isValidEmail() = Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun updateUserRoles(c: Context?, isUnlocked: () -> Boolean = boolCallback, onSuccess: ((user: Any?, teams: Any?, team: Any?) -> Unit)? = null, onError: ((Throwable, Any?) -> Unit)? = null) {
    (c?.getLifecycleScope())?.launch {
        updateUserRolesRequest(
            isUnlocked = isUnlocked,
            onSuccess = onSuccess,
            onError = onError
        )
    }
}

fun RequestCreator.applyImageSize(
    originalSize: Size,
    recycler: Recycler<*>,
    rv: RecyclerView = recycler.recyclerView,
    addToMaxWidth: Int = 0,
    addToMaxHeight: Int = 0,
    colorToHideBrokenImage: Int? = null,
    errorCanFit: Boolean = true
): Size {
    val size = recycler.getRecyclerItemSize(originalSize, rv, 1f, addToMaxWidth, addToMaxHeight)
    // Negative sizes are clamped to 0 here, but the unclamped size is returned.
    val width = max(0f, size.currentWidth)
    val height = max(0f, size.currentHeight)

    // One positive dimension is enough to resize; the broken-image fallback needs both, because
    // its bitmap is built from the size.
    if (width > 0 || height > 0)
        resizeTo(width, height).centerInside()

    if (width > 0 && height > 0)
        withBrokenImageFallback(createColorBitmapDrawable(rv.context, size, colorToHideBrokenImage), errorCanFit)

    return size
}

fun Project.createShareIntent(uris: List<Uri>, packageName: String?, mimeType: String): Intent {
    val isMultiple = uris.size > 1
    val subject = getString(R.string.hey_s_has_shared_a_design_with_you, getPrefs(null).getString("username"))
    // A non-blank description is used as is. Otherwise the text starts with shareMessage and a
    // blank line, or with nothing for raw PDFs and private projects, and ends with the
    // flow-specific promotion text.
    val text = (if (getDescription().isNullOrBlank()) null else getDescription()) ?: (when {
        isRawPdf || isPrivate -> ""
        else -> "$shareMessage\n\n"
    } + when {
        isInCompanyFlow -> "${getTextResource(R.string.create_templates_that_can_be_modified_by_anyone_etc)}\n${getTextResource(R.string.dorderio_com_enterprise)}"
        isPdfFlavor -> (if (isNotLoggedIn) "${getTextResource(R.string.stuck_with_pdfs_that_you_cannot_edit_q)}\n\n" else "") + "${getTextResource(R.string.change_add_or_remove_texts_fonts_images_colors_and_any_other_elements_of_any_pdf)}\n" +
                "\nAndroid: ${App.PDF_EDITOR.storeLink()}" +
                "\niOS: https://apps.example/pdf-editor"
        else -> getTextResource(R.string.create_your_own_stunning_designs_no_skills_needed)
    })

    return Intent(if (isMultiple) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).apply {
        setPackage(packageName)
        type = mimeType
        // Assigning flags replaces any others and lets the receiving app read the content URIs in
        // EXTRA_STREAM.
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        putExtra(Intent.EXTRA_TITLE, getTitle())
        putExtra(Intent.EXTRA_SUBJECT, subject)

        // Pinterest gets the text under its package-prefixed description extra instead of
        // EXTRA_TEXT.
        if (packageName == App.PINTEREST.packageName())
            putExtra("$packageName.EXTRA_DESCRIPTION", text)
        else
            putExtra(Intent.EXTRA_TEXT, text)

        // With an empty list no stream extra is added.
        when {
            isMultiple -> putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            uris.size == 1 -> putExtra(Intent.EXTRA_STREAM, uris.first())
        }
    }
}

fun emptyJsonObject() = JSONObject()

fun upgradeBusinessTo(context: Context?, reason: String, purchasesToReplace: List<Purchase>?) {
    // Only these two reasons make the upgrade screen finish the current toolbar activity.
    val canAfter = reason == "Use after expiry" || reason == "Use after trial"
    val intent =
        if (context == null || !(hasCompanySubscriptionDate || isCompanyExpired ||
                    reason == "Retention" || reason == "Change subscription" ||
                    reason.startsWith("Retention"))) {
            null
        } else if (isAdmin) {
            // Replaced purchases go to the admin screen as a JSON string, and null stays null.
            val json = purchasesToReplace?.let { toJson(object : TypeToken<List<Purchase>>() {}, it) }
            context.intentFor<UpgradeBusinessActivity>(
                "argReason" to reason,
                "PURCHASES_TO_REPLACE" to json
            )
        } else {
            context.intentFor<UpgradeBusinessAsMemberActivity>()
        }

    if (intent == null) return

    // Context is non-null here, because a null context always yields a null intent.
    val activity = context?.getToolbarActivity()
    if (canAfter && activity != null) {
        activity.startScreen(intent) {
            activity.finish()
        }
    } else if (context is Activity) {
        context.startActivityForResult(intent, 1122)
    } else {
        // Starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context?.startActivity(intent)
    }
}

/**
 * Keeps the first 220 characters plus "...", and appends "</pre>" whenever the original contains
 * it anywhere, so a 300-character input gives 223 or 229 characters.
 */
fun String.truncateHtml() = if (length > 220) "${substring(0, 220)}...${if (!contains("</pre>")) "" else "</pre>"}" else this

fun parseLocale(languageCode: String, country: String?): Locale? =
    try {
        val systemLocale = getSystemLocale()
        // The builder starts from the system locale, so any variant or extensions it has carry
        // over and only language and region are replaced.
        Locale.Builder()
            .setLocale(systemLocale)
            .setLanguage(languageCode.removeSurrounding("\"").substring(0, 2))
            .setRegion(
                when {
                    languageCode == "en_us" -> "US"
                    languageCode == "en" -> "GB"
                    languageCode == "zh_hant" -> "TW"
                    // These two values stand for no real country, so the system country is used
                    // instead.
                    country == "AP" || country == "O1" -> systemLocale.country
                    else -> (country ?: systemLocale.country)?.toUpperCaseUS()
                }
            ).build()

    } catch (e: Throwable) {
        // Coroutine cancellation is rethrown rather than logged as an invalid locale.
        if (e is CancellationException)
            throw e

        logException(Exception("Invalid locale: $languageCode $country", e))
        null
    }
