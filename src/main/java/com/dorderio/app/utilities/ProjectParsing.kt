/*
 * Gathers app-level helpers: picking an asset library, showing or hiding the system bars, tinting
 * drawables, starting the upgrade or limited-offer flow, and rebuilding a Project from server
 * JSON. The core path is makeProjectFromJson. It first rewrites the raw JSON in place: it pushes
 * format fields and animation metadata into each page and renames ids. It then turns the JSON into
 * Project and Page objects with Gson TypeTokens and fills in derived fields. startUpgradeActivity
 * chooses a retention or repeat offer and tries showLimitedOffer before it opens UpgradeActivity.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Bundle
import android.view.View
import com.dorderio.core.util.ColorUtils2 as ColorUtils
import com.android.billingclient.api.Purchase
import com.dorderio.app.Dorderio
import com.dorderio.app.FileHandlerActivity
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.Project
import com.dorderio.app.model.Page
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.cacheDir
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.editor
import com.dorderio.core.base.forUser
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getLuminance
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.getThemeColor
import com.dorderio.core.base.isChromebook
import com.dorderio.core.base.isTablet
import com.dorderio.core.base.putJson
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.alertCompatSelector
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.getUriFromIntent
import com.dorderio.core.util.jsonArrayContains
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.setFullScreenUi
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toLowerCaseLocale
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import org.jetbrains.anko.internals.AnkoInternals
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun Context.selectBrandKitContext(callOnDismiss: Boolean, basedOn: BrandKitContext, callback: BrandKitContext.() -> Unit) {
    // Records whether an option was picked, so the dismiss listener runs the callback with basedOn
    // unchanged only when the dialog closes without a choice, never as a second call after a
    // selection.
    var reacted = false

    val dlg = alertCompatSelector(
        getTextResource(R.string.choose_asset_library),
        listOf(R.string.my_assets, R.string.workspace_assets).map { getTextResource(it) },
    ) { i ->
        reacted = true
        // Index 1 is the second option (workspace assets), so toVariant gets true only for it and
        // false for "my assets".
        basedOn.toVariant(i == 1).callback()
    }.showAlert()

    // When showAlert returns null, there is no dismiss fallback and the callback runs only on a
    // selection.
    if (callOnDismiss && dlg != null)
        dlg.setOnDismissListener { if (!reacted) basedOn.callback() }
}

fun Context.showUpgradeFlow(reason: String) { upgradeBusinessTo(this, reason, null) }

/**
 * Reads the "argProject" string extra and parses it with Project.fromExtra; yields null when the
 * extra is absent.
 */
val Intent.project
    get() = getStringExtra("argProject")?.let { Project.fromExtra(it) }

/**
 * By default, full is true only on tablets that are neither large tablets nor Chromebooks; on
 * large tablets the function does nothing.
 */
fun ToolbarActivity.applyImmersiveMode(full: Boolean = !isLargeTablet && isTablet && !isChromebook(this), secondScreen: Boolean = true, forceMainUi: Boolean = false) {
    if (!isLargeTablet) {
        if (full && !isLandscape) {
            // Clear the full screen and immersive flags so the system bars show again
            val visibility = window.decorView.systemUiVisibility
            // ANDing with the inverted mask clears just these six flags and keeps any other
            // visibility bits already set.
            window.decorView.systemUiVisibility =
                visibility and (View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY).inv()
        } else
            setFullScreenUi(secondScreen, !full || forceMainUi)
    }
}

