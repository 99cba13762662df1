package com.dorderio.app.model

import android.content.Context
import java.text.DateFormat

/** A brand kit media file (a video's file, with the size its still was shown at). */
typealias BrandKitMediaAsset = BrandKitFile

/** The workspaces the user belongs to (the stored companies list); empty when none are stored. */
fun getCompanies(context: Context?): List<Company> = Cache.getCompanies().orEmpty()

/** [getCompanies] for a screen fragment's context. */
fun getCompanies(fragment: androidx.fragment.app.Fragment?): List<Company> = getCompanies(fragment?.context)

/**
 * Items shown with a date and a time; the formats follow the app's locale (setLocale re-creates
 * them after a language change).
 */
interface DatedItem {
    companion object {
        var dateFormat: DateFormat = DateFormat.getDateInstance()
        var timeFormat: DateFormat = DateFormat.getTimeInstance()
    }
}

/** The time format of times shown with seconds; re-created by setLocale after a language change. */
object TimeFormatting {
    var timeFormat: DateFormat = convert(DateFormat.getTimeInstance(DateFormat.MEDIUM))

    /** A copy of [format] for this holder alone (a DateFormat is not safe to share between threads). */
    fun convert(format: DateFormat): DateFormat = format.clone() as DateFormat
}
