/*
 * Polls the stored import and convert ConversionStatus JSON from user preferences and asks
 * checkForNewNotifications each round. It waits PDF_EDITING_TIMEOUT between rounds. The loop ends
 * when neither status is active, when there is no toolbar activity, or when that check returns
 * anything but true.
 */
package com.dorderio.app.fragments.tour

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.utilities.checkForNewNotifications
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.fromJsonOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Polls stored import and convert statuses until neither is active or the notifications leave no
 * PDF work pending.
 */
internal suspend fun PdfEditingEntryPoint.checkForPdfNotifications() {
    while (true) {
        // The import status is ignored while isFileSelectable is true.
        val pendingImportStatus: ConversionStatus? = if (isFileSelectable) null else getUserPreferences().run {
            try {
                // A missing key or the literal "{}" gives null, which counts as inactive.
                getString("prefsKeyPdfImportStatus", null)?.takeUnless { it == "{}" }?.fromJsonOrNull<ConversionStatus?>(ImportStatusTypeToken(), "")
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine can stop; other parse errors are
                // logged and treated as no status.
                if (e is CancellationException)
                    throw e

                Logger2.log(6, e)
                null
            }
        }

        val pendingConvertStatus: ConversionStatus? = getUserPreferences().run {
            try {
                getString("prefsKeyConvertStatus", null)?.takeUnless { it == "{}" }?.fromJsonOrNull<ConversionStatus?>(ConvertStatusTypeToken(), "")
            } catch (e: Throwable) {
                if (e is CancellationException)
                    throw e

                Logger2.log(6, e)
                null
            }
        }

        if (pendingImportStatus?.isActive != true && pendingConvertStatus?.isActive != true)
            break

        if (toolbarActivity?.let { checkForNewNotifications(true, it) } != true)
            break

        delay(PdfEditingEntryPoint.PDF_EDITING_TIMEOUT)
    }
}
