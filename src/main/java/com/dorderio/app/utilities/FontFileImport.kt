package com.dorderio.app.utilities

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.network.Format
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.mainDispatcher
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The file formats the app knows by their extension (a picked font file must be none of them). */
object SupportedFormat {
    val byExtension: Map<String, Format> = Format.values().associateBy { it.extension() }
}

/**
 * The document of [intent] as a local file (content is copied into the temp folder): [callback]
 * gets it (null when it could not be read) and no original path; [onError] runs first when the
 * copy failed.
 */
fun ToolbarActivity.fileFrom(intent: Intent, onError: () -> Unit, callback: ToolbarActivity.(File?, String?) -> Unit) {
    lifecycleScope.launch(mainDispatcher) {
        val file = fileFrom(intent, errorToast = { withContext(mainDispatcher) { onError() } })
        callback(file, null)
    }
}
