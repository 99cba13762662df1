/*
 * Sends QR effects to the editor web view, which renders a QR code asset from the effect's
 * content; a Result becomes layers on the design, and a Preview goes back to the QR view model.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementType
import com.dorderio.app.viewmodel.qrcode.QrAction
import com.dorderio.app.viewmodel.qrcode.QrEffect

fun DesignEditorActivity.handleQrEffect(effect: QrEffect) {
    when (effect) {
        is QrEffect.Result ->
            editorWebView?.let {
                // Failures are reported as editor_error, and the quotes wrapping the output are
                // trimmed before it is added.
                it.addAsset(
                    onError = {
                        reportError("editor_error", it, null)
                    },
                    type = ElementType.qrCode.inEditor!!,
                    data = effect.content
                ) { output ->
                    addLayers(output.trim('"'))
                }
            }
        is QrEffect.Preview ->
            editorWebView?.let {
                // Render failures are ignored here, and the output is passed on untrimmed.
                it.addAsset(
                    onError = {
                    },
                    type = ElementType.qrCode.inEditor!!,
                    data = effect.content
                ) { output ->
                    qrViewModel.handle(QrAction.ContentChanged(output))
                }
            }
        // The QR screen takes Finished and ShowMessage itself.
        else -> {}
    }
}
