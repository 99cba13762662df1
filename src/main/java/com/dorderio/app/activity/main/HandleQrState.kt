/*
 * Opens the code or background color picker when the QR state's modal changes, sends the picked
 * color to the QR view model, then refreshes actions and toolbars.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementType
import com.dorderio.app.viewmodel.qrcode.QrAction
import com.dorderio.app.viewmodel.qrcode.QrState
import com.dorderio.app.viewmodel.qrcode.QrViewModal
import kotlin.jvm.internal.Ref

fun DesignEditorActivity.handleQrState(state: QrState, modalShown: Ref.ObjectRef<QrViewModal?>) {
    // modalShown keeps the last seen modal across calls, so a repeated state does nothing.
    if (state.modal != modalShown.element) {
        when (state.modal) {
            QrViewModal.CodeColorPicker ->
                EditorActivity.pickColor(this, null, editor = ElementType.qrCode) {
                    qrViewModel.onAction(QrAction.CodeColor(it))
                }

            QrViewModal.BackgroundColorPicker ->
                EditorActivity.pickColor(this, null, editor = ElementType.qrCode) {
                    qrViewModel.onAction(QrAction.BackgroundColor(it))
                }

            else -> {}
        }
        refreshActions(true)
        refreshToolbars(true)
    }
    modalShown.element = state.modal
}