fun setDrawableBackgroundColor(
    drawable: Drawable,
    color: Int,
    oppositeColor: Int,
    context: Context? = null,
    solid: Boolean = false,
    alpha: Int = 255
) {
    // Replaces the colour's alpha with the given alpha (0–255), so every branch below paints with
    // the same transparency.
    fun setAlpha(color: Int) = ColorUtils.withAlpha(color, alpha)

    // Each drawable is mutated before it is changed, so other drawables loaded from the same
    // resource keep their shared colour state.
    when (drawable) {
        is ShapeDrawable -> (drawable.mutate() as ShapeDrawable).apply {
            paint.color = setAlpha(color)
            if (!solid)
                paint.strokeWidth = 2f
        }
        is GradientDrawable -> (drawable.mutate() as GradientDrawable).apply {
            setColor(setAlpha(color))

            if (!solid) {
                // borderColor holds a stroke width in pixels: 1dp when the tinted colour and
                // oppositeColor differ in luminance by less than 0.1, otherwise 0. For example,
                // 0.95 against 1.0 gives 0.05 and a 1dp border.
                val borderColor = if (abs(getLuminance(setAlpha(color)) - getLuminance(oppositeColor)) < 0.1)
                    dpToPx(1).toInt() else 0

                // The stroke colour comes from the theme's colorStroke attribute, with gray4 as
                // the fallback.
                setStroke(borderColor, context.getThemeColor(R.attr.colorStroke, getColorRes(R.color.gray4, context)))
            }
        }
        is ColorDrawable -> (drawable.mutate() as ColorDrawable).apply {
            this.color = setAlpha(color)
        }
        else -> Logger2.log("Not a valid background type")
    }
}

fun Context?.startUpgradeActivity(
    reason: String,
    allowLimitedOffer: Boolean = true,
    proPlus: Boolean = reason.contains("Use paid") || reason.contains("Remove background"),
    purchases: List<Purchase>? = null,
    maximiseForUpgrade: Boolean = false,
    productLine: String? = null
) {
    // Brand kit reasons (case-insensitive) use 6002, all others 1122. The same number goes to
    // showLimitedOffer and serves as the activity request code.
    val reasonId = if (reason.contains("brand kit", true)) 6002 else 1122

    // Users with existing purchases, or reasons about changing or retaining a subscription, get
    // the retention offer; everyone else gets the repeat offer. Either load may yield null.
    val offer = if (!purchases.isNullOrEmpty() || reason == "Change subscription" || reason.contains("Retention"))
        LimitedOffer.loadRetentionOffer()
    else
        LimitedOffer.loadRepeatOffer()

    // offerType stays null when no offer loaded, and is "upgradeScrollable" only if the offer
    // lists that type.
    val offerType = offer?.let { if (it.types.contains("upgradeScrollable")) "upgradeScrollable" else "upgrade" }

    // Nothing happens at all when there is no context or upgrades are blocked.
    if (this != null && !isUpgradeBlocked) {
        if (allowLimitedOffer && canShowLimitedOffer()) {
            var eventReason = reason

            // Event names are rewritten only when purchases exist. For example, "Retention" with
            // one purchase is logged as "Retention offer".
            if (!purchases.isNullOrEmpty()) {
                if (reason == "Retention")
                    eventReason = "Retention offer"
                else if (reason == "Change subscription")
                    eventReason = "Change subscription offer"
            }

            // A shown limited offer replaces the upgrade screen entirely.
            if (showLimitedOffer(this, offer, eventReason, reasonId, offerType, purchases = purchases))
                return
        }

        val intent = AnkoInternals.createIntent(
            this,
            UpgradeActivity::class.java,
            "argReason" to reason,
            "PRO_PLUS_FLOW" to proPlus,
            "PURCHASES_TO_REPLACE" to purchases?.let { toJson(object : TypeToken<List<Purchase>>() {}, it) }
        )

        if (maximiseForUpgrade)
            intent.putExtra("PROMPT_FLOW", true)

        if (productLine != null)
            intent.putExtra("PRODUCT_LINE", productLine)

        // An Activity gets the result back under reasonId. Other contexts need
        // FLAG_ACTIVITY_NEW_TASK to start an activity from outside one.
        if (this is Activity)
            startActivityForResult(intent, reasonId)
        else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }
}

/**
 * Bundle counterpart of Intent.project: reads the same "argProject" key.
 */
