package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.util.startServiceSafely
import com.dorderio.dynamic.VideoAssemblyService
import org.jetbrains.anko.intentFor

/**
 * The video save job (see model/VideoSaving.kt saveVideo): [save] hands the job's extras
 * ("argProject", "argExportFlow", "argFolderId", ...) to the video assembly service. Its caller,
 * startVideoAssembly, passes exactly the video save's extras.
 */
object VideoAssemblyServiceStarter {
    fun save(context: Context, vararg params: Pair<String, Any?>) {
        context.startServiceSafely(context.intentFor<VideoAssemblyService>(*params).setData(null))
    }
}
