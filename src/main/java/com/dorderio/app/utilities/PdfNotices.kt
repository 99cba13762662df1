package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.InAppNotification
import com.dorderio.core.base.notificationManager
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * New notifications were handled: the screens that list notifications are told on the main thread
 * ("cmdNewNotifications" carrying the notifications; [source] tells which check found them), and
 * the server that they were seen (as the notifications screen tells it), so they are not new (and
 * handled) again.
 */
fun CoroutineScope.showNewNotifications(notifications: List<InAppNotification>, source: Int) = launch(mainDispatcher) {
    Event("cmdNewNotifications", value = source, payload = notifications).postDelayed(0L)
    markInAppNotificationsAsRead(notifications.size, notifications)
}

/**
 * The result of the import [status] stood for has come: its progress notification is taken down,
 * the result is posted and stored by the caller.
 */
fun Context.updatePdfImportStatus(status: ConversionStatus) {
    if (status.notificationId != 0)
        notificationManager.cancel(status.notificationId)
}

/** The image to share could not be loaded: nothing is shared, no toast is shown; only logged. */
fun Context.handleMissingImage() {
    Logger2.w("The image to share could not be loaded")
}

/**
 * A re-uploaded PDF got the new address [url]: the local file kept for its previous address (when
 * it is still on disk) is recorded as the file of [url] too (savePdfUploadPath), then stored.
 */
fun onPdfUploadedFile(filePath: String?, editor: android.content.SharedPreferences.Editor, url: String) {
    if (filePath != null) {
        savePdfUploadPath(kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = filePath }, editor, url)
        editor.apply()
    }
}
