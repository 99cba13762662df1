/*
 * Extension helpers that share no state with each other; most read or write app-wide objects such
 * as shared preferences, Cache, scope and Dorderio's repositories. The PDF upload handler rewrites
 * preference keys from the previous URL or local path to the new URL, then rebuilds the project
 * from those same preferences, so it must apply its edits first. The SVG parser rewrites the root
 * tag's size attributes so the image renders at a target height, and returns the new markup with
 * its measured and page sizes. The other helpers show toasts through runIfOnline, open files on
 * the main thread, react to an upgrade unlock and request an in-app review.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.model.PageDimensions
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.model.SvgData
import com.dorderio.app.model.Template
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.FileNotificationService
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.activityStops
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.lifecycleScopeFor
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.parseDoubleOrNull
import com.dorderio.core.util.scope
import com.dorderio.core.util.toast
import com.dorderio.core.util.uiDispatcher
import com.dorderio.presentations.R
import com.google.android.play.core.review.ReviewManagerFactory
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.model.Event

/**
 * Records that the PDF at path was uploaded to url. It stamps the upload time under both keys,
 * stores the flatten and strip flags, and puts url in prefsKeyPdfUrls in place of prevUrl or path.
 * Every edit goes through one editor that is applied before the project is rebuilt from url.
 */
fun FileNotificationService.onPdfUploaded(
    url: String,
    path: String,
    modified: Long,
    flattened: Boolean,
    stripped: Boolean,
    prevUrl: String?,
    prefs: SharedPreferences
) {
    val editor = Prefs.edit(prefs)
    val now = System.currentTimeMillis()
    editor.putLong("prefsKeyLastReuploadForUrl_$path", now)
    editor.putLong("prefsKeyLastReuploadForUrl_$url", now)
    editor.putBoolean("prefsKeyPdfFlattenedForUrl_$url", flattened)
    editor.putBoolean("prefsKeyPdfStrippedForUrl_$url", stripped)
    val urls = Prefs.getList<String>(prefs, "prefsKeyPdfUrls")
    var filePath: String? = null

    if (prevUrl != null) {
        val prevModified = Prefs.getLong(prefs, "prefsKeyPdfModified_$prevUrl")

        // When the previous upload's modified stamp equals this one, the stored stamp is dropped.
        // Otherwise a positive stamp is copied to the new url's key. A stamp of 0 or less is never
        // copied.
        if (prevModified > 0L && modified == prevModified) {
            editor.remove("prefsKeyPdfModified_$prevUrl") // No change
        } else {
            if (prevModified > 0L)
                editor.putLong("prefsKeyPdfModified_$url", prevModified)
        }

        // Example: urls [a, b] with prevUrl b and url c gives [a, c]. If b is absent, the result
        // is [c, a, b].
        val i = urls.indexOf(prevUrl)

        if (i < 0) {
            urls.add(0, url)
        } else {
            urls[i] = url

            val prevFilePath = Prefs.getString(prefs, "prefsKeyPdfFilePathForUrl_$prevUrl")
            filePath = prevFilePath

            if (prevFilePath.isNotEmpty()) {
                // Runs on ioDispatcher with the same editor, so it may finish after this function
                // returns. filePath holds the previous URL's stored file path.
                scope.launch(ioDispatcher) {
                    onPdfUploadedFile(filePath, editor, url)
                }
            }
        }

        Prefs.putList<String>(editor, "prefsKeyPdfUrls", urls)
    } else {
        // Without a previous URL, the list changes only when url is new. It replaces the entry
        // equal to path, or else goes first; a url already in the list leaves it untouched.
        if (url !in urls) {
            val i = urls.indexOf(path)

            if (i < 0)
                urls.add(0, url)
            else
                urls[i] = url

            Prefs.putList<String>(editor, "prefsKeyPdfUrls", urls)
        }
    }

    editor.apply()

    // The project name prefers the file path carried over from prevUrl and falls back to the local
    // path when that is unset.
    updateProject(
        Project.createFromUrl(url, prefs, name = filePath.nullIfEmpty() ?: path)
    )
}

fun Context.showCouldNotProcessRequest(): Unit = toast(R.string.we_could_not_process_your_request_at_this_time)

/**
 * Indices that don't hold a JSONObject are skipped, because optJSONObject returns null for them.
 * Matching objects keep their array order.
 */
fun JSONArray.filterObjects(predicate: (JSONObject) -> Boolean): ArrayList<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }.filterTo(ArrayList(), predicate)

