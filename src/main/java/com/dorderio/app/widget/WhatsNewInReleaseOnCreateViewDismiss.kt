/*
 * Wraps a WhatsNewInRelease so that invoking it dismisses that dialog.
 */
package com.dorderio.app.widget

class WhatsNewInReleaseOnCreateViewDismiss(private val release: WhatsNewInRelease) : () -> Unit {
    override fun invoke() = release.dismiss()
}