fun Bundle.getProject() = getString("argProject")?.let { Project.fromExtra(it) }

/**
 * @param level Level of logging if the project is corrupt.
 */
fun makeProjectFromJson(joProject: JSONObject, level: Int = 6): Project? {
    try {
        // All steps below mutate joProject in place, so the caller's object comes back rewritten
        // even when parsing fails.
        val format = joProject.optJSONObject("format")

        val formatId = format?.run {
            remove("campaign")

            // The whole format object is kept under project_format, because "format" itself is
            // overwritten with just the format id further down.
            joProject.put("project_format", format)

            val formatId = optStringNull("id")
            // getString throws when neither encoded_id nor id exists; the outer catch then logs
            // the project and returns null.
            val projectId = joProject.optStringNull("encoded_id") ?: joProject.getString("id")

            // Add a format_id field
            format.put("format_id", formatId)

            // Missing width, height or unit also throws and aborts the whole parse.
            val formatWidth = format.getDouble("width")
            val formatHeight = format.getDouble("height")
            val formatUnit = format.getString("unit")

            val pageAnimations = joProject.optJSONObject("metadata")?.optJSONObject("animation")?.run {
                // The camelCase key wins; the snake_case key is the fallback, and both default to
                // false.
                joProject.put("apply_animation_all_pages", optBoolean("applyAnimationAllPages", optBoolean("apply_animation_all_pages")))
                joProject.put("apply_duration_all_pages", optBoolean("applyDurationAllPages", optBoolean("apply_duration_all_pages")))
                optJSONObject("pages")
            }

            joProject.optJSONArray("pages")?.let { jaPages ->
                (0 until jaPages.length()).asSequence().map(JsonPageGetter(jaPages)).forEachIndexed { i, page ->
                    if (page != null) {
                        page.put("project_id", projectId)

                        // A page inherits the format when its size and unit match the format,
                        // where missing values count as matching, or when it is under 2×2 px. For
                        // example, a page with no width on a 1080×1080 px format qualifies.
                        if (page.optDouble("width", formatWidth) == formatWidth && page.optDouble("height", formatHeight) == formatHeight && page.optString("unit", formatUnit) == formatUnit ||
                            page.optDouble("width") < 2 && page.optDouble("height") < 2 && page.optString("unit") == "px")
                        {
                            format.keys().forEach { key ->
                                if (!page.has(key) && key !in listOf("id", "format_id") || key in listOf("width", "height", "unit"))
                                    page.put(key, format[key])
                            }
                        }

                        // Animations are looked up by the page's design_id first, then by its
                        // index as a string, so the third page falls back to key "2".
                        val pageAnimation = pageAnimations?.optJSONObject(page.optString("design_id")) ?: pageAnimations?.optJSONObject(i.toString())

                        if (pageAnimation != null) {
                            pageAnimation.keys().forEach { key ->
                                if (key != "id")
                                    // Every animation key except id overwrites the page's own
                                    // value.
                                    page.put(key, pageAnimation.opt(key))
                            }
                        }
                    }
                }
            }

            formatId
        }

        if (formatId != null)
            joProject.put("format", formatId)

        // A project that only has id gets it moved to encoded_id, so later code sees a single id
        // field.
        if (!joProject.has("encoded_id") && joProject.has("id")) {
            joProject.put("encoded_id", joProject.getString("id"))
            joProject.remove("id")
        }

        if (!joProject.has("external_reference")) {
            // A top-level external_reference is filled from metadata only when it is missing.
            val external_reference = joProject.optJSONObject("metadata")?.takeIf { it.has("external_reference") }?.getString("external_reference")

            if (external_reference != null) {
                val joMetadata = joProject.getJSONObject("metadata")
                joProject.put("external_reference", joMetadata.getString("external_reference"))
            }
        }

        joProject.put("profile_picture", "")
        joProject.put("username", "")

        // A failed deserialization ends the parse with null and logs nothing.
        val project = joProject.toString().fromJsonOrNull(object : TypeToken<Project>() {}, "") ?: return null

        if (project.getMasterBucket().isEmpty()) {
            // The region of the default bucket follows the ServerConfig flags.
            val region = if (ServerConfig.useVirginia || ServerConfig.useVirginiaFallback) "virginia" else "singapore"
            project.setMasterBucket("$region.storage.example")
        }

        val projectId = project.getDecodedProjectId()
        // Pages are parsed again from the rewritten array so they carry the merged format and
        // animation fields; project.pages is the fallback.
        val pages = joProject.optJSONArray("pages")?.toString()?.fromJsonOrNull(object : TypeToken<ArrayList<Page>>() {}, "") ?: project.pages
        project.pages = pages

        // Both branches return null. At the default level a PDF project is logged as a warning,
        // while any other case throws. The throw is caught below and logged as a broken project at
        // the given level.
        if (pages.isEmpty()) {
            val e = JSONException("Project $projectId has no dynamo pages")

            if (level == 6 && project.isPdf()) {
                Logger2.logWarning(e)
                return null
            } else {
                throw e
            }
        }

        for (page in pages) {
            page.projectId = projectId

            if (page.code == "2331")
                page.newOrWiderLayout()
        }

        project.setName(project.getTitle().toLowerCaseLocale())

        // Projects with a scale other than 1 that were created without being opened lose their
        // printable setting.
        if (project.scale != 1f) {
            if (project.wasCreatedWithoutOpening())
                project.setPrintable(null)
        }

        return project
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Logger2.logAtLevel(level, Exception("Broken project: $joProject".truncateHtml(), e))
        return null
    }
}

