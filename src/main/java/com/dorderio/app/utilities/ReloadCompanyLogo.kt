package com.dorderio.app.utilities

import android.widget.ImageView
import androidx.lifecycle.LifecycleCoroutineScope
import com.dorderio.app.model.Company
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnView
import kotlinx.coroutines.sync.Mutex
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Handles the response of a company logo reload: when it has data, the logo is loaded on an IO thread.
 */
private fun loadCompanyLogo(v: ImageView, s: LifecycleCoroutineScope, c: Company, shortcutSize: Int, overrideCompany: Company?, ongoingJobs: Mutex, logo: File?, reloaded: Ref.BooleanRef?, andAppShortcut: Boolean, defaultLogoResId: Int, h: Int, response: ApiResponse<*>) {
    // A response without data leaves the view untouched, so the current logo or default stays
    // shown.
    if (response.data != null ) {
        // The launch is bound to the view and scope, and the content work runs on the IO
        // dispatcher rather than the main thread.
        v.launchOnView(s, ioDispatcher, {
            showCompanyLogoContent(c, response, shortcutSize, overrideCompany, ongoingJobs, logo, reloaded, andAppShortcut, defaultLogoResId, h)
        })
    }
}