fun Context.showCouldNotProcessRequestWithConnectionCheck() = showCheckConnectionOrErrorToast(R.string.we_could_not_process_your_request_at_this_time)
fun Context.showCheckConnectionOrErrorToast(@StringRes genericMessage: Int): Unit = runIfOnline {
    toast(genericMessage)
}

fun Fragment.showCheckConnectionOrErrorToast(@StringRes errorMessageId: Int): Unit = runIfOnlineForFragment {
    toast(errorMessageId)
}

/**
 * An empty side yields the other side unchanged. The last name goes first when containsCjk reports
 * true. Example: "Ana".withLastName("Li") gives "Ana Li".
 */
fun String.withLastName(lastName: String): String =
    if (isEmpty()) lastName
    else if (lastName.isEmpty()) this
    else (if (lastName.containsCjk()) "$lastName $this" else "$this $lastName").trim()

/**
 * A null file does nothing. Otherwise openFile runs in a main-thread coroutine on scope, with
 * noAppMessageId passed along for the case where no app can open the file.
 */
fun Context.open(
    file: File?,
    @StringRes noAppMessageId: Int = R.string.you_dont_have_any_apps_capable_of_opening_this_type_of_file,
    useChooser: Boolean = false
) {
    if (file != null)
        scope.launchOnMain {
            openFile(this@open, file, useChooser, noAppMessageId)
        }
}

/**
 * The receiver may be null. It is used only for the toast and the propagation update, while the
 * cache, ad and event steps run either way.
 */
fun Context?.onUpgradeUnlocked(fromSettings: Boolean) {
    Logger2.d("Upgrade unlocked, role granted")

    // For micro-app builds below Pro Plus, the template IDs of every restricted generated template
    // are added to Cache.listeners.
    if (hasMicroAppFlavor && !isProPlus) {
        Cache.listeners.addAll(
                Cache.generatedTemplates.values.flatMap<List<Template>, Long> { it.mapNotNull<Template, Long> {
                    (it as? RestrictedTemplate)?.templateId
                } }
        )
    }

    cleanOurAds()

    if (!fromSettings) {
        val isBusiness = hasBusinessRole

        // The toast is skipped only for Business users whose company has a subscription date or
        // has expired. Example: a Business company with no subscription date that hasn't expired
        // still gets the toast.
        if (!isBusiness || !hasCompanySubscriptionDate && !isCompanyExpired) {
            this?.toast(
                formatString(R.string.s_unlocked, "${AppInfo.flavor} ${when {
                    isBusiness -> "Business"
                    isProPlus -> getTextResource(R.string.pro_plus)
                    else -> getTextResource(R.string.pro_untranslated)
                }}")
            )

            if (isBusiness)
                getActiveCompany()?.let { company ->
                    Dorderio.appScope.launchOnMain {
                        Dorderio.formatsRepository.clearFormats(true, company.companyId)
                        // Formats are cleared, then refetched after three seconds with ifChanged =
                        // false. Propagation requests update only on a successful fetch, and the
                        // change notice runs on the UI dispatcher only for the active company.
                        delay(3_000L)
                        val success = Dorderio.formatsRepository.fetchFormats(company.companyId.toString(), ifChanged = false).success

                        if (success)
                            this@onUpgradeUnlocked?.let { TemplateAutomation.updatePropagationRequests(it, company) }

                        if (company.companyId == activeCompanyIdLong)
                            withContext(uiDispatcher) { notifyFormatsChanged() }
                    }
                }
        }
    }

    // Posted on every call, including calls from settings.
    Event("cmdNotifyProUnlocked").postDelayed(0L)
}

/**
 * Scales the root svg to targetSize height, or 100% without a target, with the width kept in
 * ratio. Throws IOException when no svg tag matches or the viewBox has fewer than four numbers.
 */