fun getFileSystemDir(): File? {
    try {
        // Any failure to resolve the cache directory is logged, and the function returns null.
        return cacheDir.normalize()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Logger2.logException(Exception("Device does not have an accessible file system!", e))
        return null
    }
}

/**
 * Unlike Intent.project, this reads the extra through getExtra with a Project TypeToken instead of
 * Project.fromExtra.
 */
val Intent.projectInExtra: Project? get() = extras?.getExtra("argProject", object : TypeToken<Project>() {})

/** Adds what [parser] makes of each JSON object of this array to [destination]; objects it returns null for are left out. */
fun <T> JSONArray?.parseInto(destination: MutableCollection<in T>, parser: (JSONObject) -> T?) = mapJsonObjectsTo(destination) { parser(this) }

/**
 * Applies [transform] to each [JSONObject] element of this array and adds the non-null results
 * to [destination].
 *
 * @param destination The collection into which non-null results should be added.
 * @param transform The way to get a [T] from each [JSONObject].
 */
inline fun <T> JSONArray?.mapJsonObjectsTo(destination: MutableCollection<in T>, transform: JSONObject.() -> T?) {
    // A null array adds nothing to destination.
    if (this != null) {
        // optJSONObject returns null for non-object elements, so those are skipped before the
        // transform runs.
        val objects = (0 until length()).mapNotNull { optJSONObject(it) }

        for (o in objects) {
            o.transform()?.let {
                destination += it
            }
        }
    }
}

fun saveCustomFormats(formats: List<LayoutFormat>) {
    // The list is stored as JSON under a per-user preference key.
    forUser(userId).editor().putJson(
        "userPrefsKeyCustomFormats",
        formats,
        object : TypeToken<List<LayoutFormat>>() {}
    ).apply()
}

suspend fun FileHandlerActivity.usesContentUriOnly(reason: String?): Boolean {
    if (reason.isNullOrEmpty())
        return false

    val uri = intent.getUriFromIntent() ?: return false

    return uri.toString().startsWith("content://") &&
            Dorderio.configRepository.fetchConfig().first?.optJSONObject("pdf")?.optJSONArray("use_content_uri_only_apps")?.jsonArrayContains(reason) == true
}
