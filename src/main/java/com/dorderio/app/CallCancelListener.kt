package com.dorderio.app

import android.app.Activity
import android.content.DialogInterface
import okhttp3.Call

/**
 * Closing a screen's download dialog cancels the running download [call]. [source] only tells the
 * screens that set it apart (GifSegmentRedirectActivity 1, ImageOverlayRedirectActivity 2), as in
 * [ActivityDismissListener].
 */
internal class CallCancelListener(val source: Int, private val activity: Activity, private val call: Call) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        if (!call.isCanceled()) call.cancel()
    }
}