fun String.parseSvg(targetSize: Int?): SvgData {
    val sizeString = targetSize?.toString() ?: "100%"
    val svgTagMatcher = svgTagPattern.matcher(this)
    if (!svgTagMatcher.find()) throw IOException("Invalid SVG: can't find valid svg tag with viewBox or width and height")
    val svgTag = svgTagMatcher.group()
    val width: Float?
    val height: Float?
    val scaledWidth: Float?
    var svg: String

    if (widthAttributePattern.matcher(svgTag).find() && heightAttributePattern.matcher(svgTag).find()) {
        // These matchers run on the whole markup rather than svgTag, so they take the first
        // matching attribute anywhere. The width search runs on text where height has already been
        // replaced.
        val heightMatcher = heightAttributePattern.matcher(this)
        if (!heightMatcher.find()) throw IllegalStateException()
        val quoteCharacter = heightMatcher.group(2)!!
        val originalHeight = heightMatcher.group(1)!!
        height = originalHeight.parseFloatOrNull()
        val widthMatcher = widthAttributePattern.matcher(heightMatcher.replaceFirst(" height=$quoteCharacter$sizeString$quoteCharacter"))
        if (!widthMatcher.find()) throw IllegalStateException()
        val widthQuoteCharacter = widthMatcher.group(2)!!
        val originalWidth = widthMatcher.group(1)!!
        width = originalWidth.parseFloatOrNull()
        scaledWidth = pickDimension(targetSize, width, height)
        // Example: width 200, height 100 and targetSize 50 give height 50 and width 100.0.
        svg = widthMatcher.replaceFirst(" width=$widthQuoteCharacter${scaledWidth ?: sizeString}$widthQuoteCharacter")

        // A viewBox built from the original width and height lets the content scale to the new
        // size.
        if (!svg.contains(" viewBox="))
            svg = svg.replaceFirst(
                "<svg",
                "<svg viewBox=${widthQuoteCharacter}0 0 $originalWidth $originalHeight$widthQuoteCharacter"
            )
    } else {
        val viewBoxMatcher = viewBoxAttributePattern.matcher(this)
        if (!viewBoxMatcher.find()) throw IllegalStateException()
        val quoteCharacter = viewBoxMatcher.group(2)!!
        val viewBox = viewBoxMatcher.group(1)!!
        // Parts that don't parse are dropped. Example: "0 0 300 150" gives width 300 and height
        // 150.
        val values = viewBox.split(' ').mapNotNull { it.parseFloatOrNull() }
        if (values.size < 4) throw IOException("Invalid SVG: viewBox has less than 4 values")
        width = values[2]
        height = values[3]
        scaledWidth = pickDimension(targetSize, width, height)
        // Width and height are inserted right after the first "<svg".
        svg = replaceFirst(
            "<svg",
            "<svg width=$quoteCharacter${scaledWidth ?: sizeString}$quoteCharacter height=$quoteCharacter$sizeString$quoteCharacter"
        )
    }

    // A measured size counts only when both sides exceed 1. Otherwise it is a square of
    // targetSize, or null without one.
    val svgSize = if (width != null && height != null && width > 1f && height > 1f) Size(width, height)
    else if (targetSize != null) Size(targetSize, targetSize)
    else null

    // Page size and unit may be given as dw-, dh- and du- tokens in the svg tag
    var pageDimensions: PageDimensions? = null
    val dimensionsMatcher = classAttributePattern.matcher(svgTag)

    if (dimensionsMatcher.find()) {
        val quoteCharacter = dimensionsMatcher.group(2)!!
        // Spaces become the quote character, so each value is read up to the next quote; a token
        // with no quote after it reads as empty.
        val tokens = dimensionsMatcher.group(1)!!.replace(" ", quoteCharacter)
        val pageWidth = parseDoubleOrNull(tokens.substringAfter("dw-", "").substringBefore(quoteCharacter, ""))
        val pageHeight = parseDoubleOrNull(tokens.substringAfter("dh-", "").substringBefore(quoteCharacter, ""))
        val unit = tokens.substringAfter("du-", "").substringBefore(quoteCharacter, "").nullIfEmpty()

        // A px size must exceed 1 on both sides, while other units accept any parsed numbers.
        if (pageWidth != null && pageHeight != null && unit != null && (unit != "px" || pageWidth > 1.0 && pageHeight > 1.0))
            pageDimensions = PageDimensions(Size(pageWidth, pageHeight), unit)
    }

    return SvgData(svg, svgSize, scaledWidth, pageDimensions)
}

fun FragmentActivity.requestReview() {
    try {
        val manager = ReviewManagerFactory.create(this)
        // The review flow only launches when the request succeeds; a failed task is ignored. Once
        // it ends, InAppReviewCheck tells from the activities started meanwhile whether it showed.
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val check = InAppReviewCheck(activityStops, this)
                manager.launchReviewFlow(this, task.result).addOnCompleteListener { check() }
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than logged and shown as an error dialog.
        throw e
    } catch (t: Throwable) {
        Logger2.e(Exception("requestReviewFlow failed with exception", t))
        showErrorDialog()
    }
}

/**
 * The width that keeps the aspect ratio when the height becomes [targetSize]; null without a
 * target size or a known width and height.
 */
fun pickDimension(targetSize: Int?, width: Float?, height: Float?): Float? =
    if (targetSize != null && width != null && height != null && height > 0f) targetSize * width / height else null
