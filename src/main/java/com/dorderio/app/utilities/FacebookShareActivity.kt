/*
 * Opens the Facebook share dialog for content passed in the launching intent, and closes itself
 * when there is nothing to share or showing fails. The dialog reports its outcome to ShareCallback
 * through the callbackManager field, which onActivityResult feeds and onDestroy hands to
 * unregisterFbCallback.
 */
package com.dorderio.app.utilities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.logException
import com.dorderio.core.util.stringToUri
import com.dorderio.presentations.R
import com.facebook.CallbackManager
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import java.util.concurrent.CancellationException

class FacebookShareActivity : ToolbarActivity() {
    override val layoutRes = R.layout.activity_container_no_toolbar

    val callbackManager = CallbackManager.Factory.create()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        callbackManager.forwardActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        val urlString = intent.getStringExtra("argUrlString")

        val shareDialog = ShareDialog(this)
        shareDialog.registerCallback(callbackManager, ShareCallback(this))

        val error = try {
            val uriString = uri?.toString()

            if (uri == null || uriString == null || uriString.startsWith("http")) {
                if (uri != null || urlString != null) {
                    // urlString!! is reached only when uri is null, and the check above then
                    // guarantees urlString is non-null.
                    shareDialog.show(ShareLinkContent.Builder().setContentUrl(uri ?: urlString!!.stringToUri()).build())
                } else {
                    finish()
                }
            } else {
                shareDialog.show(SharePhotoContent.Builder().addPhoto(SharePhoto.Builder().setImageUrl(uri).build()).build())
            }

            null
        } catch (e: Throwable) {
            // Other errors are logged and returned as the result, so the error is shown and the
            // activity closes.
            if (e is CancellationException) throw e
            logException(6, e)
            e
        }

        if (error != null) {
            showError()
            finish()
        }
    }

    override fun onDestroy() {
        callbackManager.unregisterFbCallback()

        super.onDestroy()
    }
}
