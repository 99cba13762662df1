/*
 * Predicate over resolved share targets that decides which of them stay in the list. The reels
 * alias check runs first. When reel actions exist and MP4 is among the formats, that alias is
 * dropped, and its label is copied into the first reel action as a side effect. Other targets are
 * dropped if their share key contains a blocked package name or one of the convert strings, or if
 * it equals the key of any entry in activityList. Everything else passes.
 */
package com.dorderio.app.fragments

import android.content.pm.ResolveInfo
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.network.Format

internal class ExportOptionsResolveFilter(
    private val exportOptions: ExportOptions,
    private val activity: FragmentActivity,
    private val reelsActions: List<ExportOptions.ReelsAction>?,
    private val formats: Array<Format>,
    private val blacklistedPackageNames: List<String>,
    private val hasConverter: Boolean,
    private val convertAndMuchMore: String,
    private val convertToPdf: String,
    private val convertToDoc: String,
    private val convertToJpg: String,
    private val convertToPng: String,
    private val activityList: List<ResolveInfo>
) : (ResolveInfo) -> Boolean {
    override fun invoke(info: ResolveInfo): Boolean {
        val key = exportOptions.getShareKey(activity, info)

        if (!reelsActions.isNullOrEmpty() && Format.MP4 in formats && info.activityInfo.name == "com.facebook.inspiration.fbshorts.shareintent.InpirationFbShortsShareAlias") {
            // reelsActions is non-null here because isNullOrEmpty returned false.
            reelsActions.first().label = info.loadLabel(activity.packageManager).toString()
            return false
        } else if (blacklistedPackageNames.any { key.contains(it) } ||
                (hasConverter && key.contains(convertAndMuchMore)) ||
                key.contains(convertToPdf, true) ||
                (hasConverter && key.contains(convertToDoc, true)) ||
                key.contains(convertToJpg, true) ||
                key.contains(convertToPng, true) ||
                activityList.any { info2 -> exportOptions.getShareKey(activity, info2) == key }
        )
            // Blocked names and convertAndMuchMore are matched case-sensitively, and the other
            // convert strings ignore case. convertAndMuchMore and convertToDoc count only when
            // hasConverter is true.
            return false
        return true
    }
}
