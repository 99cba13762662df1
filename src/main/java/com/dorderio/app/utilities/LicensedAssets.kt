package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.core.util.toJson
import com.dorderio.core.util.withArgs

/*
 * After a licence purchase: the bought assets are in the user's brand kit. One home for the
 * licence payment screens, the picker's confirmation and the editor's placing of a bought asset.
 */

/**
 * Tells the user where the licensed [assets] went (the "added to your brand images / elements"
 * notice of the first asset, see showLicenseAddedDialog: one notice for the batch), then runs
 * [onDone] once it is closed (e.g. the payment screen closes).
 */
fun showLicensedAssets(context: Context, assets: List<BrandKitAsset>, onDone: (() -> Unit)?) =
    context.showLicenseAddedDialog(assets.firstOrNull(), onDone)

/** The picker's form: the licensed [assets] are confirmed (see [showLicensedAssets]), then [proceed] runs. */
fun Activity.showLicenseConfirmation(assets: List<BrandKitAsset>, proceed: () -> Unit) =
    showLicensedAssets(this, assets, proceed)

/**
 * A short toast is shown instead of the "added to your brand kit" dialog: this context is no
 * activity (a service or the application), so no dialog can be shown there (GUESS).
 */
fun Context.prefersToasts(): Boolean = com.dorderio.core.base.getActivity(this) == null

/**
 * A brand kit asset picked in a list shown inside the main (drawer) screen: a brand image opens in
 * the image viewer, as the brand kit's own lists open it (its file, [previewUrl] or its app-sized
 * version while the file loads, its size, the asset); other assets are left to the selection event
 * the picker posts.
 */
fun android.app.Activity.handleAsset(asset: BrandKitAsset, previewUrl: String?) {
    val activity = this as? com.dorderio.core.activity.ToolbarActivity ?: return
    val image = asset as? com.dorderio.app.model.BrandKitImage ?: return
    val url = image.url ?: return
    val fragment = com.dorderio.app.DialogScreen.IMAGE_VIEWER.create()
    fragment.withArgs(
        "argUrlString" to url,
        "argPreviewUrl" to (previewUrl ?: image.getAppUrl(activity)),
        "argPreviewBlankSize" to image.size.toJson(),
        "item" to image.clone().toJson()
    )
    activity.showDialogFragment(fragment, false)
}

/** The media picker's form of [handleAsset]. */
fun showBrandKitAsset(activity: android.app.Activity, asset: BrandKitAsset, previewUrl: String?) = activity.handleAsset(asset, previewUrl)
