/*
 * Forwards an uploaded PDF to proceedIfBelowLimits as a suspend call, passing every argument in
 * order.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences

import com.dorderio.app.model.Project

internal suspend fun PdfImportService.proceedUploadedPdf(
    pageCount: Int,
    url: String,
    path: String,
    userPrefs: SharedPreferences,
    currentUserId: String,
    currentUserToken: String,
    currentUserHash: String,
    name: String,
    originalProject: Project,
    retryIntent: Intent,
) {
    // originalProject is passed twice, once in its usual position and again as the final argument.
    proceedIfBelowLimits(
        pageCount, url, path, userPrefs, currentUserId, currentUserToken, currentUserHash,
        name, originalProject, retryIntent,
        originalProject
    )
}
