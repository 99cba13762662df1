package com.dorderio.app.viewmodel.qrcode

/** One text field: its [text], whether the user changed it, and whether it fails its format check. */
data class QrFieldState(
    val text: String = "",
    val isModified: Boolean = false,
    val isInvalid: Boolean = false
) {
    /** The field's text, as the QR input builder reads it */
    val value: String get() = text
}
