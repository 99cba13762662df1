package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.FormatCategory
import com.dorderio.app.model.SocialTarget
import java.io.File
import org.json.JSONObject

// The forms callers use for values this package already has under another form.

/** The device and app description sent with account requests (see getPlatformJson). */
val platformJson: JSONObject get() = getPlatformJson()

/** The folder PDFs are kept in (see getPdfFolder). */
val Context.pdfFolder: File get() = getPdfFolder()

/** The social accounts the user connected; none when nothing is stored. */
fun socialTargets(): List<SocialTarget> = getSocialTargets() ?: emptyList()

fun printableFormats(categories: List<FormatCategory>, showAll: Boolean) = categories.getPrintableFormats(showAll)

/** Whether this build runs as a partner's edition (partnerFlavor names it). */
fun isPartnerFlavor(): Boolean = partnerFlavor.isNotEmpty()
