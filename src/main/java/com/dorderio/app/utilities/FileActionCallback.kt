package com.dorderio.app.utilities

import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.FileAction

/**
 * Carried as the extra of a file status event by the one that can act on the file: the status
 * snackbar calls it with the action the user picked (retry, continue, enter password ...).
 */
fun interface FileActionCallback {
    fun onAction(action: FileAction, status: ConversionStatus)
}
